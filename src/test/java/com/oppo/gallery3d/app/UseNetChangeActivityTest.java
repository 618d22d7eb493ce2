/*
 * Launches the activity that prompts for network use and checks its dialog title, buttons and
 * checkbox against the static flags and boolean prefs of GalleryUtils. reset clears the two static
 * fields before each test, so each one starts from the same flags. click performs a view click and
 * then drains the main looper, so the effects of the click land before the assertions run.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.util.GalleryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UseNetChangeActivityTest {
    @Before
    public void reset() {
        GalleryUtils.mNetworkEnable = false;
        GalleryUtils.mEnterNetDialogCount = 0;
    }

    private UseNetChangeActivity launch() {
        return Robolectric.buildActivity(UseNetChangeActivity.class).setup().get();
    }

    private void click(UseNetChangeActivity activity, int button) {
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String title(UseNetChangeActivity activity) {
        // The title view belongs to the platform's alert layout, so its id is looked up by name in
        // the android package.
        int id = Resources.getSystem().getIdentifier("alertTitle", "id", "android");
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void useWithDontRemindEnablesNetworkAndSavesThePref() {
        UseNetChangeActivity activity = launch();
        assertEquals(activity.getString(R.string.user_network_title), title(activity));
        // button1 is the dialog's positive button, pressed here with the checkbox left as
        // launched; the pref then reads true even with a default of false.
        click(activity, android.R.id.button1);
        assertTrue(GalleryUtils.mNetworkEnable);
        assertTrue(GalleryUtils.getBooleanPref(activity, "use_network_remind", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refuseWithoutDontRemindKeepsNetworkOffAndRemindsAgain() {
        // The network flag starts on, so the refusal has to turn it off.
        GalleryUtils.mNetworkEnable = true;
        UseNetChangeActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.cb_isShow)).setChecked(false);
        click(activity, android.R.id.button2);
        assertFalse(GalleryUtils.mNetworkEnable);
        // Reading with a default of true and getting false shows that the pref was written as
        // false, not left unset.
        assertFalse(GalleryUtils.getBooleanPref(activity, "disable_network_remind", true));
    }

    @Test
    public void afterRefusingForGoodThePromptAsksForPermission() {
        // Setting the pref and rerunning the application's onCreate makes the next launch read it
        // as it would on a fresh start.
        GalleryUtils.setBooleanPref(RuntimeEnvironment.getApplication(), "disable_network_remind", true);
        RuntimeEnvironment.getApplication().onCreate(); // the app's next start
        UseNetChangeActivity activity = launch();
        // In this case the title formats the app name into the refusal text, the checkbox is
        // hidden, and the message asks for permission.
        assertEquals(activity.getString(R.string.disable_network_remind_info, activity.getString(R.string.app_name)),
                title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.cb_isShow).getVisibility());
        assertEquals(activity.getString(R.string.permit_app_use_network),
                ((TextView) activity.findViewById(android.R.id.message)).getText().toString());
    }
}
