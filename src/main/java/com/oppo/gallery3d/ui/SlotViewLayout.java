/*
 * Lays out a vertically scrolling grid of equal slots. It derives the slot size and the number of
 * slots per row from the view size and a SlotView.Spec, keeps the left and top paddings as
 * animated values, and tracks the range of slot indices near the viewport, reporting changes to
 * the renderer. setSlotSpec must come before setSlotCount or setSize, because both read mSpec;
 * setSize and a changed slot count rebuild the layout through initLayoutParameters. The total
 * content length adds the visible option menu bar and an optional tip strip at the bottom, and
 * these set both the scroll limit and the strip's rectangle.
 */
package com.oppo.gallery3d.ui;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.util.GalleryUtils;

public class SlotViewLayout {
    public static final int COUNT_STRING_HEIGHT = GalleryUtils.dpToPixel(50);
    public static final int BAIDU_HEIGHT = GalleryUtils.dpToPixel(50);

    protected static final int INDEX_NONE = -1;
    protected static final boolean WIDE = false;

    /**
     * Vertical scroll offset in pixels; slot rows are mSlotHeight + mSlotGap apart.
     */
    protected int mScrollPosition;
    protected int mWidth;
    protected int mHeight;
    /**
     * Scrollable height: rows, gaps and top padding, plus the menu bar and tip strip heights when
     * present.
     */
    protected int mContentLength;
    protected SlotView.SlotRenderer mRenderer;
    public SlotView.Spec mSpec;
    public int mSlotCount;
    public int mSlotWidth;
    public int mSlotHeight;
    /**
     * Slots per row, never less than 1 after a layout.
     */
    protected int mUnitCount;
    public int mSlotGap;
    /**
     * The visible range is half-open: [mVisibleStart, mVisibleEnd).
     */
    public int mVisibleStart;
    public int mVisibleEnd;
    protected SlotView.IntegerAnimation mVerticalPadding = new SlotView.IntegerAnimation();
    protected SlotView.IntegerAnimation mHorizontalPadding = new SlotView.IntegerAnimation();
    // slot count hint text
    public boolean mEnableCountShow = false;
    protected int mCountStringResId = -1;
    public StringTexture mCountTexture = null;
    // baidu hint
    protected boolean mEnableBaiduTip;
    protected int mBaiduTipHeight;
    protected Rect mHintRect = new Rect();
    protected Resources mResources;
    protected GalleryActivity mActivity;

    public SlotViewLayout(GalleryActivity activity) {
        mActivity = activity;
        mResources = activity.getResources();
        }

    public void enableBaiduTip(boolean enable, int height) {
        mEnableBaiduTip = enable;
        mBaiduTipHeight = height;
        computeHintRect();
    }

    public void setSlotRenderer(SlotView.SlotRenderer slotDrawer) {
        mRenderer = slotDrawer;
    }

    public void setSlotSpec(SlotView.Spec spec) {
        mSpec = spec;
    }

    public boolean setSlotCount(int slotCount) {
        boolean changed = false;
        if (slotCount != mSlotCount) {
            // Padding animations are switched on only when a count was already set before this
            // change.
            if (mSlotCount != 0) {
                mHorizontalPadding.setEnabled(true);
                mVerticalPadding.setEnabled(true);
            }
            mSlotCount = slotCount;
            mEnableCountShow = mSpec.enableCountShow;
            mCountStringResId = mSpec.countStringResId;

            if(mEnableCountShow && (mCountStringResId != INDEX_NONE)) {
                // The quantity string is chosen by the count and formatted with it.
                String countString = mResources.getQuantityString(mCountStringResId, mSlotCount, mSlotCount);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(mSpec.countStringTextSize);
                textPaint.setAntiAlias(true);
                textPaint.setColor(mSpec.countStringColor);
                mCountTexture = StringTexture.newInstance(countString, textPaint);
            }

            // The method returns true only when the rebuild moved a padding target.
            int oldX = mHorizontalPadding.getTarget();
            int oldY = mVerticalPadding.getTarget();
            initLayoutParameters();
            if (oldY != mVerticalPadding.getTarget() || oldX != mHorizontalPadding.getTarget()) {
                changed = true;
            }
        }
        return changed;
    }

    public Rect getSlotRect(int slotIndex, Rect result) {
        // Despite the names, col holds the row index and row holds the column: with 4 per row,
        // index 9 gives col 2 and row 1.
        int col = slotIndex / mUnitCount;
        int row = slotIndex - mUnitCount * col;
        int x = mHorizontalPadding.get() + (mSlotWidth + mSlotGap) * row;
        // Without side gaps, every slot shifts one gap to the left.
        if(!mSpec.bNeedSideGap) x -= mSlotGap;
        int y = mVerticalPadding.get() + (mSlotHeight + mSlotGap) * col;

        result.set(x, y, x + mSlotWidth, y + mSlotHeight);
        return result;
    }

