/*
 * Returns the base bitmap unchanged for effect type ZERO and null for every other type. If
 * constructed with a null or recycled bitmap, it uses a blank picSize × picSize ARGB_8888 bitmap
 * instead.
 */
package com.oppo.jigsaw.forActivity;

import android.graphics.Bitmap;

public class AllBeauty {
	private Bitmap bmpIn;

	public AllBeauty(Bitmap bmp) {
		if ((bmp == null) || (bmp.isRecycled())) {
			bmpIn = Bitmap.createBitmap(CommonParams.picSize,
					CommonParams.picSize, Bitmap.Config.ARGB_8888);
		} else {
			this.bmpIn = bmp;
		}
	}

	/**
	 * Only ZERO yields a bitmap, and it is the same instance as bmpIn.
	 */
	public Bitmap setFilter(int type) {
		Bitmap bmpOut = null;

		switch (type) {
		case CommonParams.ZERO:
			bmpOut = bmpIn;
			break;
		case CommonParams.ONE:
			break;
		case CommonParams.TWO:
			break;
		case CommonParams.Three:
			break;
		default:
			break;
		}

		return bmpOut;
	}

	public void setBaseBmp(Bitmap bitmap) {
		this.bmpIn = bitmap;
	}
}
