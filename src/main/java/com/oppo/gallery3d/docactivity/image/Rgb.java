/*
 * Mutable holder for one colour as three integer channels.
 */
package com.oppo.gallery3d.docactivity.image;

public class Rgb
{
	public int r;
	public int g;
	public int b;
}
