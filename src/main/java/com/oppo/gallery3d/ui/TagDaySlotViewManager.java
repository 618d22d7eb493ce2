/*
 * Keeps the ordered list of day views shown inside one month slot view, together with a cache of
 * detached day views keyed by day. Live children sit in a growable array whose first
 * mChildrenCount slots are used. Adding sets the month view as parent, and removing hides,
 * detaches and recycles the view. Cached views are looked up by day through getScrapView, and the
 * oldest is evicted once 200 are held. pause records a visible range that resume later replays,
 * and shiftDaySlotView reorders children to follow the month's day list.
 */
package com.oppo.gallery3d.ui;

import android.view.View;

import android.util.Log;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.TagDayTimerShaft;
import com.oppo.gallery3d.data.TagDaysTimerShaft;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TagDaySlotViewManager {
    
    private static final String TAG = "DaySlotViewManager";
    private static final boolean DBG = false;
    private static final boolean DBG_CHILDREN_LIST = false;
    
    private static final int DATA_CACHE_SIZE = 200;
    
    private static final int ARRAY_INITIAL_CAPACITY = 12;
    private static final int ARRAY_CAPACITY_INCREMENT = 12;
    
    private final TagDaysTimerShaft mMonth;
    private final TagMonthSlotView mMonthSlotView;
    
    /**
     * Scrap cache by day; mRecycleBin keeps the same days in insertion order so the oldest can be
     * evicted.
     */
    private HashMap<TagDayTimerShaft, TagDaySlotView> mDayViews;
    // Arrays for tracking child views
    private int mChildrenCount = 0;
    private TagDaySlotView [] mChildren;
    
    /**
     * Saved by pause so resume can treat the same ranges alike; before any pause they hold 0 and
     * false.
     */
    private int mLastVisibleStart;
    private int mLastVisibleEnd;
    private boolean mLastNonVisibleActive;
    
    private ArrayList<TagDayTimerShaft> mRecycleBin;
    
    public TagDaySlotViewManager(TagMonthSlotView monthSlotView, TagDaysTimerShaft month) {
        mMonthSlotView = monthSlotView;
        mMonth = month;
        
        mDayViews = new HashMap<TagDayTimerShaft, TagDaySlotView>();
        mChildren = new TagDaySlotView[ARRAY_INITIAL_CAPACITY];
        
        mRecycleBin = new ArrayList<TagDayTimerShaft>();

    }
    
    /**
     * Children before visibleStart and after visibleEnd are paused with true; those in the
     * inclusive visible range get the inverse of nonVisibleActive.
     */
    public synchronized void pause(int visibleStart, int visibleEnd, boolean nonVisibleActive) {
        mLastVisibleStart = visibleStart;
        mLastVisibleEnd = visibleEnd;
        mLastNonVisibleActive = nonVisibleActive;

        for (int i = 0; i < mLastVisibleStart; i++) {
            if (mChildren[i] != null) {
                mChildren[i].pause(true);
            }
        }

        for (int i = mLastVisibleStart; i <= mLastVisibleEnd; i++) {
            if (mChildren[i] != null) {
                mChildren[i].pause(!mLastNonVisibleActive);
            }
        }

        // Runs up to mChildrenCount inclusive, so the length check keeps a full array from being
        // indexed past its end.
        for (int i = mLastVisibleEnd + 1; i <= mChildrenCount; i++) {  // mChildrenCount may be smaller than visibleEnd. 
            if (i < mChildren.length && mChildren[i] != null) {
                mChildren[i].pause(true);
            }
        }
    }
    
    public synchronized void resume() {
        for (int i = 0; i < mLastVisibleStart; i++) {
            if (mChildren[i] != null) {
                mChildren[i].resume(true);
            }
        }

        for (int i = mLastVisibleStart; i <= mLastVisibleEnd; i++) {
            if (mChildren[i] != null) {
                mChildren[i].resume(!mLastNonVisibleActive);
            }
        }

        for (int i = mLastVisibleEnd + 1; i <= mChildrenCount; i++) {  // mChildrenCount may be smaller than visibleEnd. 
            if (i < mChildren.length && mChildren[i] != null) {
                mChildren[i].resume(true);
            }
        }
    }
    
    /**
     * Only cached views are recycled here; live children are not recycled, and only the count is
     * reset. After this, addScrapView returns at once and getScrapView returns null, because both
     * collections are null.
     */
    public synchronized void destroy() {
        mChildrenCount = 0;
        
        for (int i = 0; i < mRecycleBin.size(); i++) {
            TagDaySlotView dayView = mDayViews.get(mRecycleBin.get(i));
            dayView.recycle();
        }
        mRecycleBin.clear();
        mRecycleBin = null;
        
        if (mDayViews != null) {
            mDayViews.clear();
            mDayViews = null;
        }
    }
    
    public TagDaySlotView getScrapView(TagDayTimerShaft day) {
        TagDaySlotView view = null;
        
        // Returns null after destroy, when the cache is empty, or when no view is cached for that
        // day.
        if (mDayViews != null && mDayViews.size() > 0) {
            view = mDayViews.get(day);
        }
        
        return view;
    }
    
    public int getChildCount() {
        return mChildrenCount;
    }
    
    public synchronized void removeDayView(TagDaySlotView child) {
        // A child not in the list gives index -1, which removeFromArray ignores.
        removeDayViewAt(indexOfChild(child));
    }
    
    public synchronized int indexOfChild(TagDaySlotView child) {
        final int count = mChildrenCount;
        final TagDaySlotView[] children = mChildren;
        for (int i = 0; i < count; i++) {
            if (children[i] == child) {
                return i;
            }
        }
        return -1;
    }
    
    public synchronized TagDaySlotView getChildAt(int index) {
        if (index < 0 || index >= mChildrenCount) {
            return null;
        }
        return mChildren[index];
    }
    
    public synchronized void addScrapView(TagDaySlotView scrapView, TagDayTimerShaft day) {
        if (mRecycleBin == null || mDayViews == null) 
            return;
        // At 200 entries the oldest day is evicted: its view is hidden, detached, recycled and
        // dropped from both collections. Adding a day that is already cached replaces its map
        // entry but appends the day to the bin again.
        if (mRecycleBin.size() == DATA_CACHE_SIZE) {
            TagDayTimerShaft temp = mRecycleBin.get(0);
            TagDaySlotView daySlotView = mDayViews.get(temp);
            
            free(daySlotView);
            
            mDayViews.remove(temp);
            mRecycleBin.remove(0);
        }
        mDayViews.put(day, scrapView);
        mRecycleBin.add(day);
    }
    
    public synchronized void addDayView(TagDaySlotView child, int index) {
        // A negative index appends at the end.
        addInArray(child, index < 0 ? mChildrenCount : index);
        
        child.mParentGLView = mMonthSlotView;
    }
    
    public synchronized void removeDayViewAt(int index) {
        removeFromArray(index);
    }
    
    public synchronized void removeAllChildren() {
        final int count = mChildrenCount;
        if (count > 0) {
            // Removing from the last index down keeps each removal at the tail, so no elements
            // shift.
            for (int i = count - 1; i >= 0; i--) {
                removeDayViewAt(i);
            }
        }
    }
    
    public synchronized void removeDayViewFrom(int index) {
        // Also works from the end, removing every child at or after index.
        for (int i = getChildCount() - 1; i >= index; i--) {
            removeFromArray(i);
        }
    }

    private void free(TagDaySlotView daySlotView) {
        daySlotView.setVisibility(View.GONE);
        daySlotView.mParentGLView = null;
        daySlotView.recycle();
    }
    
    private void removeFromArray(int index) {
        final TagDaySlotView[] children = mChildren;
        final int count = mChildrenCount;
        
        // Out-of-range indices are ignored without freeing anything.
        if (index < 0 || index >= count) {
            return;
        }
        
        free(children[index]);
        
        if (index == count - 1) {
            children[--mChildrenCount] = null;
        } else if (index >= 0 && index < count) {
            // Closes the gap by shifting later children one slot left. For example, with 5
            // children, removing index 1 copies indices 2..4 to 1..3 and clears slot 4.
            System.arraycopy(children, index + 1, children, index, count - index - 1);
            children[--mChildrenCount] = null;
        } else {
            Log.w(TAG, "removeFromArray: Index " + index 
                    + " out of bounds, mChildrenCount is " + mChildrenCount);
        }
    }
    
    private void addInArray(TagDaySlotView child, int index) {
        TagDaySlotView[] children = mChildren;
        final int count = mChildrenCount;
        final int size = children.length;
        
        // Growth adds 12 slots. For example, with 12 slots all used, inserting at 5 makes a
        // 24-slot array, copies 0..4 as is, copies 5..11 to 6..12, then places the child at 5 for
        // a count of 13.
        if (index == count) {
            if (size == count) {
                mChildren = new TagDaySlotView[size + ARRAY_CAPACITY_INCREMENT];
                System.arraycopy(children, 0, mChildren, 0, size);
                children = mChildren;
            }
            children[mChildrenCount++] = child;
        } else if (index < count) {
            if (size == count) {
                mChildren = new TagDaySlotView[size + ARRAY_CAPACITY_INCREMENT];
                System.arraycopy(children, 0, mChildren, 0, index);
                System.arraycopy(children, index, mChildren, index + 1, count - index);
                children = mChildren;
            } else {
                System.arraycopy(children, index, children, index + 1, count - index);
            }
            children[index] = child;
            mChildrenCount++;
        } else {
            // Indices past the end are rejected, so children stay contiguous.
            throw new IndexOutOfBoundsException("index=" + index + " count=" + count);
        }
    }
    
    public synchronized void shiftDaySlotView() {
        ArrayList<TagDaySlotView> source = new ArrayList<TagDaySlotView>();
        
        // Null slots are dropped before sorting.
        for(int i=0; i<mChildrenCount; i++) {
            TagDaySlotView daySlotView = getChildAt(i);
            if (daySlotView != null) {
                source.add(daySlotView);
            }
        }

        // Views are ordered by the position of their day in the month's sub-media-set list; a day
        // not in that list gives index -1.
        Collections.sort(source, new DaySlotViewComparator(mMonth.getSubMediaSet()));
        // The sorted list fits in mChildren because it holds at most mChildrenCount views. toArray
        // writes them from slot 0 and nulls the slot after the last one when room remains.
        source.toArray(mChildren);
        mChildrenCount = source.size();
    }
    
    public void dumpChildren(final String tag, final String prefix) {
        Debugger.i(tag, prefix + " mChildren.length = " + mChildren.length);
        for (int i = 0; i < mChildrenCount; i++) {
            Debugger.i(tag, prefix + " mChildren[" + i +"] = " + mChildren[i]);
        }
    }
    
    private void dump() {
        Log.d(TAG, "dump: mChildrenCount = " + mChildrenCount 
                + ", mChildren.length = " + mChildren.length
                + ", mDayViews.size() = " + mDayViews.size()
                + ", mRecycleBin.size() = " + mRecycleBin.size());
    }
    
    private static class DaySlotViewComparator implements Comparator<TagDaySlotView>{
        private ArrayList<TagDayTimerShaft> mDays;
        
        public DaySlotViewComparator(ArrayList<TagDayTimerShaft> days) {
            mDays = days;
        }

        @Override
        public int compare(TagDaySlotView lhs, TagDaySlotView rhs) {
            return Utils.compare(
                    mDays.indexOf(lhs.getDayTimerShaft()), 
                    mDays.indexOf(rhs.getDayTimerShaft()));
        }
    }
}
