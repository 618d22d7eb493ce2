/*
 * Pairs a type code with a point array whose length is fixed in the constructor. Later calls to
 * setPoint_num change the count but leave the array at its original length.
 */
package com.oppo.gallery3d.docactivity.ui;

import com.oppo.gallery3d.docactivity.image.PointI;

public class FaceDetail {
	private int type;
	private int point_num;
	public PointI[] pointList;
	public FaceDetail(int type,int point_num){
		this.type = type;
		this.point_num = point_num;
		pointList = new PointI[point_num];
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getPoint_num() {
		return point_num;
	}
	public void setPoint_num(int point_num) {
		this.point_num = point_num;
	}
	
}
