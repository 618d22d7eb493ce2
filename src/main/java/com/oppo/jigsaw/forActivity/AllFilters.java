/*
 * Holds a base bitmap and a Context. setFilter returns that bitmap for type ZERO and null for any
 * other type, and it ignores the colour matrix and click flag.
 */
package com.oppo.jigsaw.forActivity;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 所有滤镜的存放类，便于管理效果
 * 
 */
public class AllFilters {
	private Bitmap bmpIn;
	private Context context;

	public AllFilters(Bitmap bmp,Context context) {
		this.bmpIn = bmp;
		this.context = context;
	}

	public void setBaseBmp(Bitmap bitmap) {
		this.bmpIn = bitmap;
	}

	/**
	 * Unlike AllBeauty, there is no fallback here, so a null base bitmap is returned as null.
	 */
	public Bitmap setFilter(int type, float[] colorMatrix, boolean photoClick) {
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
}
