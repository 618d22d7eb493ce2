package com.oppo.gallery3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.oppo.gallery3d.app.AbstractGalleryActivity;
import com.oppo.gallery3d.data.TagDataManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The start command's -Dtagged and -Dgestures. -Dtagged=FLAG:ID,ID,... gives pictures (media store ids) a
 * tag through the app's TagDataManager once the app runs, as its first start clears all picture tags; the
 * screen is then paused and resumed, as when the user comes back to it. -Dgestures="G; G; ..." works the
 * screens, one gesture after another: "pull" (drag the GL page down past its top), "tap X Y",
 * "longpress X Y", "text WORDS" (into the dialog shown), "ok" (its OK button), "menu N" (the Nth item of the
 * option menu bar); a toast a gesture brings is printed. An activity of the app that a gesture starts
 * comes on top and takes the next gestures; when the top one finishes, the one below it resumes.
 */
public class StartGestures {
    public static Activity run(Context context, ActivityController<? extends Activity> first)
            throws Exception {
        String tagged = System.getProperty("tagged");
        if (tagged != null) {
            String[] ids = tagged.split(":")[1].split(",");
            int[] pictures = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                pictures[i] = Integer.parseInt(ids[i].trim());
            }
            new TagDataManager(context).addPictureTag(Long.parseLong(tagged.split(":")[0]), pictures);
            first.pause().resume();
        }
        String gestures = System.getProperty("gestures");
        if (gestures == null) {
            return first.get();
        }
        Deque<ActivityController<? extends Activity>> stack =
                new ArrayDeque<ActivityController<? extends Activity>>();
        stack.push(first);
        // what the start itself opened (the network prompt) is not followed
        Shadows.shadowOf(first.get()).clearNextStartedActivities();
        GLFrames frames = new GLFrames(first.get()).draw(40);
        int toasts = ShadowToast.shownToastCount();
        for (String gesture : gestures.split(";")) {
            String[] words = gesture.trim().split(" ");
            System.out.println("gesture: " + gesture.trim());
            if (words[0].equals("pull")) {
                frames.pullDown();
            } else if (words[0].equals("tap")) {
                frames.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            } else if (words[0].equals("longpress")) {
                frames.longPress(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            } else if (words[0].equals("text")) {
                ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text))
                        .setText(gesture.trim().substring(5));
            } else if (words[0].equals("ok")) {
                ((AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else if (words[0].equals("menu")) {
                ((AbstractGalleryActivity) stack.peek().get()).getOppoOptionMenuBar()
                        .getChildAt(Integer.parseInt(words[1])).performClick();
            }
            ShadowLooper.idleMainLooper();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Activity top = stack.peek().get();
            Intent started = Shadows.shadowOf(top).getNextStartedActivity();
            List<ResolveInfo> found = started == null ? null
                    : context.getPackageManager().queryIntentActivities(started, 0);
            Class<?> target = found == null || found.isEmpty() ? null
                    : Class.forName(found.get(0).activityInfo.name);
            if (target != null && AbstractGalleryActivity.class.isAssignableFrom(target)) {
                System.out.println("started " + started);
                stack.peek().pause();
                stack.push(Robolectric.buildActivity(target.asSubclass(Activity.class), started)
                        .setup());
                frames = new GLFrames(stack.peek().get());
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop().destroy();
                stack.peek().resume();
                frames = new GLFrames(stack.peek().get());
            }
            frames.draw(40);
        }
        return stack.peek().get();
    }
}
