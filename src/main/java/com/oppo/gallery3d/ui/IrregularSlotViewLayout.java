/*
 * Lays out gallery slots as a repeating page of irregular boxes. setSize loads the box grid for
 * the current orientation, and initLayoutParameters then sizes a square cell from the view width,
 * turns each grid box into a pixel Rect, and derives the page height, paddings and total content
 * length. Slot index i maps to box i % box count on page i / box count, shifted down by whole page
 * heights. getSlotRect, hit-testing and the visible range all use this mapping, so the box array
 * must be built before any of them run.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Rect;
import android.view.View;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.IrregularLayoutConfigLoader;

public class IrregularSlotViewLayout extends SlotViewLayout {

    private static final String TAG = "IrregularSlotViewLayout";

    private IrregularLayoutConfigLoader mConfigLoader;
    /**
     * Pixel rectangles for one page, built from mBox in the same order and positioned from the
     * page origin before paddings are added.
     */
    private Rect[] mLayoutBox;
    private int[][] mBox; // 不规则布局的坐标、宽、高参数，共四个元素
    /**
     * Slots per page. It stays 0 until setSize has loaded a config, and initLayoutParameters and
     * getSlotRect treat 0 as not laid out yet.
     */
    private int mBoxSize;
    private int mPageHeight; // page高度
    private int mEndX; // 最后一列的中点x坐标
    public IrregularSlotViewLayout(GalleryActivity activity) {
        super(activity);
        mConfigLoader = new IrregularLayoutConfigLoader(activity);
    }

   
    @Override
    public void setSize(int width, int height) {
        // The portrait config is chosen when the view is taller than wide. An empty result would
        // leave no boxes to repeat, so it is rejected before the box count is stored.
        mBox = mConfigLoader.getConfig(width < height);
        if(mBox == null || mBox.length == 0) {
            throw new IllegalArgumentException("load irregular layout config cause error");
        }
        mBoxSize = mBox.length;
        super.setSize(width, height);
    }
    

    /*
     * 计算slot的大小、page高度以及内边距(padding)
     */
    @Override
    protected void initLayoutParameters() {
        if (mBoxSize == 0) {
            return; // the boxes come with the size: a count set before it is laid out then
        }
        mEnableCountShow = mSpec.enableCountShow;
        mCountStringResId = mSpec.countStringResId;
        int rows = mWidth > mHeight ? mSpec.rowsLand : mSpec.rowsPort;
        mSlotGap = mSpec.slotGap;
        // The row count from the spec is used as the number of cell columns across the width.
        int unitWidth = rows;
        // With an explicit padding, the width minus both paddings and the gaps between columns is
        // shared out. For example, width 1080, padding 20, 4 columns and gap 8 give (1080-40-24)/4
        // = 254.
        if (mSpec.horizontalPadding != -1) {
            mSlotWidth = Math.max(1,
                    (mWidth - mSpec.horizontalPadding * 2 - (unitWidth - 1)
                            * mSlotGap)
                            / unitWidth);
        } else {
            // Without a padding, gaps sit on both outer edges too (columns+1 gaps) or on neither
            // (columns-1 gaps). For example, 1080 wide with 4 columns, gap 8 and side gaps gives
            // (1080-40)/4 = 260.
            int bonusValue = mSpec.bNeedSideGap ? 1 : -1;
            mSlotWidth = Math.max(1, (mWidth - (unitWidth + bonusValue)
                    * mSlotGap)
                    / unitWidth);
        }
        // slot为正方形，所以slotHeight等于slotWidth
        mSlotHeight = mSlotWidth;
        if (mRenderer != null) {
            mRenderer.onSlotSizeChanged(mSlotWidth, mSlotHeight);
        }
        // Boxes are rebuilt after every slot size change because their pixel positions scale with
        // it.
        initLayoutBox();
        // Page height takes the last box's bottom, so the config must list a bottom-most box last;
        // one gap separates consecutive pages.
        mPageHeight = mLayoutBox[mBoxSize - 1].bottom + mSlotGap;
        // update height of content
        int param[] = new int[2];
        // Height is passed as the major length and width as the minor; param receives the
        // horizontal padding at [0] and the top padding at [1].
        initLayoutParameters(mHeight, mWidth, mSlotHeight, mSlotWidth, param);
        // Centre x of the last column, measured from the content's left edge. For example, 4
        // columns of 260 with gap 8 give 1040+24-130 = 934.
        mEndX = mUnitCount * mSlotWidth + (mUnitCount - 1) * mSlotGap
                - mSlotWidth / 2;
        mVerticalPadding.startAnimateTo(param[1]);
        mHorizontalPadding.startAnimateTo(param[0]);
        
        // Both calls read mContentLength, which is computed just above, so they must come after
        // it.
        computeHintRect();
        updateVisibleSlotRange();
    }

    /*
     * 获取mLayoutBox中每页中最底下矩形的底边值
     */
    private int getMaxBottom() {
         int maxBottom = 0; // max bottom of rect
         // Slots on the last, partly filled page. When the count is an exact multiple of the page
         // size there is no partial page and 0 is returned. For example, with 10 boxes and 23
         // slots, index 2 is the last used box and the bottoms of boxes 0..2 are compared.
         int startIndex = mSlotCount % mBoxSize;
         if(startIndex != 0) {
             startIndex -= 1;
             maxBottom = mLayoutBox[startIndex].bottom;
             // 只获取最后6个矩形的bottom
             int begin = (startIndex - 5) >= 0 ? startIndex - 5 : 0;
             for(int i = begin; i < startIndex; i++) {
                 maxBottom = Math.max(maxBottom, mLayoutBox[i].bottom);
             }
         }
         return maxBottom;
    }
    /**
     * 计算上/下的内边距(padding)和单元(unit)之间的边距(gap)
     * 
     * @param viewMinorLength 显示区域的宽度
     * @param unitMinorLength 单元的宽度
     * @param paddings   返回左侧和上方的padding值
     */
    @Override
    protected void initLayoutParameters(int viewMajorLength, int viewMinorLength,
            int unitMajorLength, int unitMinorLength, int[] paddings) {
        // Columns that fit when each needs a cell plus a gap, with the last gap credited back; for
        // example, (1080+8)/(260+8) = 4. At least one column is kept.
        mUnitCount = (viewMinorLength + mSlotGap) / (unitMinorLength + mSlotGap);
        if (mUnitCount == 0) {
            mUnitCount = 1;
        }
        int expectedMinorLength = mUnitCount * unitMinorLength + (mUnitCount - 1)
                * mSlotGap;        
        // Leftover width is split evenly into a left padding; with 4 columns taking 1064 of 1080,
        // that is 8.
        paddings[0] = (viewMinorLength - expectedMinorLength) / 2;
        // 计算内容的长度
        mContentLength = (mSlotCount/mBoxSize)*mPageHeight;
        
        // Full pages contribute whole page heights and the partial page only its lowest used box.
        // For example, 23 slots on 10-box pages give 2 pages plus the bottom of boxes 0..2, then
        // the top padding and one trailing gap.
        mContentLength += getMaxBottom()+ mSpec.topPadding+mSlotGap;
        // A visible bottom option bar and an enabled tip each add their height to the scrollable
        // length.
        if (mActivity.getOppoOptionMenuBar().getMajorOperationVisibility() == View.VISIBLE) {
            mContentLength += mActivity.getOppoOptionMenuBar().getMajorOptionMenuBarHeight();
        }
        
        if(mEnableBaiduTip) {
            mContentLength += mBaiduTipHeight;
        }
       
        paddings[1] = mSpec.topPadding;
    }
    
    @Override
    protected void computeHintRect() {
        int bottomOptionBarHeight = 0;
        if (mActivity.getOppoOptionMenuBar().getMajorOperationVisibility() == View.VISIBLE) {
            bottomOptionBarHeight = mActivity.getOppoOptionMenuBar()
                   .getMajorOptionMenuBarHeight();
        }
     
        // The tip sits just above the option bar at the end of the content when the content is
        // taller than the view, and otherwise above the bar at the view's bottom. With the tip
        // disabled the rect has zero height.
        int top = mContentLength > mHeight ? mVerticalPadding.get()
                + mContentLength - bottomOptionBarHeight : mHeight
                - bottomOptionBarHeight;
        if(mEnableBaiduTip) {
            top -= mBaiduTipHeight;
        }
        int baiduTipHeight = mEnableBaiduTip?mBaiduTipHeight:0;
        mHintRect.set(0, top, mWidth, top + baiduTipHeight);
    }
    
    /*
     * 初始化不规则布局的数据
     */
    private void initLayoutBox() {
        mLayoutBox = new Rect[mBoxSize];
        for(int i = 0; i < mBoxSize; i++) {
            mLayoutBox[i] = getRect(mBox[i]);
        }
   }
    
   /*
    * 根据mLayoutBox中的数据计算每个slot所在的矩形位置
    */
    @Override
    public Rect getSlotRect(int index, Rect rect) {
        if (mBoxSize > 0) {
            int x = mHorizontalPadding.get();
            int y = mVerticalPadding.get();
            // For example, with 10 boxes, index 23 is box 3 on page 2, shifted down by two page
            // heights plus the current paddings. With no boxes, the passed rect is returned
            // unchanged.
            int position = index / mBoxSize;
            Rect r = mLayoutBox[index - (mBoxSize * position)];
            y = y + mPageHeight * position;
            rect.set(r.left + x, r.top + y, r.right + x, r.bottom + y);
        }
        return rect;
    }
    
    /**
     * 根据point(x,y)来计算所在的slot位置
     * 
     * @param x slot的X坐标
     * @param y slot的Y坐标
     * @return slot位置(index)
     */
    @Override
    public int getSlotIndexByPosition(float x, float y) {
        int newX = Math.round(x);
        int newY = Math.round(y);
        // Touch coordinates are relative to the view, so the scroll offset (never below 0) is
        // added to reach content coordinates before the paddings are removed.
        int scrollY = mScrollPosition;
        if (scrollY < 0) {
            scrollY = 0;
        }
        newX = newX + 0;
        newY = newY + scrollY;

        int indexX = newX - mHorizontalPadding.get();
        int indexY = newY - mVerticalPadding.get();

        if (indexX < 0 || indexY < 0) {
            return -1;
        } else {
            // The point is folded into one page and matched against the boxes. Points in gaps
            // match nothing, and a box past the last real slot on the final page is rejected as
            // -1.
            int position = indexY / mPageHeight;
            indexY = indexY - mPageHeight * position;
            int spaceIndex = -1;
            for (int i = 0; i < mBoxSize; i++) {
                if (mLayoutBox[i].contains(indexX, indexY)) {
                    spaceIndex = i;
                    break;
                }
            }
            if (spaceIndex != -1) {
                spaceIndex = spaceIndex + (mBoxSize * position);
            }

            if ((spaceIndex < 0) || (spaceIndex >= mSlotCount)) {
                spaceIndex = -1;
            }

            return spaceIndex;
        }
    }
    

    /*
     * 通过滚动位置得出可以显示的起始坐标。
     */
    @Override
    protected void updateVisibleSlotRange() {
        int position = mScrollPosition < 0 ? 0 : mScrollPosition;
        position = position - mSlotHeight; // 向上方向预加载一行
        // Near the top, position is negative and the page division truncates to 0. No box contains
        // a negative y, so begin stays at box 0.
        int startPage = position / mPageHeight;
        int endPage = startPage;
        position = position - (mPageHeight * startPage);
        int begin = 0;
        int end = -1;
       
        // 起始点，第一列的top，即（0，position）在每个slot所在的矩形区域中
        for (int i = 0; i < mBoxSize; i++) {
            if (mLayoutBox[i].contains(0, position)) {
                begin = i;
                break;
            }
        }
        
        // 终点：最后一列的bottom, (mEndX, position)在每个slot所在的矩形区域中
        position = (position + mHeight) + (3 * mSlotHeight); // 向下方向预加载3行
        int tempEndX = mEndX; // 终点X坐标点，刚好在最后一列
        // The end point is tested at the last column's centre, first within the start page and
        // from begin onward.
        for (int i = begin; i < mBoxSize; i++) {
            if (mLayoutBox[i].contains(tempEndX, position)) {
                end = i;
                break;
            }
        }

        // When the end is not on the start page, the point is folded into a later page by whole
        // page heights. If it still lands in a gap, that page's last box is used.
        if (end == -1) {
            int jumpPage = position / mPageHeight;
            endPage = endPage + jumpPage;
            position = position - (mPageHeight * jumpPage);
            for (int i = 0; i < mBoxSize; i++) {
                if (mLayoutBox[i].contains(tempEndX, position)) {
                    end = i;
                    break;
                }
            }

            if (end == -1) {
                end = mBoxSize - 1;
            }
        }

        // Page-local box numbers become slot indices, and end is clamped to the slot count.
        begin = begin + (mBoxSize * startPage);
        end = end + (mBoxSize * endPage);
        begin = Math.max(0, begin);
        end = Math.min(mSlotCount, end);
        setVisibleRange(begin, end);
    }
    
    private Rect getRect(int[] params) {
        // params hold column, row, width and height in cells, in that order.
        return getRect(params[0], params[1], params[2], params[3]);
    }
    /*
     * 通过坐标和格宽来计算出一个组成该slot的矩形
     */
    private Rect getRect(int sx, int sy, int wx, int hy) {
        // Each cell steps slot size plus gap, and a box spanning several cells includes the gaps
        // between them. For example, slot 260, gap 8 and box (1,0,2,2) give left 268, right
        // 268+520+8 = 796 and bottom 528.
        int left = sx * (mSlotWidth + mSlotGap);
        int top = sy * (mSlotHeight + mSlotGap);
        int right = left + (mSlotWidth)*wx +(wx > 1? mSlotGap*(wx-1):0);
        int bottom = top + (mSlotHeight)*hy+(hy > 1? mSlotGap*(hy-1):0);
        return new Rect(left, top, right, bottom);
    }

}
