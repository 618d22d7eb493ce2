/*
 * Integer codes for two YUV pixel layouts.
 */
package com.oppo.gallery3d.docactivity.image;

public class Image {
	public static final int YUYV		= 1;
	public static final int YUV_420_P3 	= 2;
}
