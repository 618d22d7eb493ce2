// Stand-in for the phone maker's ROM class com.oppo.media.OppoMediaMetadataRetriever: the stock
// MediaMetadataRetriever, whose release() throws no checked exception, as on the older platform.
package com.oppo.media;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

public class OppoMediaMetadataRetriever extends MediaMetadataRetriever {
    private static final String TAG = "OppoMediaMetadataRetriever";

    @Override
    public void release() {
        try {
            super.release();
        } catch (IOException e) {
            Log.w(TAG, "release fail", e);
        }
    }
}
