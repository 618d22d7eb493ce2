/*
 * Holds the selected image list in a static field shared across the app; the getter returns
 * whatever reference was set last, or null before any set.
 */
package com.oppo.jigsaw.model;

import java.util.ArrayList;
import java.util.HashMap;

public class CollageList {
	
	private static ArrayList<HashMap<String,String>> selectedList;
	
	
	public static void setSelectedList(ArrayList<HashMap<String,String>> list){
		
		selectedList = list;	
	}
	
	public static ArrayList<HashMap<String,String>> getSelectedList(){
		
		return selectedList;
	}
}
