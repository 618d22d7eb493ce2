/*
 * Mutable integer rectangle, stored as left, top, width and height.
 */
package com.oppo.gallery3d.docactivity.image;

public class Rect
{
	public int width;
	public int height;
	public int left;
	public int top;
}
