package com.oppo.gallery3d.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.MonthSlotView;
import com.oppo.widget.OppoOptionMenuBar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The launcher's Gallery (or another gallery activity) on its first page, drawn through GLFrames and driven by touches. */
public class Timeline {
    public final ActivityController<? extends AbstractGalleryActivity> controller;
    public final AbstractGalleryActivity gallery;
    public final GLFrames frames;
    private static final List<Timeline> sOpen = new ArrayList<Timeline>();

    public Timeline(Context context) throws Exception {
        this(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, Gallery.class.getName()));
    }

    public Timeline(Context context, Intent intent) throws Exception {
        this(Gallery.class, intent);
    }

    /** Another gallery activity, started by the intent. */
    public Timeline(Class<? extends AbstractGalleryActivity> activity, Intent intent) throws Exception {
        forgetMediaSets();
        controller = Robolectric.buildActivity(activity, intent).setup();
        sOpen.add(this);
        gallery = controller.get();
        frames = new GLFrames(gallery).draw(40);
    }

    /** Closes the timelines a test opened, so that the next test starts from a clean process. */
    public static void closeAll() throws Exception {
        for (Timeline timeline : sOpen) {
            timeline.controller.pause().stop().destroy();
        }
        sOpen.clear();
        ShadowLooper.idleMainLooper();
        forgetMediaSets();
    }

    // Paths are process-wide and remember the media sets of the test's application.
    private static void forgetMediaSets() throws Exception {
        field(Path.class, "mChildren").set(field(Path.class, "sRoot").get(null), null);
    }

    public ActivityState top() {
        return gallery.getStateManager().getTopState();
    }

    /** Picks a launcher tab as a press on it does, and lets the page it shows load. */
    public void selectTab(int position) throws Exception {
        gallery.getActionBar().selectTab(gallery.getActionBar().getTabAt(position));
        frames.draw(40);
    }

    /** Presses the item of the option menu bar at the foot of the screen. */
    public void pressMenu(int id) throws Exception {
        OppoOptionMenuBar bar = (OppoOptionMenuBar) gallery.findViewById(R.id.oppo_option_menu_bar);
        for (int i = 0; i < bar.getMenuItems().size(); i++) {
            if (bar.getMenuItems().get(i).getItemId() == id) {
                bar.getChildAt(i).performClick();
            }
        }
        frames.draw(40);
    }

    public void back() throws Exception {
        gallery.onBackPressed();
        frames.draw(40);
    }

    public MonthSlotView month() throws Exception {
        return (MonthSlotView) field(TimerShaftPage.class, "mMonthSlotView")
                .get(gallery.getStateManager().getTopState());
    }

    /** The day views the timeline has laid out, top first. */
    public List<DaySlotView> days() throws Exception {
        Object manager = field(MonthSlotView.class, "mDaySlotViewManager").get(month());
        List<DaySlotView> days = new ArrayList<DaySlotView>();
        Method count = manager.getClass().getMethod("getChildCount");
        Method child = manager.getClass().getMethod("getChildAt", int.class);
        for (int i = 0; i < (Integer) count.invoke(manager); i++) {
            DaySlotView day = (DaySlotView) child.invoke(manager, i);
            if (day != null) {
                days.add(day);
            }
        }
        return days;
    }

    /** A day's private bounds (getButtonBounds, getCommentBounds, ...) in timeline coordinates. */
    public static Rect bounds(DaySlotView day, String getter) throws Exception {
        Method method = DaySlotView.class.getDeclaredMethod(getter, Rect.class);
        method.setAccessible(true);
        Rect rect = new Rect();
        method.invoke(day, rect);
        rect.offset(day.getLeft(), day.getTop());
        return rect;
    }

    public void touch(int action, float x, float y) {
        frames.touch(action, x, y);
    }

    public void tap(float x, float y) throws Exception {
        frames.tap(x, y);
    }

    public void longPress(float x, float y) throws Exception {
        frames.longPress(x, y);
    }

    /** Moves the finger from y to toY in steps of 10 ms, then lifts it. */
    public void drag(float x, float y, float toY, int steps) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x, toY);
    }

    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
