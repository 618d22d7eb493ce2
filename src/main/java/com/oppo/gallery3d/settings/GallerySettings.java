/*
 * Declares a preference-screen activity that adds no behaviour to its platform base class.
 */
package com.oppo.gallery3d.settings;

import android.preference.PreferenceActivity;

public class GallerySettings extends PreferenceActivity {

	private static final String TAG = "GallerySettings";
}
