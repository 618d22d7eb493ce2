package com.oppo.gallery3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.oppo.gallery3d.app.AbstractGalleryActivity;
import com.oppo.gallery3d.app.ActivityState;
import com.oppo.gallery3d.app.PhotoPage;
import com.oppo.gallery3d.app.SinglePhotoDataAdapter;
import com.oppo.gallery3d.app.Timeline;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.speech.SpeechManagement;
import com.oppo.gallery3d.ui.GLRootView;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.TileImageView;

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
import java.util.concurrent.TimeUnit;

import stubs.dlna.DlnaService;
import stubs.lockscreen.LockManager;
import stubs.speech.SpeechAssistService;

/**
 * The README's start command: runs the app on Robolectric, the stand-in for Android.
 * mvn -q test -Dtest=StartApp [-Dphotos=DIR] [-Daction=..] [-Dcomponent=..] [-Ddata=..] [-Dtype=..]
 *     [-Dextras=key=value,...] [-Dndef=PAYLOAD] [-Duri=content://...] [-Dsteps=STEP,...]
 *     [-Dtagged=FLAG:ID,...] [-Dgestures="pull; tap X Y; ..."] [-Dgallery.dlna.devices=NAME,...] [-Dvoiceswitch=1]
 * The media store stand-in indexes the photos of DIR; an intent (the launcher's by default) starts its
 * activity, the user's steps on a gallery activity run (tab:N, tap:X:Y, double:X:Y, long:X:Y,
 * swipe:X1:Y:X2, menu:ID, view:ID, back, actionbar:ID, doc, text:ID:TEXT, button:N, item:N, say:WORDS)
 * and the screen's views are printed; -Duri queries a provider and prints its rows. The DLNA service (its
 * devices named by -Dgallery.dlna.devices), the voice assistant (-Dvoiceswitch=1 turns the gallery's voice
 * switch on) and the lock-screen app are installed.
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
        StandIns.bind(context, "com.android.dlna.service.command", DlnaService.class);
        sAssistant = StandIns.bind(context, "com.oppo.speechassist.speechservice", SpeechAssistService.class);
        LockManager lockManager = StandIns.lockManager(context);
        Settings.System.putInt(context.getContentResolver(), SpeechManagement.SETTING_SPEECH,
                Integer.parseInt(System.getProperty("voiceswitch", "0")));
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
            sStepFrames = screen.frames;
        } else {
            activity = StartGestures.run(context, Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup());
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
        ListPopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("popup:");
            printViews(popup.getListView(), "  ");
        }
        for (String played : DlnaService.PLAYED) {
            System.out.println("DLNA device plays " + played);
        }
        Bitmap home = Shadows.shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        if (home != null) {
            System.out.println("home screen wallpaper: " + home.getWidth() + "x" + home.getHeight());
        }
        if (lockManager.wallpaper != null) {
            System.out.println("lock screen wallpaper: " + lockManager.wallpaper.getWidth() + "x"
                    + lockManager.wallpaper.getHeight() + " in " + LockManager.wallpaperFile(context));
        }
    }

    private static SpeechAssistService sAssistant;

    /** A control of the latest dialog, or of the screen when no dialog shows. */
    private static View find(Timeline screen, String id) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int resId = R.id.class.getField(id).getInt(null);
        return dialog != null && dialog.isShowing() ? dialog.findViewById(resId) : screen.gallery.findViewById(resId);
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
            } else if (arg[0].equals("double")) {
                float x = Float.parseFloat(arg[1]);
                float y = Float.parseFloat(arg[2]);
                for (int i = 0; i < 2; i++) {
                    screen.touch(MotionEvent.ACTION_DOWN, x, y);
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                    screen.touch(MotionEvent.ACTION_UP, x, y);
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                }
                screen.frames.draw(20);
            } else if (arg[0].equals("swipe")) {
                float x = Float.parseFloat(arg[1]);
                float y = Float.parseFloat(arg[2]);
                float toX = Float.parseFloat(arg[3]);
                screen.touch(MotionEvent.ACTION_DOWN, x, y);
                for (int i = 1; i <= 10; i++) {
                    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                    screen.touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y);
                }
                screen.touch(MotionEvent.ACTION_UP, toX, y);
                screen.frames.draw(20);
            } else if (arg[0].equals("actionbar")) {
                Shadows.shadowOf(screen.gallery).clickMenuItem(R.id.class.getField(arg[1]).getInt(null));
            } else if (arg[0].equals("doc")) {
                screen.gallery.getOppoDocImageButton().performClick();
            } else if (arg[0].equals("text")) {
                ((TextView) find(screen, arg[1])).setText(arg[2]);
            } else if (arg[0].equals("button")) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Integer.parseInt(arg[1])).performClick();
            } else if (arg[0].equals("item")) {
                ListPopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
                ListView list = popup != null && popup.isShowing() ? popup.getListView()
                        : ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                list.performItemClick(null, Integer.parseInt(arg[1]), Integer.parseInt(arg[1]));
            } else if (arg[0].equals("say")) {
                sAssistant.hear(arg[1]);
            }
            screen.frames.draw(20);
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
    // The steps' frames go on on the same GL surface: a new one would drop the textures drawn so far.
    private static GLFrames sStepFrames;

    private static void printGLFrames(Activity activity) throws Exception {
        GLFrames frames = (sStepFrames != null && sStepFrames.root == activity.findViewById(R.id.gl_root_view)
                ? sStepFrames : new GLFrames(activity)).draw(40);
        System.out.println("GL views:");
        Field content = GLRootView.class.getDeclaredField("mContentView");
        content.setAccessible(true);
        printGLViews((GLView) content.get(frames.root), "  ");
        System.out.println("texts drawn:");
        for (String line : frames.texts) {
            System.out.println("  " + line);
        }
        long tiles = frames.textures.stream().filter(t -> t instanceof TileImageView.Tile).count();
        if (tiles > 0) {
            System.out.println("tiles of the full image drawn: " + tiles);
        }
    }

    /** The media set that the top page shows: its albums or days with their item counts. */
    private static void printPageData(AbstractGalleryActivity activity) throws Exception {
        ActivityState page = activity.getStateManager().getTopState();
        if (page instanceof PhotoPage) {
            Field model = PhotoPage.class.getDeclaredField("mModel");
            model.setAccessible(true);
            Field scale = PhotoPage.class.getDeclaredField("mScale");
            scale.setAccessible(true);
            MediaItem item = ((SinglePhotoDataAdapter) model.get(page)).getMediaItem();
            System.out.println("photo: " + item.getPath() + " " + item.getFilePath() + " (" + item.getMimeType()
                    + "), shown at scale " + scale.get(page));
            return;
        }
        String path = page == null ? null : page.getData().getString("media-path");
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
