package com.oppo.gallery3d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.oppo.gallery3d.app.AbstractGalleryActivity;
import com.oppo.gallery3d.app.Timeline;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.ui.GLRootView;
import com.oppo.gallery3d.ui.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The README's start command: runs the app on Robolectric, the stand-in for Android.
 * mvn -q test -Dtest=StartApp [-Dphotos=DIR] [-Daction=..] [-Dcomponent=..] [-Ddata=..] [-Dtype=..]
 *     [-Dextras=key=value,...] [-Dndef=PAYLOAD] [-Duri=content://...] [-Dsteps=STEP,...]
 * The media store stand-in indexes the photos of DIR; an intent (the launcher's by default) starts its
 * activity, the user's steps on a gallery activity run (tab:N, tap:X:Y, long:X:Y, menu:ID, view:ID, back)
 * and the screen's views are printed; -Duri queries a provider and prints its rows.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        TestMedia.storage(context);
        GLFrames.warmUp();
        String photos = System.getProperty("photos");
        if (photos != null) {
            System.out.println("media store: " + MediaProvider.scan(context, new File(photos)) + " files of " + photos);
        }
        String uri = System.getProperty("uri");
        if (uri != null) {
            printRows(context.getContentResolver().query(Uri.parse(uri), null, null, null, null));
            return;
        }
        Intent intent = buildIntent();
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        if (intent.getComponent() == null && found.isEmpty()) {
            System.out.println("no activity answers " + intent);
            return;
        }
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : found.get(0).activityInfo.name;
        String steps = System.getProperty("steps");
        Activity activity;
        if (steps != null) {
            Timeline screen = new Timeline(Class.forName(name).asSubclass(AbstractGalleryActivity.class), intent);
            runSteps(screen, steps);
            activity = screen.gallery;
        } else {
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
        }
        ShadowLooper.idleMainLooper();
        System.out.println("screen of " + name + ":");
        printViews(activity.getWindow().getDecorView(), "  ");
        if (activity.findViewById(R.id.gl_root_view) instanceof GLRootView) {
            printGLFrames(activity);
            printPageData((AbstractGalleryActivity) activity);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started + " " + started.getExtras());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /** The user's steps: pick a tab, tap or long-press the GL screen, press a menu bar item or a view, go back. */
    private static void runSteps(Timeline screen, String steps) throws Exception {
        for (String step : steps.split(",")) {
            String[] arg = step.split(":");
            if (arg[0].equals("tab")) {
                screen.selectTab(Integer.parseInt(arg[1]));
            } else if (arg[0].equals("tap")) {
                screen.tap(Float.parseFloat(arg[1]), Float.parseFloat(arg[2]));
            } else if (arg[0].equals("long")) {
                screen.longPress(Float.parseFloat(arg[1]), Float.parseFloat(arg[2]));
            } else if (arg[0].equals("menu")) {
                screen.pressMenu(R.id.class.getField(arg[1]).getInt(null));
            } else if (arg[0].equals("view")) {
                screen.gallery.findViewById(R.id.class.getField(arg[1]).getInt(null)).performClick();
                screen.frames.draw(20);
            } else if (arg[0].equals("back")) {
                screen.back();
            }
        }
    }

    private static Intent buildIntent() {
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        if (System.getProperty("action") == null && System.getProperty("component") == null
                && System.getProperty("ndef") == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        String component = System.getProperty("component");
        if (component != null) {
            intent.setClassName("com.oppo.gallery3d", component.startsWith(".") ? "com.oppo.gallery3d" + component : component);
        }
        String data = System.getProperty("data");
        String type = System.getProperty("type");
        if (data != null || type != null) {
            intent.setDataAndType(data == null ? null : Uri.parse(data), type);
        }
        String extras = System.getProperty("extras");
        if (extras != null) {
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv[1]);
            }
        }
        String ndef = System.getProperty("ndef");
        if (ndef != null) {
            NdefRecord record = NdefRecord.createMime("application/vnd.oppo.gallery", ndef.getBytes());
            intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
        }
        return intent;
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + view.getClass().getSimpleName() + state + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    /** Draws frames through the GPU stand-in until the page has loaded, then prints its views and texts. */
    private static void printGLFrames(Activity activity) throws Exception {
        GLFrames frames = new GLFrames(activity).draw(40);
        System.out.println("GL views:");
        Field content = GLRootView.class.getDeclaredField("mContentView");
        content.setAccessible(true);
        printGLViews((GLView) content.get(frames.root), "  ");
        System.out.println("texts drawn:");
        for (String line : frames.texts) {
            System.out.println("  " + line);
        }
    }

    /** The media set that the top page shows: its albums or days with their item counts. */
    private static void printPageData(AbstractGalleryActivity activity) {
        String path = activity.getStateManager().getTopState().getData().getString("media-path");
        if (path == null) {
            return;
        }
        MediaSet set = activity.getDataManager().getMediaSet(path);
        System.out.println("data of " + path + ": " + set.getName() + ", " + set.getMediaItemCount() + " items");
        for (int i = 0; i < set.getSubMediaSetCount(); i++) {
            MediaSet sub = set.getSubMediaSet(i);
            System.out.println("  " + sub.getName() + ": " + sub.getMediaItemCount() + " items");
        }
    }

    @SuppressWarnings("unchecked")
    private static void printGLViews(GLView view, String indent) throws Exception {
        if (view == null || view.getVisibility() != GLView.VISIBLE) {
            return;
        }
        System.out.println(indent + view.getClass().getName().replace("com.oppo.gallery3d.", "") + " " + view.bounds());
        Field components = GLView.class.getDeclaredField("mComponents");
        components.setAccessible(true);
        List<GLView> children = (List<GLView>) components.get(view);
        if (children != null) {
            for (GLView child : children) {
                printGLViews(child, indent + "  ");
            }
        }
    }

    private static void printRows(Cursor cursor) {
        if (cursor == null) {
            System.out.println("no rows");
            return;
        }
        try {
            System.out.println(String.join(" | ", cursor.getColumnNames()));
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : " | ").append(cursor.getString(i));
                }
                System.out.println(row);
            }
        } finally {
            cursor.close();
        }
    }
}
