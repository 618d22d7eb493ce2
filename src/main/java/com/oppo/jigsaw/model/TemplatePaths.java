/*
 * Holds the template's list of coordinate maps in a static field shared between screens.
 * setPointList stores the reference as given, and getPointList returns it, or null before any set.
 */
package com.oppo.jigsaw.model;

import java.util.ArrayList;
import java.util.HashMap;

/**  
*
* TemplatePaths
*/
public class TemplatePaths {
	
	private static ArrayList<HashMap<String,Integer>> mPointList;
	/**
	 * 设置坐标集合
	 * @param pointList
	 */
	public static void setPointList(ArrayList<HashMap<String,Integer>> pointList){
		mPointList = pointList;
	}
	
	/**
	 * 获取坐标集合
	 * @return
	 */
	public static ArrayList<HashMap<String,Integer>> getPointList(){
		return mPointList;
	}
}