    public boolean getBaiduTipRect (Rect result) {
        boolean changed = false;
        // Fills result only when the strip is enabled and there is content; the return value tells
        // whether result was set.
        if (mEnableBaiduTip && mContentLength > 0) {
            result.set(mHintRect);
            changed = true;
        }
        return changed;
    }

    public int getSlotWidth(){
        return mSlotWidth;
    }

    public int getSlotHeight(){
        return mSlotHeight;
    }

    /**
     * Major is the scrolling direction and minor the cross direction; results come back in ai as
     * {horizontal padding, top padding}.
     */
    protected void initLayoutParameters(int majorLength, int minorLength, int majorUnitSize, int minorUnitSize, int ai[]){
        int unitWithGap = minorUnitSize + mSlotGap;
        // Adding one gap allows for the last unit having no trailing gap: a 720-wide view with
        // 170-pixel slots and 10-pixel gaps gives 730 / 180 = 4 per row.
        mUnitCount = (minorLength + mSlotGap) / unitWithGap;
        if(mUnitCount == 0){
            mUnitCount = 1;
        }
        // All units and their gaps are counted; for 4 units this gives 4 * 170 + 3 * 10 = 710,
        // leaving 5 pixels of padding on each side.
        int contentLength = mUnitCount * minorUnitSize + (mUnitCount - 1) * mSlotGap;
        int horizontalPadding = (minorLength - contentLength) / 2;
        // Ceiling division; zero slots give zero rows and a content length of only the top padding
        // plus the extras below.
        int rowsCount = (mSlotCount + mUnitCount - 1) / mUnitCount; //row count
        int verticalPadding = mSlotGap + mSpec.topPadding;
        mContentLength = rowsCount * majorUnitSize + (rowsCount - 1) * mSlotGap + verticalPadding;
        // leave room for the visible option menu bar
        if(mActivity.getOppoOptionMenuBar().getMajorOperationVisibility() == View.VISIBLE) {
           mContentLength += mActivity.getOppoOptionMenuBar().getMajorOptionMenuBarHeight();
        }
        if (mEnableBaiduTip) {
            mContentLength += mBaiduTipHeight;
        }
        ai[0] = horizontalPadding;
        ai[1] = mSpec.topPadding;
    }

    protected void initLayoutParameters(){

        mEnableCountShow = mSpec.enableCountShow;
        mCountStringResId = mSpec.countStringResId;
        // A fixed slot size from the spec takes priority and uses no gap.
        if(mSpec.slotWidth != -1){
            mSlotGap = 0;
            mSlotWidth = mSpec.slotWidth;
            mSlotHeight = mSpec.slotHeight;
        }else{
            int rows;
            // The spec's rows values are the number of slots across the width, chosen by
            // orientation.
            if(mWidth > mHeight){
                rows = mSpec.rowsLand;
            }else{
                rows = mSpec.rowsPort;
            }
            mSlotGap = mSpec.slotGap;
            if(mSpec.horizontalPadding != -1){
                mSlotWidth = (mWidth - mSpec.horizontalPadding * 2 -(rows - 1) * mSlotGap) / rows;
                // Never below 1 pixel, so the slot pitch used in later divisions is never zero.
                mSlotWidth = Math.max(1, mSlotWidth);
            }else{
                // With side gaps there is a gap at both outer edges; otherwise gaps fall only
                // between slots. A 720-wide view with 4 per row and gap 8 gives (720 - 40) / 4 =
                // 170 or (720 - 24) / 4 = 174.
                mSlotWidth = (mWidth - (rows + (mSpec.bNeedSideGap ? 1 : -1)) * mSlotGap) / rows;
                mSlotWidth = Math.max(1, mSlotWidth);
            }
            // Slots are square in this mode.
            mSlotHeight = mSlotWidth;
        }
        if(mRenderer != null)//initialize render parameters
            mRenderer.onSlotSizeChanged(mSlotWidth, mSlotHeight);
        final int ai[] = new int[2];
        // Height is the major (scrolling) axis and width the minor one.
        initLayoutParameters(mHeight, mWidth, mSlotHeight, mSlotWidth, ai);
        mVerticalPadding.startAnimateTo(ai[1]);
        mHorizontalPadding.startAnimateTo(ai[0]);
        // Both steps must follow the layout change: the strip position reads the new
        // mContentLength, and the visible range reads the new row size and slots per row.
        computeHintRect();
        updateVisibleSlotRange();//update visible range after update layout parameters
    }

