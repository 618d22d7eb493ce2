/*
 * Keeps the ordered DaySlotView children of a month view in a growable array, plus a bounded cache
 * of scrapped day views keyed by day. Children are inserted and removed with array shifts, and
 * each removed child is freed: hidden, detached from its parent and recycled. The scrap cache
 * holds at most 200 entries and evicts the oldest first. pause stores a visible range that resume
 * reuses. shiftDaySlotView re-sorts the children by the order of days in the month.
 */
package com.oppo.gallery3d.ui;

import android.util.Log;
import android.view.View;

import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.DaysTimerShaft;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DaySlotViewManager {
	private static final boolean DBG = false;
	private static final String TAG = "DaySlotViewManager";

	private static final int ARRAY_INITIAL_CAPACITY = 12;
	private static final int ARRAY_CAPACITY_INCREMENT = 12;
	/**
	 * The range and flag are saved by pause and read back by resume.
	 */
	private int mLastVisibleStart;
	private int mLastVisibleEnd;
	private boolean mLastNonVisibleActive;

	private int mChildrenCount = 0;
	private DaySlotView[] mChildren;
	/**
	 * Scrapped days in insertion order, oldest first. mDayViews maps each one to its view.
	 */
	private ArrayList<DayTimerShaft> mRecycleBin;

	private static final int DATA_CACHE_SIZE = 200;
	private static final boolean DBG_CHILDREN_LIST = false;
	private HashMap<DayTimerShaft, DaySlotView> mDayViews;
	private final DaysTimerShaft mMonth;
	private final MonthSlotView mMonthSlotView;

	public DaySlotViewManager(MonthSlotView monthSlotView, DaysTimerShaft month) {
		mMonthSlotView = monthSlotView;
		mMonth = month;
		mDayViews = new HashMap<DayTimerShaft, DaySlotView>();
		mChildren = new DaySlotView[ARRAY_INITIAL_CAPACITY];
		mRecycleBin = new ArrayList<DayTimerShaft>();
	}

	public void swingFirstView() {
		if (mChildren != null && mChildren.length > 0 && mChildren[0] != null)
			mChildren[0].swingGeoIcon();
	}

	/**
	 * Views before start and after end are paused with true, while those in start..end get the
	 * negation of nonVisibleActive. For example, with start 2 and end 4, children 0, 1 and 5
	 * onward get true. end must be below the array length.
	 */
	public synchronized void pause(int start, int end, boolean nonVisibleActive) {
		mLastVisibleStart = start;
		mLastVisibleEnd = end;
		mLastNonVisibleActive = nonVisibleActive;
		for (int i = 0; i < mLastVisibleStart; i++) {
			if (mChildren[i] != null)
				mChildren[i].pause(true);
		}
		for (int i = mLastVisibleStart; i <= mLastVisibleEnd; i++) {
			if (mChildren[i] != null)
				mChildren[i].pause(!mLastNonVisibleActive);
		}
		for (int i = mLastVisibleEnd + 1; i < mChildrenCount; i++) {
			if (mChildren[i] != null)
				mChildren[i].pause(true);
		}
	}

	/**
	 * Uses the range stored by the last pause. Before any pause, the range is 0..0.
	 */
	public synchronized void resume() {
		for (int i = 0; i < mLastVisibleStart; i++) {
			if (mChildren[i] != null)
				mChildren[i].resume(true);
		}
		for (int i = mLastVisibleStart; i <= mLastVisibleEnd; i++) {
			if (mChildren[i] != null)
				mChildren[i].resume(!mLastNonVisibleActive);
		}
		for (int i = mLastVisibleEnd + 1; i < mChildrenCount; i++) {
			if (mChildren[i] != null)
				mChildren[i].resume(true);
		}
	}

	/**
	 * Recycles every cached scrap view and drops both cache structures. After this, addScrapView
	 * returns early and getScrapView returns null. Children are not freed; only the count is
	 * reset.
	 */
	public synchronized void destroy() {
		mChildrenCount = 0;
		for (int i = 0; i < mRecycleBin.size(); i++) {
			DaySlotView daySlotView = mDayViews.get(mRecycleBin.get(i));
			daySlotView.recycle();
		}
		mRecycleBin.clear();
		mRecycleBin = null;
		if (mDayViews != null) {
			mDayViews.clear();
			mDayViews = null;
		}
	}

	public DaySlotView getScrapView(DayTimerShaft dayTimerShaft) {
		return mDayViews != null && mDayViews.size() > 0 ? mDayViews
				.get(dayTimerShaft) : null;
	}

	public int getChildCount() {
		return mChildrenCount;
	}

	public synchronized void removeDayView(DaySlotView thumb) {
		// indexOfChild returns -1 for an unknown view, which removeFromArray ignores.
		removeDayViewAt(indexOfChild(thumb));
	}

	public synchronized int indexOfChild(DaySlotView thumb) {
		final int count = mChildrenCount;
		final DaySlotView[] children = mChildren;
		for (int i = 0; i < count; i++) {
			if (children[i] == thumb) {
				return i;
			}
		}
		return -1;
	}

	public synchronized DaySlotView getChildAt(int id) {
		return (id >= 0 && id < mChildrenCount) ? mChildren[id] : null;
	}

	/**
	 * When 200 entries are held, the oldest day is freed and evicted before the new one is added.
	 */
	public synchronized void addScrapView(DaySlotView scrapView,
			DayTimerShaft day) {
		if (mRecycleBin == null || mDayViews == null)
			return;
		if ((mRecycleBin.size() == DATA_CACHE_SIZE)) {
			DayTimerShaft temp = mRecycleBin.get(0);
			DaySlotView daySlotView = mDayViews.get(temp);

			free(daySlotView);

			mDayViews.remove(temp);
			mRecycleBin.remove(0);
		}
		mDayViews.put(day, scrapView);
		mRecycleBin.add(day);
	}

	public synchronized void addDayView(DaySlotView view, int index) {
		// A negative index appends.
		addInArray(view, index < 0 ? mChildrenCount : index);

		view.mParentGLView = mMonthSlotView;
	}

	public synchronized void removeDayViewAt(int index) {
		removeFromArray(index);
	}

	/**
	 * Removing from the last index down means no entries need shifting.
	 */
	public synchronized void removeAllChildren() {
		int count = mChildrenCount;
		if (count > 0) {
			int i;
			for (i = count - 1; i >= 0; i--) {
				removeDayViewAt(i);
			}
		}
	}

	public synchronized void removeDayViewFrom(int index) {
		for (int i = (getChildCount() - 1); i >= index; i--) {
			removeFromArray(i);
		}
	}

	private void free(DaySlotView daySlotView) {
		daySlotView.setVisibility(View.GONE);
		daySlotView.mParentGLView = null;
		daySlotView.recycle();
	}

	/**
	 * Frees the view, shifts the later entries left and nulls the vacated slot. For example, with
	 * a count of 5, removing index 1 copies 2..4 to 1..3, nulls slot 4 and leaves a count of 4.
	 */
	private void removeFromArray(int index) {
		final DaySlotView[] children = mChildren;
		final int count = mChildrenCount;
		if (index >= 0 && index < count) {
			final DaySlotView view = children[index];
			free(view);
			if (index == count - 1) {
				children[--mChildrenCount] = null;
			} else if (index >= 0 && index < count) {
				System.arraycopy(children, index + 1, children, index, count
						- index - 1);
				children[--mChildrenCount] = null;
			} else {
				android.util.Log.w(TAG,
						"removeFromArray: Index " + index
								+ " out of bounds, mChildrenCount is "
								+ mChildrenCount);
			}

		}
	}

	/**
	 * A full array grows by 12. An index below count shifts the tail right, and an index above
	 * count throws. For example, with length 12 and count 12, inserting at 3 makes a 24-slot
	 * array, copies 0..2 unchanged and 3..11 to 4..12, then sets slot 3.
	 */
	private void addInArray(DaySlotView view, int index) {
		DaySlotView[] children = mChildren;
		final int count = mChildrenCount;
		final int size = children.length;

		if (index == count) {
			if (size == count) {
				mChildren = new DaySlotView[size + ARRAY_CAPACITY_INCREMENT];
				System.arraycopy(children, 0, mChildren, 0, size);
				children = mChildren;
			}
			children[mChildrenCount++] = view;
		} else if (index >= count) {
			throw new IndexOutOfBoundsException("index=" + index + " count="
					+ count);
		} else {
			if (size == count) {
				mChildren = new DaySlotView[size + ARRAY_CAPACITY_INCREMENT];
				System.arraycopy(children, 0, mChildren, 0, index);
				System.arraycopy(children, index, mChildren, index + 1, count
						- index);
				children = mChildren;
			} else {
				System.arraycopy(children, index, children, index + 1, count
						- index);
			}
			children[index] = view;
			mChildrenCount++;
		}

		if (mChildrenCount == 1) {
			// the first child was just added
			swingFirstView();
		}
	}

	/**
	 * Gathers the non-null children, sorts them by the position of their day in the month's day
	 * list, and writes them back from the start of the array with the count reset to their number.
	 */
	public synchronized void shiftDaySlotView() {
		ArrayList<DaySlotView> source = new ArrayList<DaySlotView>();
		for (int i = 0; i < mChildrenCount; i++) {
			DaySlotView daySlotView = getChildAt(i);
			if (daySlotView != null)
				source.add(daySlotView);
		}
		Collections.sort(source, new DaySlotViewComparator(mMonth
				.getSubMediaSet()));
		source.toArray(mChildren);
		mChildrenCount = source.size();
	}

	public void dumpChildren(String tag, String prefix) {
		Debugger.i(tag, prefix + " mChildren.length = " + mChildren.length);
		for (int i = 0; i < mChildrenCount; i++) {
			Debugger.i(tag, prefix + " mChildren[" + i + "] = " + mChildren[i]);
		}
	}

	/**
	 * A day missing from the list gets index -1 and sorts first.
	 */
	private static class DaySlotViewComparator implements
			Comparator<DaySlotView> {
		private ArrayList<DayTimerShaft> mDays;

		public DaySlotViewComparator(ArrayList<DayTimerShaft> days) {
			mDays = days;
		}

		@Override
		public int compare(DaySlotView lhs, DaySlotView rhs) {
			return Utils.compare(mDays.indexOf(lhs.getDayTimerShaft()),
					mDays.indexOf(rhs.getDayTimerShaft()));
		}
	}
}
