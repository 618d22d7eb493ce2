package com.oppo.gallery3d.app;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;

import com.oppo.gallery3d.GLFrames;
import com.oppo.gallery3d.StandIns;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.speech.SpeechManagement;
import com.oppo.gallery3d.ui.DaySlotView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubs.speech.SpeechAssistService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceCommandTest {
    @After
    public void close() throws Exception {
        Timeline.closeAll();
    }

    @Test
    public void withTheVoiceSwitchOnNextAndPreviousMoveThePhotoPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GLFrames.warmUp();
        TestMedia.storage(context);
        TestMedia.threeDays(context);
        Settings.System.putInt(context.getContentResolver(), SpeechManagement.SETTING_SPEECH, 1);
        SpeechAssistService assistant = StandIns.bind(context, "com.oppo.speechassist.speechservice",
                SpeechAssistService.class);
        Timeline timeline = new Timeline(context);
        DaySlotView day = timeline.days().get(0);
        List<MediaItem> items = day.getDayTimerShaft().getMediaItem(0, 2);
        Rect slot = day.getSlotRect(0);
        timeline.tap(slot.centerX(), day.getTop() + slot.centerY());
        Viewer.waitFor(() -> !assistant.waiting.isEmpty());
        assertSame(items.get(0), PhotoPageTest.model(timeline).getMediaItem());

        assistant.hear("next");
        Viewer.waitFor(() -> false);
        assertSame(items.get(1), PhotoPageTest.model(timeline).getMediaItem());
        assistant.hear("previous");
        Viewer.waitFor(() -> false);
        assertSame(items.get(0), PhotoPageTest.model(timeline).getMediaItem());
    }
}
