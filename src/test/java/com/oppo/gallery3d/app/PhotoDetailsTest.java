/*
 * Opens the details dialog for a geotagged photo and for one without GPS, and reads its lines.
 * details presses the details action in a Viewer, waits, then copies every adapter item of the
 * latest AlertDialog. The test turns the network flag on so the address of the coordinates can be
 * looked up, and close turns it off after each test.
 */
package com.oppo.gallery3d.app;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.Formatter;
import android.widget.ListAdapter;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.util.GalleryUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailsTest {
    @Rule
    public final TestRule mDevice = Timeline.device();

    @After
    public void close() throws Exception {
        // The flag is static, so leaving it set would carry network use into later tests.
        GalleryUtils.mNetworkEnable = false;
    }

    // The lines of the details dialog once the geocoder has had time to answer.
    private static List<String> details(Context context, File photo) throws Exception {
        new Viewer(context, photo).press(R.id.action_details);
        // The condition is never true, so this waits out waitFor's whole limit, which is the time
        // the geocoder gets to answer.
        Viewer.waitFor(() -> false);
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }

    @Test
    public void detailsListSizeDatePathAndTheAddressOfTheGpsPosition() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // geotagged gives a.jpg these coordinates, while b.jpg has none.
        File dir = TestMedia.geotagged(context, 39.908700, 116.397500);
        File photo = new File(dir, "a.jpg");
        File plain = new File(dir, "b.jpg");
        GalleryUtils.mNetworkEnable = true;

        List<String> lines = details(context, photo);
        assertTrue(lines.toString(), lines.contains("Path : " + photo.getPath()));
        assertTrue(lines.toString(), lines.contains("Width : 64"));
        assertTrue(lines.toString(), lines.contains("File size : " + Formatter.formatFileSize(context, photo.length())));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("Time : Dec 5, 2026")));
        // The geocoder's address for these coordinates.
        assertTrue(lines.toString(), lines.contains("Location : 北京市东城区"));

        lines = details(context, plain);
        assertTrue(lines.toString(), lines.contains("Path : " + plain.getPath()));
        // With no GPS data the dialog has no Location line at all, not even an empty one.
        assertTrue(lines.toString(), lines.stream().noneMatch(l -> l.startsWith("Location")));
    }
}
