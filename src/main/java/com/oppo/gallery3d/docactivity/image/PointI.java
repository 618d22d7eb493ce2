/*
 * Mutable integer point. LandMarks overwrites these fields in place when edits are applied.
 */
package com.oppo.gallery3d.docactivity.image;

public class PointI {
	public int x;
	public int y;
}
