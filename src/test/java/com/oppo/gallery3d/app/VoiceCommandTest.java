package com.oppo.gallery3d.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.oppo.gallery3d.StandIns;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.speech.SpeechManagement;
import com.oppo.gallery3d.ui.DaySlotView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import stubs.speech.SpeechAssistService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceCommandTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    private Timeline mTimeline;
    private SpeechAssistService mAssistant;

    // The timeline's first photo opened, with the voice switch set so and the assistant installed.
    private List<MediaItem> openFirstPhoto(int voiceSwitch) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.threeDays(context);
        Settings.System.putInt(context.getContentResolver(), SpeechManagement.SETTING_SPEECH, voiceSwitch);
        mAssistant = StandIns.bind(context, "com.oppo.speechassist.speechservice", SpeechAssistService.class);
        mTimeline = new Timeline(context);
        DaySlotView day = mTimeline.days().get(0);
        // The day's first two items, taken before the tap, are the ones that next and previous
        // should move between.
        List<MediaItem> items = day.getDayTimerShaft().getMediaItem(0, 2);
        mTimeline.tapPhoto(0, 0);
        // With the switch at 0, only the registration is waited for.
        Viewer.waitFor(() -> !mAssistant.clients.isEmpty() && (voiceSwitch == 0 || !mAssistant.waiting.isEmpty()));
        assertSame(items.get(0), PhotoPageTest.model(mTimeline).getMediaItem());
        return items;
    }

    @Test
    public void withTheVoiceSwitchOnNextAndPreviousMoveThePhotoPage() throws Exception {
        List<MediaItem> items = openFirstPhoto(1);
        mAssistant.hear("next");
        // A condition that never holds runs waitFor's full 300 rounds of about 10 ms plus one
        // more, which gives the command time to take effect.
        Viewer.waitFor(() -> false);
        assertSame(items.get(1), PhotoPageTest.model(mTimeline).getMediaItem());
        mAssistant.hear("previous");
        Viewer.waitFor(() -> false);
        assertSame(items.get(0), PhotoPageTest.model(mTimeline).getMediaItem());
    }

    @Test
    public void withTheSwitchOffTheGalleryRegistersButAwaitsNoCommand() throws Exception {
        openFirstPhoto(0);
        // The gallery must be registered exactly once, under the name "Gallery", and must not be
        // waiting for any command.
        assertEquals(Arrays.asList("Gallery"), mAssistant.clients);
        assertTrue(mAssistant.waiting.isEmpty());
    }
}