    protected void computeHintRect() {
        int height = 0;
        // The strip sits directly above the menu bar when that bar is visible.
        if (mActivity.getOppoOptionMenuBar().getMajorOperationVisibility() == View.VISIBLE) {
            height = mActivity.getOppoOptionMenuBar().getMajorOptionMenuBarHeight();
        }
        int y = 0;
        // The strip is anchored to the bottom of the content when the content is taller than the
        // view, and to the bottom of the view otherwise. Content 3000, view 1200, a 100-pixel bar
        // and a 150-pixel strip give a rectangle from 2750 to 2900.
        if (mContentLength > mHeight) {
            y = mContentLength - height;
        } else {
            y = mHeight - height;
        }
        if (mEnableBaiduTip) {
            y -= mBaiduTipHeight;
        }
        // With the strip disabled, the rectangle has zero height.
        mHintRect.set(0, y, mWidth, y + (mEnableBaiduTip ? mBaiduTipHeight : 0));
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        initLayoutParameters();

    }

    protected void updateVisibleSlotRange(){
    int position = mScrollPosition;
    int visibleStart;
    int visibleEnd;
    // start one row above the scroll position, never below zero
    int row = position / (mSlotHeight + mSlotGap) - 1;
    visibleStart = mUnitCount * (row < 0 ? 0 : row);
    visibleStart = Math.max(0, visibleStart);
    // Rounds the bottom edge up to whole rows, so the range runs from one row above the viewport
    // through the last partly visible row. With a 180-pixel pitch, position 400, view height 1200
    // and 4 per row, start row 1 gives 4, and end row ceil(1600 / 180) = 9 gives 36, capped by the
    // slot count.
    row = (position + mHeight + mSlotHeight + mSlotGap - 1) / (mSlotHeight + mSlotGap);
    visibleEnd = Math.min(mSlotCount, mUnitCount * row);
    setVisibleRange(visibleStart, visibleEnd);
    }
    public void setScrollPosition(int position) {
        // An unchanged position skips recomputing the range.
        if (mScrollPosition == position) {
            return;
        }
        mScrollPosition = position;
        updateVisibleSlotRange();
    }

    protected void setVisibleRange(int start, int end){
        if(start == mVisibleStart && end == mVisibleEnd){
            return;
        }
        // An empty or inverted range collapses to 0..0; the renderer hears only about real
        // changes.
        if(start < end){
            mVisibleStart = start;
            mVisibleEnd = end;
        }else{
            mVisibleEnd = mVisibleStart = 0;
        }
        if(mRenderer != null){
            mRenderer.onVisibleRangeChanged(mVisibleStart, mVisibleEnd);
        }
    }
    public int getVisibleStart() {
        return mVisibleStart;
    }

    public int getVisibleEnd() {
        return mVisibleEnd;
    }

    public int getSlotIndexByPosition(float x, float y) {
        // Converts view coordinates to content coordinates by removing the current animated
        // paddings and adding the scroll offset.
        int absoluteX = Math.round(x) - mHorizontalPadding.get();
        int absoluteY = Math.round(y) + mScrollPosition - mVerticalPadding.get();

        // Reject a position outside or on left/top padding.
        if (absoluteX < 0 || absoluteY < 0) {
            return INDEX_NONE;
        }
        int col = absoluteX / (mSlotWidth + mSlotGap);//get the column count
        int row = absoluteY / (mSlotHeight + mSlotGap);//get the row count

        // Reject a position in a gap or beyond the last column.
        if (col >= mUnitCount
                || absoluteX % (mSlotWidth + mSlotGap) >= mSlotWidth
                || absoluteY % (mSlotHeight + mSlotGap) >= mSlotHeight) {
            return INDEX_NONE;
        }
        int pos = row * mUnitCount + col;
        // The last row may be only partly filled, so a cell past the slot count is rejected.
        if (pos >= mSlotCount) {
            return INDEX_NONE;
        }
        return pos;
    }

    public int getScrollLimit() {
        // Content shorter than the view cannot scroll.
        int limit = mContentLength - mHeight;
        if (limit <= 0) {
            limit = 0;
        }
        return limit;
    }



    // return true if the layout parameters have been changed
    public boolean advanceAnimation(long currentTimeMillis) {
        boolean changed = false;
        // The non-short-circuit |= makes both animations advance on every call.
        changed |= mVerticalPadding.calculate(currentTimeMillis);
        changed |= mHorizontalPadding.calculate(currentTimeMillis);
        return changed;
    }

}
