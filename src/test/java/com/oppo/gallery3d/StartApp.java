package com.oppo.gallery3d;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.nearme.cs.TestCloud;
import com.oppo.cloud.CloudService;
import com.oppo.gallery3d.app.AbstractGalleryActivity;
import com.oppo.gallery3d.app.ActivityState;
import com.oppo.gallery3d.app.PhotoPage;
import com.oppo.gallery3d.app.SinglePhotoDataAdapter;
import com.oppo.gallery3d.app.Timeline;
import com.oppo.gallery3d.app.TimerShaftPage;
import com.oppo.gallery3d.app.Gallery;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.speech.SpeechManagement;
import com.oppo.gallery3d.ui.GLRootView;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.jigsaw.utils.CopyAssetsToSdcard;
import com.oppo.jigsaw.utils.SaveFile;
import com.oppo.gallery3d.ui.TileImageView;
import com.oppo.gallery3d.util.GalleryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.cloud.CloudServer;

import stubs.dlna.DlnaService;
import stubs.lockscreen.LockManager;
import stubs.speech.SpeechAssistService;

/**
 * The README's start command: runs the app on Robolectric, the stand-in for Android.
 * mvn -q test -Dtest=StartApp [-Dphotos=DIR] [-Dstorage=DIR] [-Dcloud=DIR] [-Daction=..] [-Dcomponent=..] [-Ddata=..] [-Dtype=..]
 *     [-Dextras=key=value,...] [-Dndef=PAYLOAD] [-Duri=content://...] [-Dsteps=STEP,...]
 * The media store stand-in indexes the photos of DIR; -Dstorage keeps the device's storage in a folder;
 * -Dcloud starts the cloud server stand-in on a folder;
 * an intent (the launcher's by default) starts its activity, an entry that finishes at once is followed to
 * the screen it starts, the user's steps run on its screen (open and launch start another on top), and the
 * screen's views are printed; -Duri
 * queries a provider and prints its rows.
 */
