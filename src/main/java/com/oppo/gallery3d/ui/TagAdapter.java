/*
 * Supplies grid cells that each pair an image resource id with a label at the same position, with
 * both lists indexed alike and the count taken from the image list. getView reuses a passed-in
 * GridItem or makes one, then sets its checked state from mSelectMap, which callers fill through
 * getMap. chiceState flips a separate per-position flag and asks the grid to redraw.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TagAdapter extends BaseAdapter {

    private ArrayList<Integer> image;
    private ArrayList<String> strings;
    private boolean[] isChice;
    private Context context;
	/**
	 * Keyed by position; a position with no entry shows as unchecked.
	 */
	public Map<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();
    
    public TagAdapter(ArrayList<Integer> image,ArrayList<String> strings,Context context) {
        this.image = image;
        this.strings = strings;

        isChice = new boolean[image.size()];
        
        for (int i = 0; i < image.size(); i++) {
        	
            isChice[i] = false;
        }
        
        this.context = context;
    }

    public int getCount() {
        return image.size();
    }

    @Override
    public Object getItem(int postion) {
        return image.get(postion);
    }

    @Override
    public long getItemId(int postion) {
        return postion;
    }
    
    public Map getMap(){
    	
    	return mSelectMap;
    }

    @Override
    public View getView(int position, View baseView, ViewGroup gridView) {  
    	GridItem i = null;
        // A recycled view is cast to GridItem, since only GridItems are returned from here.
        if (baseView == null) {
            i = new GridItem(context);
        } else {
            i = (GridItem) baseView;
        }
        i.setImgResId(image.get(position));
        i.settext(strings.get(position));
        
        i.setChecked2(mSelectMap.get(position) == null? false : mSelectMap.get(position));
        
        return i;
    }

    public void chiceState(int post) {
        isChice[post] = !isChice[post];
        
        notifyDataSetChanged();
    }

}
