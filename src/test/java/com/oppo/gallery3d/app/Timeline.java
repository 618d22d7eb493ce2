package com.oppo.gallery3d.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.ui.BitmapTexture;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.MonthSlotView;
import com.oppo.gallery3d.ui.SlotView;
import com.oppo.widget.OppoOptionMenuBar;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
        if (sOpen.isEmpty()) forgetMediaSets(); // the app starts: a screen that another starts shares its media sets
        controller = Robolectric.buildActivity(activity, intent).setup();
        sOpen.add(this);
        gallery = controller.get();
        frames = new GLFrames(gallery).draw(40);
    }

    /** Readies the device for a test (graphics, storage) and closes the timelines the test opened after it. */
    public static TestRule device() {
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                GLFrames.warmUp();
                TestMedia.storage(RuntimeEnvironment.getApplication());
                try {
                    base.evaluate();
                } finally {
                    closeAll();
                }
            }
        };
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

    // Paths are process-wide and remember the media sets of the test's application; each path
    // keeps its identity (classes hold some as constants) and forgets its media object.
    private static void forgetMediaSets() throws Exception {
        forget((Path) field(Path.class, "sRoot").get(null));
    }

    private static void forget(Path path) throws Exception {
        field(Path.class, "mObject").set(path, null);
        Object children = field(Path.class, "mChildren").get(path);
        if (children == null) return;
        for (Object entry : ((Map<?, ?>) field(children.getClass(), "mMap").get(children)).values()) {
            Path child = (Path) ((WeakReference<?>) entry).get();
            if (child != null) forget(child);
        }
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
        return month(gallery);
    }

    private static MonthSlotView month(AbstractGalleryActivity activity) throws Exception {
        return (MonthSlotView) field(TimerShaftPage.class, "mMonthSlotView")
                .get(activity.getStateManager().getTopState());
    }

    /** The day views the timeline has laid out, top first. */
    public List<DaySlotView> days() throws Exception {
        return days(gallery);
    }

    /** The day views that the timeline page on top of the activity has laid out, top first. */
    public static List<DaySlotView> days(AbstractGalleryActivity activity) throws Exception {
        return children(field(MonthSlotView.class, "mDaySlotViewManager").get(month(activity)));
    }

    /** The day views that a page's day view manager holds, top first. */
    static List<DaySlotView> children(Object manager) throws Exception {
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

    /** Where a day's place name was drawn, in timeline coordinates; empty when none was. */
    public static Rect place(DaySlotView day) throws Exception {
        Rect rect = new Rect((Rect) field(DaySlotView.class, "mMapTitleClickbounds").get(day));
        rect.offset(day.getLeft(), day.getTop());
        return rect;
    }

    /** The slot view of a page of albums or of an album's photos. */
    public static SlotView slots(ActivityState page) throws Exception {
        return (SlotView) field(SlotPage.class, "mSlotView").get(page);
    }

    /** How many pictures the last frame drew at the size of the top page's slots. */
    public int picturesInSlots() throws Exception {
        Rect slot = slots(top()).getSlotRect(0);
        int count = 0;
        for (int i = 0; i < frames.textures.size(); i++) {
            if (frames.textures.get(i) instanceof BitmapTexture
                    && frames.sizes.get(i).equals(slot.width() + "x" + slot.height())) {
                count++;
            }
        }
        return count;
    }

    /** Taps the slot at the index of the album page on top. */
    public void tapSlot(int index) throws Exception {
        Rect slot = slots(top()).getSlotRect(index);
        tap(slot.centerX(), slot.centerY());
    }

    /** Taps the photo at the index of the timeline's day at the position, top first. */
    public void tapPhoto(int day, int index) throws Exception {
        DaySlotView view = days().get(day);
        Rect slot = view.getSlotRect(index);
        tap(slot.centerX(), view.getTop() + slot.centerY());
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

    /** Two quick taps at the point. */
    public void doubleTap(float x, float y) {
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, x, y);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            touch(MotionEvent.ACTION_UP, x, y);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Moves the finger from y to toY in steps of 10 ms, then lifts it. */
    public void drag(float x, float y, float toY, int steps) throws Exception {
        move(x, y, x, toY, steps, 10);
    }

    /** Moves the finger across from x to toX in 10 steps of 20 ms, lifts it and lets 10 frames draw. */
    public void swipe(float x, float toX, float y) throws Exception {
        move(x, y, toX, y, 10, 20);
        frames.draw(10);
    }

    private void move(float x, float y, float toX, float toY, int steps, long stepMs) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / steps, y + (toY - y) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
