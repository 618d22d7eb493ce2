/*
 * A dream that starts a slideshow: it opens the external images collection with slideshow and
 * dream extras, passes on its own intent flags, and then finishes right away. Resume and pause are
 * also reported to the statistics library.
 */
package com.oppo.gallery3d.app;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.oppo.statistics.NearMeStatistics;

public class SlideshowDream extends BasicDream {
    @Override
    public void onCreate(Bundle bndl) {
        super.onCreate(bndl);
        Intent i = new Intent(Intent.ACTION_VIEW,MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            .putExtra("slideshow",true)
            .putExtra("dream",true)
            .setFlags(getIntent().getFlags());
        startActivity(i);
        // Finishes right after starting the viewer, so this dream only forwards the request.
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        NearMeStatistics.onResume(SlideshowDream.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        NearMeStatistics.onPause(SlideshowDream.this);
    }
}
