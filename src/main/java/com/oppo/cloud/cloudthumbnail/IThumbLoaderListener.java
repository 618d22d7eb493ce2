/*
 * Pairs the fetch of a named bitmap with its delivery to an ImageView.
 */
package com.oppo.cloud.cloudthumbnail;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IThumbLoaderListener {
	public void onload(final ImageView view,final Bitmap bm,final String name);
	
	public Bitmap fetchImage(String name);
}
