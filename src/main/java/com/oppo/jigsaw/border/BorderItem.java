/*
 * Value holder pairing a border bitmap with the rectangle, in output-image pixels, where the photo
 * sits inside it; AddBorder.getBorderItem fills both fields.
 */
package com.oppo.jigsaw.border;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * 边框及图片位置
 *
 */
public class BorderItem {
	
	private Bitmap borderBmp;
	
	/*原图在拼接后图片上的位置*/
	private Rect orgBmpRect;
	
	public Bitmap getBorderBmp() {
		return borderBmp;
	}
	
	public void setBorderBmp(Bitmap borderBmp) {
		this.borderBmp = borderBmp;
	}
	
	public Rect getOrgBmpRect() {
		return orgBmpRect;
	}
	public void setOrgBmpRect(Rect orgBmpRect) {
		this.orgBmpRect = orgBmpRect;
	}
}
