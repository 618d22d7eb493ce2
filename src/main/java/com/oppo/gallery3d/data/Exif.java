package com.oppo.gallery3d.data;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Exif {
    private static final String TAG = "Exif";

    // The clockwise rotation in degrees (0, 90, 180 or 270) that the EXIF orientation of the
    // image asks for; 0 when there is none or it cannot be read. The stream is read, not closed.
    public static int getOrientation(InputStream is) {
        if (is == null) return 0;
        try {
            ExifInterface exif = new ExifInterface(is);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read exif", e);
            return 0;
        }
    }
}
