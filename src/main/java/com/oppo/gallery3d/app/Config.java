/*
 * Caches the PhotoPage margins of the ubifocus button, top and right for both portrait and
 * landscape, in pixels. They are read from resources on the first get() and kept in a static for
 * the life of the process, so later resource changes are never re-read. get is synchronized so
 * that racing first calls build only one instance.
 */
package com.oppo.gallery3d.app;

import android.content.Context;
import android.content.res.Resources;

import com.oppo.gallery3d.R;

// Layout values of the pages, read once from the resources.
public final class Config {
    public static class PhotoPage {
        private static PhotoPage sInstance;

        public int ubifocusButtonMarginTopPort;
        public int ubifocusButtonMarginRightPort;
        public int ubifocusButtonMarginTopLand;
        public int ubifocusButtonMarginRightLand;

        /**
         * Every call after the first returns the same instance, whatever context is passed.
         */
        public static synchronized PhotoPage get(Context context) {
            if (sInstance == null) {
                sInstance = new PhotoPage(context);
            }
            return sInstance;
        }

        private PhotoPage(Context context) {
            Resources r = context.getResources();
            ubifocusButtonMarginTopPort = r.getDimensionPixelSize(R.dimen.ubifocus_button_margin_top_port);
            ubifocusButtonMarginRightPort = r.getDimensionPixelSize(R.dimen.ubifocus_button_margin_right_port);
            ubifocusButtonMarginTopLand = r.getDimensionPixelSize(R.dimen.ubifocus_button_margin_top_land);
            ubifocusButtonMarginRightLand = r.getDimensionPixelSize(R.dimen.ubifocus_button_margin_right_land);
        }
    }
}
