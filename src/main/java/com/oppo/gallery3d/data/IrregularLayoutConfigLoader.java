/*
 * Loads the portrait or landscape string array from resources and parses each comma-separated row
 * into its own int array. The result has one inner array per row.
 */
package com.oppo.gallery3d.data;

import android.content.res.Resources;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;

// Reads the irregular album layouts: one page of slots, each slot a row "x,y,w,h" in cells.
public class IrregularLayoutConfigLoader {
    private static final String TAG = "IrregularLayoutConfigLoader";

    private final Resources mResources;

    public IrregularLayoutConfigLoader(GalleryActivity activity) {
        mResources = activity.getAndroidContext().getResources();
    }

    public int[][] getConfig(boolean portrait) {
        String[] rows = mResources.getStringArray(portrait
                ? R.array.irregular_layout_port : R.array.irregular_layout_land);
        int[][] config = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            // Example: the row "0, 1, 2,2" gives {0,1,2,2}. Spaces are trimmed, and a value that
            // is not a number throws NumberFormatException. Row lengths are not checked, so each
            // inner array is as long as its row.
            String[] values = rows[i].split(",");
            config[i] = new int[values.length];
            for (int j = 0; j < values.length; j++) {
                config[i][j] = Integer.parseInt(values[j].trim());
            }
        }
        return config;
    }
}