@RunWith(CloudTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = {ShadowSandboxAuthority.class, ShadowContentTree.class})
public class StartApp {
    private static Timeline sScreen;
    private static ActivityController<? extends Activity> sController;
    // The screens below the top one: a gallery screen, or another activity's controller.
    private static final Deque<Object> sBelow = new ArrayDeque<Object>();
    // What a gallery screen started last that is not a gallery screen, for the open step.
    private static Intent sStarted;
    // The requests for a result that the screens below wait on.
    private static final Map<Object, ShadowActivity.IntentForResult> sAsked = new HashMap<Object, ShadowActivity.IntentForResult>();

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        String storage = System.getProperty("storage");
        if (storage != null) { // the device's storage in a folder that stays
            ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
        }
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
        String cloud = System.getProperty("cloud");
        if (cloud != null) {
            System.setProperty(CloudServer.PROPERTY, CloudServer.start(new File(cloud)));
            System.out.println("cloud server: " + System.getProperty(CloudServer.PROPERTY) + " on " + cloud);
            // the cloud service as the system binds it, on Wi-Fi, with the network-use prompt answered "use"
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, CloudService.class), TestCloud.service().get().onBind(new Intent()));
            TestCloud.network(ConnectivityManager.TYPE_WIFI);
            GalleryUtils.mNetworkEnable = true;
        }
        // The albums database is there once the app has run; the screens reached from inside it expect it.
        context.getContentResolver().query(AlbumsProvider.AUTO_UPLOAD_URI, null, null, null, null).close();
        Intent intent = buildIntent();
        if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.oppo.jigsaw.")) {
            // the collage picker, which opens before the collage screens, has copied the papers
            SaveFile.initFolder();
            new CopyAssetsToSdcard(context).copyAsset("basepaper", SaveFile.BasePaper_PATH);
        }
        Activity activity = launch(context, intent);
        // An entry that starts another screen and finishes hands on to the screen that answers it.
        Intent next;
        while (activity != null && activity.isFinishing()
                && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println(activity.getClass().getName() + " finished and started " + next);
            activity = launch(context, next);
        }
        if (activity == null) {
            return;
        }
        String steps = System.getProperty("steps");
        if (steps != null) {
            settle(3000);
            activity = follow(context, activity);
            draw(activity);
            for (String step : steps.split(",")) {
                if (step.equals("open") || step.equals("launch")) {
                    activity = open(context, activity, step);
                } else {
                    step(activity, step);
                }
                activity = follow(context, activity);
                draw(activity);
            }
        }
        System.out.println("screen of " + activity.getClass().getName() + (activity.isFinishing() ? " (finished):" : ":"));
        printViews(activity.getWindow().getDecorView(), "  ");
        if (activity.findViewById(R.id.gl_root_view) instanceof GLRootView) {
            printGLFrames(activity);
            printPageData((AbstractGalleryActivity) activity);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started + " " + started.getExtras());
            Uri stream = started.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                printRows(context.getContentResolver().query(stream, null, null, null, null));
            }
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
    private static View find(Activity activity, String id) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int resId = R.id.class.getField(id).getInt(null);
        return dialog != null && dialog.isShowing() ? dialog.findViewById(resId) : activity.findViewById(resId);
    }

    /** Draws a screen's window, as the phone does after a change; the GL screens draw their own frames. */
    private static void draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        if ((sScreen == null || sScreen.gallery != activity) && window.getWidth() > 0 && window.getHeight() > 0) {
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Lets background work and the main looper run for the given wall-clock time. */
    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A finger on the screen (on the dialog when one shows): "back" presses back; NAME taps the middle of
     * the view with id NAME (the app's or android's), NAME/N that of its child N; NAME@X:Y>X2:Y2 presses
     * at X,Y in the view, holds it a second and drags it to X2,Y2.
     */
    private static void tap(Activity activity, String step) throws Exception {
        if (step.equals("back")) { // the Back key, to the dialog when one shows
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dispatchKeyEvent(key);
                } else {
                    activity.dispatchKeyEvent(key);
                }
            }
            return;
        }
        if (step.startsWith("tap:")) {
            String[] arg = step.split(":");
            touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, Integer.parseInt(arg[1]), Integer.parseInt(arg[2]));
            touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, Integer.parseInt(arg[1]), Integer.parseInt(arg[2]));
            return;
        }
        Matcher m = Pattern.compile("(\\w+)(?:/(\\d+))?(?:@(\\d+):(\\d+)>(\\d+):(\\d+))?").matcher(step);
        if (!m.matches()) {
            throw new IllegalArgumentException("no such step: " + step);
        }
        int id;
        try {
            id = R.id.class.getField(m.group(1)).getInt(null);
        } catch (NoSuchFieldException e) {
            id = android.R.id.class.getField(m.group(1)).getInt(null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        View view = window.findViewById(id);
        if (m.group(2) != null) {
            view = ((ViewGroup) view).getChildAt(Integer.parseInt(m.group(2)));
        }
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true); // scrolled to
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (m.group(3) == null) {
            touch(window, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
            touch(window, MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        } else {
            touch(window, MotionEvent.ACTION_DOWN, at[0] + Integer.parseInt(m.group(3)), at[1] + Integer.parseInt(m.group(4)));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            int x = at[0] + Integer.parseInt(m.group(5));
            int y = at[1] + Integer.parseInt(m.group(6));
            touch(window, MotionEvent.ACTION_MOVE, x, y);
            touch(window, MotionEvent.ACTION_UP, x, y);
        }
    }

    private static void touch(View window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Starts the activity that answers the intent, matching content data by its provider's type as the system does. */
    private static Activity launch(Context context, Intent intent) throws Exception {
        Intent match = intent.getType() == null && intent.getData() != null ? new Intent(intent)
                .setDataAndType(intent.getData(), intent.resolveType(context.getContentResolver())) : intent;
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(match, 0);
        if (intent.getComponent() == null && found.isEmpty()) {
            System.out.println("no activity answers " + intent);
            return null;
        }
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : found.get(0).activityInfo.name;
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        if (AbstractGalleryActivity.class.isAssignableFrom(type)) {
            sScreen = new Timeline(type.asSubclass(AbstractGalleryActivity.class), intent);
            sController = sScreen.controller;
            return sScreen.gallery;
        }
        sController = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return sController.get();
    }

    /**
     * The open step starts the activity that the screen started last, as the system does; launch starts the
     * launcher again. The screen stays below unless it has finished.
     */
    private static Activity open(Context context, Activity activity, String step) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, Gallery.class.getName());
        ShadowActivity.IntentForResult asked = null;
        if (step.equals("open")) {
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            asked = request(activity, intent);
            intent = intent != null ? intent : sStarted;
            sStarted = null;
            if (intent == null) {
                System.out.println("open: the screen has started nothing");
                return activity;
            }
        }
        if (activity.isFinishing()) {
            sController.pause().stop().destroy();
        } else {
            sController.pause();
            sBelow.push(sScreen != null && sScreen.gallery == activity ? sScreen : sController);
            if (asked != null) sAsked.put(sBelow.peek(), asked);
        }
        Activity opened = launch(context, intent);
        if (opened != null && !(opened instanceof AbstractGalleryActivity)) {
            settle(2000); // its background work runs, as wait lets it
        }
        return opened;
    }

    /**
     * One of the user's steps. On a gallery activity's GL screen (720x1280): tab:N picks a launcher tab,
     * tap:X:Y, double:X:Y and long:X:Y touch the screen, swipe:X1:Y:X2 drags across it, pull drags it down
     * past its top, menu:ID presses an item of the option menu bar, view:ID a view; back presses back;
     * tag:FLAG:ID+ID tags pictures as if elsewhere while the screen is away; doc presses the doc button.
     * Anywhere text:[ID:]WORDS types into the field (of the dialog shown; edit_text by default), type:WORDS
     * also presses its OK, actionbar:ID presses an action bar item, item:N picks the Nth entry of the popup or
     * dialog list shown, say:WORDS has the voice assistant recognize them, wait:MS lets background work run
     * (printing the photo page's photo before and after);
     * elsewhere the steps of {@link #tap} touch the views.
     */
    private static void step(Activity activity, String step) throws Exception {
        String[] arg = step.split(":");
        boolean gl = sScreen != null && sScreen.gallery == activity;
        if (gl && step.equals("back")) {
            sScreen.gallery.onBackPressed();
            if (activity.isFinishing()) {
                sController.pause(); // as the system pauses a screen that finishes
            }
            sScreen.frames.draw(40);
        } else if (gl && step.equals("pull")) {
            sScreen.frames.pullDown();
        } else if (gl && arg[0].equals("tag")) {
            int[] ids = Arrays.stream(arg[2].split("\\+")).mapToInt(Integer::parseInt).toArray();
            new TagDataManager(activity).addPictureTag(Long.parseLong(arg[1]), ids);
            sScreen.controller.pause().resume();
            sScreen.frames.draw(40);
        } else if (arg[0].equals("text")) {
            ((TextView) find(activity, arg.length > 2 ? arg[1] : "edit_text")).setText(arg[arg.length - 1]);
        } else if (arg[0].equals("actionbar")) {
            Shadows.shadowOf(activity).clickMenuItem(R.id.class.getField(arg[1]).getInt(null));
        } else if (gl && arg[0].equals("doc")) {
            press(sScreen.gallery.getOppoDocImageButton(), step);
        } else if (arg[0].equals("item")) {
            ListPopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
            ListView list = popup != null && popup.isShowing() ? popup.getListView()
                    : ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            list.performItemClick(null, Integer.parseInt(arg[1]), Integer.parseInt(arg[1]));
        } else if (arg[0].equals("say")) {
            sAssistant.hear(arg[1]);
        } else if (arg[0].equals("type")) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(arg[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (arg[0].equals("wait")) { // on the photo page, with the photo shown before and after
            boolean photo = gl && sScreen.top() instanceof PhotoPage;
            if (photo) printPageData(sScreen.gallery);
            settle(Long.parseLong(arg[1]));
            if (photo) printPageData(sScreen.gallery);
        } else if (!gl || !step.matches("(tab|tap|double|long|swipe|menu|view):.*")) {
            tap(activity, step);
            settle(2000);
        } else if (arg[0].equals("tab")) {
            sScreen.selectTab(Integer.parseInt(arg[1]));
        } else if (arg[0].equals("tap")) {
            sScreen.tap(Float.parseFloat(arg[1]), Float.parseFloat(arg[2]));
        } else if (arg[0].equals("long")) {
            sScreen.longPress(Float.parseFloat(arg[1]), Float.parseFloat(arg[2]));
        } else if (arg[0].equals("menu")) {
            sScreen.pressMenu(R.id.class.getField(arg[1]).getInt(null));
        } else if (arg[0].equals("view")) {
            press(activity.findViewById(R.id.class.getField(arg[1]).getInt(null)), step);
            sScreen.frames.draw(20);
        } else if (arg[0].equals("double")) {
            sScreen.doubleTap(Float.parseFloat(arg[1]), Float.parseFloat(arg[2]));
            sScreen.frames.draw(20);
        } else if (arg[0].equals("swipe")) {
            sScreen.swipe(Float.parseFloat(arg[1]), Float.parseFloat(arg[3]), Float.parseFloat(arg[2]));
            sScreen.frames.draw(10);
        }
    }

    /** The screen's request for a result that started the intent, taken off its record; null if none. */
    private static ShadowActivity.IntentForResult request(Activity activity, Intent started) {
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
        return asked != null && started != null && asked.intent.filterEquals(started)
                ? Shadows.shadowOf(activity).getNextStartedActivityForResult() : null;
    }

    /** Clicks the view if the user can see it. */
    private static void press(View view, String step) {
        if (view.isShown()) {
            view.performClick();
        } else {
            System.out.println(step + ": not shown");
        }
    }

    /**
     * A gallery screen that a step starts takes the next steps; when the top screen finishes, the one
     * below it comes back.
     */
    @SuppressWarnings("unchecked")
    private static Activity follow(Context context, Activity activity) throws Exception {
        Intent started;
        boolean gl = sScreen != null && sScreen.gallery == activity;
        while ((started = Shadows.shadowOf(activity).peekNextStartedActivity()) != null) {
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(started, 0);
            boolean gallery = !found.isEmpty() && AbstractGalleryActivity.class.isAssignableFrom(
                    Class.forName(found.get(0).activityInfo.name));
            if (!gallery && !gl) {
                break;
            }
            Shadows.shadowOf(activity).getNextStartedActivity();
            System.out.println("started: " + started + " " + started.getExtras());
            if (gallery) {
                sController.pause();
                Object below = gl ? sScreen : sController;
                sBelow.push(below);
                ShadowActivity.IntentForResult asked = request(activity, started);
                if (asked != null) {
                    sAsked.put(below, asked);
                }
                return launch(context, new Intent(started)); // the request stays as it was asked
            }
            sStarted = started;
        }
        if (activity.isFinishing() && !sBelow.isEmpty()) {
            sController.pause().stop().destroy();
            Object below = sBelow.pop();
            Activity back = below instanceof Timeline ? ((Timeline) below).gallery
                    : ((ActivityController<? extends Activity>) below).get();
            ShadowActivity.IntentForResult asked = sAsked.remove(below);
            if (asked != null) { // the screen's answer to the request, as the system hands it back
                ShadowActivity done = Shadows.shadowOf(activity);
                System.out.println(activity.getClass().getName() + " answered with " + done.getResultCode()
                        + (done.getResultIntent() != null ? " " + done.getResultIntent().getExtras() : ""));
                if (back instanceof ActivityGroup) { // to the tab that asked, the one shown
                    Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class,
                            int.class, int.class, Intent.class, ComponentCaller.class, String.class);
                    dispatch.setAccessible(true);
                    dispatch.invoke(back, ((ActivityGroup) back).getLocalActivityManager().getCurrentId(),
                            asked.requestCode, done.getResultCode(), done.getResultIntent(), null, "ACTIVITY_RESULT");
                } else {
                    Shadows.shadowOf(back).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
                }
            }
            if (below instanceof Timeline) {
                sScreen = (Timeline) below;
                sController = sScreen.controller.resume();
                sScreen.frames.draw(40);
                return sScreen.gallery;
            }
            sController = ((ActivityController<? extends Activity>) below).resume();
            ShadowLooper.idleMainLooper();
            return sController.get();
        }
        return activity;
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
                String[] key = kv[0].split(":", 2);
                String kind = key.length > 1 ? key[1] : "String";
                if (kind.equals("int")) {
                    intent.putExtra(key[0], Integer.parseInt(kv[1]));
                } else if (kind.equals("int[]")) {
                    intent.putExtra(key[0], Arrays.stream(kv[1].split(";")).mapToInt(Integer::parseInt).toArray());
                } else if (kind.equals("String[]")) {
                    intent.putExtra(key[0], kv[1].split(";"));
                } else {
                    intent.putExtra(key[0], kv[1]);
                }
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
        if (view instanceof MapView) {
            printMap((MapView) view, indent);
        }
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof CompoundButton)) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            state += view.isEnabled() ? "" : " (off)";
            int[] at = new int[2];
            view.getLocationInWindow(at);
            System.out.println(indent + view.getClass().getSimpleName() + state + ": " + ((TextView) view).getText()
                    + " (at " + (at[0] + view.getWidth() / 2) + "," + (at[1] + view.getHeight() / 2) + ")");
        }
        if (view.getClass().getName().startsWith("com.oppo.") && view.getWidth() > 0 && view.getHeight() > 0
                && !(view instanceof ViewGroup || view instanceof TextView || view instanceof SurfaceView)) {
            // a picture the app draws: its middle colour
            Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shown));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                    + " at " + at[0] + "," + at[1] + ": middle colour "
                    + String.format("#%06x", shown.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xFFFFFF));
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
        // the frames go on on the screen's GL surface: a new one would drop the textures drawn so far
        GLFrames frames = (sScreen != null && sScreen.gallery == activity ? sScreen.frames : new GLFrames(activity)).draw(40);
        System.out.println("GL views:");
        printGLViews((GLView) Timeline.field(GLRootView.class, "mContentView").get(frames.root), "  ");
        System.out.println("texts drawn:");
        for (String line : frames.texts) {
            System.out.println("  " + line);
        }
        long tiles = frames.textures.stream().filter(t -> t instanceof TileImageView.Tile).count();
        if (tiles > 0) {
            System.out.println("tiles of the full image drawn: " + tiles);
        }
        if (((AbstractGalleryActivity) activity).getStateManager().getTopState() instanceof TimerShaftPage) {
            for (DaySlotView day : Timeline.days((AbstractGalleryActivity) activity)) {
                Rect place = Timeline.place(day);
                System.out.println("day " + day.getDayTimerShaft().getName() + (place.isEmpty() ? ""
                        : ": place name at " + place.centerX() + "," + place.centerY()));
            }
        }
    }

    /** The map's centre and zoom, and where its markers are, in window coordinates. */
    private static void printMap(MapView map, String indent) {
        int[] origin = new int[2];
        map.getLocationInWindow(origin);
        System.out.println(indent + "MapView at " + origin[0] + "," + origin[1] + " size " + map.getWidth() + "x"
                + map.getHeight() + ": centre " + map.getMapCenter() + ", zoom " + map.getZoomLevel()
                + " (+ and - at the bottom right)");
        for (ItemizedOverlay overlay : map.getOverlays()) {
            for (OverlayItem item : overlay.getAllItem()) {
                Point point = map.getProjection().toPixels(item.getPoint(), null);
                System.out.println(indent + "  marker at " + (origin[0] + point.x) + "," + (origin[1] + point.y)
                        + (item.getMarker() != null ? " with a thumbnail" : ""));
            }
        }
    }

    /** The media set that the top page shows: its albums or days with their item counts. */
    private static void printPageData(AbstractGalleryActivity activity) throws Exception {
        ActivityState page = activity.getStateManager().getTopState();
        if (page instanceof PhotoPage) {
            MediaItem item = ((SinglePhotoDataAdapter) Timeline.field(PhotoPage.class, "mModel").get(page)).getMediaItem();
            System.out.println("photo: " + item.getPath() + " " + item.getFilePath() + " (" + item.getMimeType()
                    + "), shown at scale " + Timeline.field(PhotoPage.class, "mScale").get(page));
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
        List<GLView> children = (List<GLView>) Timeline.field(GLView.class, "mComponents").get(view);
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
