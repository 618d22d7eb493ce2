/*
 * Shows a tag's photos as a vertically scrolling list of day sections, with a tag picker header
 * and a tag name strip above the first day that scroll with the content or pin to the top. Touch
 * events drive a touch-mode state machine (down, tap, scroll, overscroll, fling, overfling,
 * expand). Its scrolling ends in trackMotionScroll and scrollBy, which shift children and call
 * fillUp and fillDown to keep day views loaded from one view height above the top to two view
 * heights below it. The loader's size callbacks patch the loaded children for a single insertion
 * or deletion and otherwise request a full relayout through the handler. Fling and expand steps
 * are queued on a RunQueue that reaches the handler only when render runs, so each step follows a
 * drawn frame. setSelectionManager must come before setData, and setData, setListener and
 * setScrollBar before layout or data callbacks, which use those objects without null checks.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.OppoViewConfiguration;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OppoOverScroller;
import android.widget.OverScroller;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.anim.TagTimerShaftEnterAnimation;
import com.oppo.gallery3d.app.AlbumSetDataLoader;
import com.oppo.gallery3d.app.GalleryActivity;
import android.util.Log;
import com.oppo.gallery3d.app.TagDataLoader;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.data.TagDayTimerShaft;
import com.oppo.gallery3d.data.TagDaysTimerShaft;
import com.oppo.gallery3d.util.Debugger;

import java.util.ArrayList;

/**
 * Implements the picker's index listener so tag changes made in the header reach this view and are
 * forwarded. Implements DaySlotView.Parent so day views can report height changes back through
 * onChildHeightChange.
 */
public class TagMonthSlotView extends GLView implements TagScrollView.TagIndexChangeListener,
        DaySlotView.Parent {
    private static final String TAG = "TagMonthSlotView";

    private static final boolean DBG = false;
    private static final boolean DBG_MOVE = false;
    private static final boolean DBG_SIZECHANGE = false;
    private static final boolean DBG_LAYOUT = false;
    private static final boolean DBG_EXPAND = false;
    private static final boolean DBG_FASTSCROLL = false;
    private static final boolean DBG_RENDER = false;
    private static final boolean DBG_DUMP = false;

    /**
     * Touch modes shared by onTouch and FlingRunnable. REST is idle and DOWN waits for the tap
     * timeout. TAP waits for a long press. DONE_WAITING is set when a tap could not lay out or a
     * long press was not handled. OVERSCROLL and OVERFLING move mScrollY instead of the children.
     * EXPAND is the scroller-driven scroll started by an expanding day.
     */
    public static final int TOUCH_MODE_REST = -1;
    public static final int TOUCH_MODE_DOWN = 0;
    public static final int TOUCH_MODE_TAP = 1;
    public static final int TOUCH_MODE_DONE_WAITING = 2;
    public static final int TOUCH_MODE_SCROLL = 3;
    public static final int TOUCH_MODE_FLING = 4;
    public static final int TOUCH_MODE_OVERSCROLL = 5;
    public static final int TOUCH_MODE_OVERFLING = 6;
    public static final int TOUCH_MODE_EXPAND = 7;
    private static final int INVALID_POINTER = -1;

    private static final int FLAG_LAYOUT_ON_SIZE_CHANGE = 0x1;

    /**
     * Layout modes read by layoutChildren and layoutChildrenDel. NORMAL fills down from the first
     * child's top, SPECIFIC rebuilds around an expanding or collapsing day, and FROM_FIRST_VISIBLE
     * restacks around mVisibleStart after a single insertion or deletion. The other two values
     * match no case in either switch.
     */
    public static final int LAYOUT_NORMAL = 0;
    public static final int LAYOUT_FORCE_TOP = 1;
    public static final int LAYOUT_SPECIFIC = 2;
    public static final int LAYOUT_FROM_ZERO = 3;
    public static final int LAYOUT_FROM_FIRST_VISIBLE = 4;

    private static final int INVALID_POSITION = -1;

    /**
     * Handler messages. Layout passes are posted as MSG_LAYOUT_CHILDREN or MSG_LAYOUT_CHILDREN_DEl
     * so they run later on the handler bound to the GL root, not inside the caller.
     */
    private static final int MSG_LAYOUT_CHILDREN = 1;
    private static final int MSG_SHOW_SCROLLBAR = 2;
    private static final int MSG_HIDE_SCROLLBAR = 3;
    private static final int MSG_LAYOUT_CHILDREN_DEl = 4;
    private static final int MSG_RELOAD_DATA = 5;

    /**
     * The fast scroll bar is enabled only when the tag has at least this many days, as set in
     * onSizeChanged.
     */
    private static final int SHOW_SCROLLBAR_MINIMUN_ITEM = 30;
    /**
     * Thresholds for the floating picker in offsetChildrenTopAndBottom. After 1000 pixels of
     * accumulated downward content motion the picker pins to the top. Dropping back to 700 while
     * floating, or reaching -300 at any time, resets the counter.
     */
    private static final int DISTANCE_FOR_SHOW_HEADER = 1000;
    private static final int DISTANCE_FOR_HIDE_HEADER = 300;
    private static final int TAG_ADD_BTN_OFFSET = 40;
    /**
     * Duration in milliseconds of the scroll that brings an expanding day up under the tag strip.
     */
    public static final int EXPAND_DURATION = 800;
    /**
     * Delay in milliseconds before the scroll bar hides after touch, fling or scroll bar
     * interaction ends.
     */
    private static final int HIDE_SCROLLBAR_DELAY = 3000;
    private static final int DEFAULT_TAG_COUNT = 5;

    private final GalleryActivity mActivity;
    private StateListener mStateListener;
    /**
     * Loader for the current month's days. Its size callbacks go to MyDataListener, and it is
     * paused and resumed together with this view.
     */
    private AlbumSetDataLoader mMonthDataAdapter;
    protected TagTimerShaftSelectionManager mSelectionManager;
    /**
     * Day view that received the filter from setSlotFilter, kept so that a later null filter can
     * be cleared on it.
     */
    private TagDaySlotView mSlotFilterTarget;
    /**
     * Holds the loaded day views in list order. Child index i shows day position mFirstPosition +
     * i, which every index conversion in this class relies on.
     */
    private TagDaySlotViewManager mDaySlotViewManager;
    private TagTimerShaftEnterAnimation mEnterAnimation;
    private Listener mListener;
    private TagDaysTimerShaft mMonth;
    private VelocityTracker mVelocityTracker;
    private Runnable mPendingCheckForTap;
    private CheckForLongPress mPendingCheckForLongPress;
    private PerformClick mPerformClick;
    private FlingRunnable mFlingRunnable;
    private Runnable mTouchModeReset;
    /**
     * True between resume and pause. It decides whether setData starts the new loader and whether
     * makeAndAddView resumes new day views.
     */
    private boolean mIsActive;
    private boolean mNonVisibleActive;
    /**
     * Day position of the last clicked or long-pressed day. getSlotRect, getClickItem and
     * setSlotFilter resolve it against mFirstPosition, so it stays valid while scrolling as long
     * as that day remains loaded.
     */
    private int mClickPosition = -1;
    /**
     * Day position of child 0. scrollBy, fillUp, layoutRelyView and onSizeChanged change it
     * whenever children are trimmed or added at the front.
     */
    protected int mFirstPosition = 0;
    private int mFirstTop = 0;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private int mWidth;
    private int mHeight;
    /**
     * Day count, updated in resume and onSizeChanged. layoutChildren and layoutChildrenDel do
     * nothing while it is below 1.
     */
    private int mItemCount = 0;
    public int mOrientation;
    /**
     * Child indexes, not day positions, of the first visible day (under the tag strip or at the
     * top edge) and the last visible day, recomputed by updateVisibility. An end of -1 means no
     * pass has run yet.
     */
    private int mVisibleStart = 0;
    private int mVisibleEnd = -1;
    /**
     * Reused for divider bounds in render so no rectangle is allocated per frame.
     */
    private final Rect mTempRect = new Rect();
    private int mLayoutMode = LAYOUT_NORMAL;
    private boolean mDataChanged = false;
    private int mHeaderY = 0;
    private int mTagHeadY = 0;
    private int mTouchMode = TOUCH_MODE_REST;
    private int mTagStringViewh = 0;

    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mTouchSlop;
    private int mOverscrollDistance;
    private int mActivePointerId = INVALID_POINTER;
    private int mScrollY;
    /**
     * Touch slop removed from the finger delta when scrolling starts, so the content does not jump
     * by the slop distance.
     */
    private int mMotionCorrection;
    /**
     * Y of the previous move. Integer.MIN_VALUE after ACTION_DOWN means no move yet, and
     * scrollIfNeeded then uses the whole corrected delta.
     */
    private int mLastY;
    private int mDirection = 0;
    /**
     * True while a day expands or collapses. Touches then only track Y, and PerformClick drops
     * clicks.
     */
    private boolean mIsExpanding = false;
    /**
     * True while the expand scroll runs. endExpanding returns early until endFling clears it.
     */
    private boolean mIsFling = false;
    /**
     * Accumulated content motion that decides when the picker floats at the top; see
     * offsetChildrenTopAndBottom.
     */
    private int mDistance4ShowHeader;
    /**
     * Set when a collapsing day straddles the top edge, so fillSpecific also restacks the days
     * above it.
     */
    private boolean mSpecialAnimate = false;
    /**
     * Set by endExpanding when content ends above the bottom edge. The next scroll move then
     * shifts content down to fill the gap instead of scrolling.
     */
    private boolean mShouldAdjust = false;

    private float mTapDownX;
    private float mTapDownY;
    /**
     * True when the current gesture began on the tag name strip. Clicks and long presses then go
     * to the strip instead of a day.
     */
    private boolean mClickTagstring = false;

    private TagDaySlotView mExpandView;
    private TagDaySlotView mUnExpandView;
    private int mBottomPadding = 0;
    /**
     * Remainder of the scroll bar division, carried between calls so that many small moves still
     * add up to bar motion.
     */
    private int mOffset = 0;

    private boolean mShowScrollBar = false;
    private TouchScrollView mTouchScrollView;

    private int mMotionX;
    private int mMotionY;
    private int mMotionPosition;
    private int mTapDownPosition;
    /**
     * Set once the day count goes from zero to some. The next render starts the enter animation
     * and clears it.
     */
    private boolean mFirst = false;
    /**
     * While true, onTouch refuses all events and fillDown skips updateVisibility and invalidate.
     */
    private boolean mPreAnimating = false;
    /**
     * Width and height used to lay out the add button centered horizontally below the strip.
     */
    private int mTagAddButtonMiddlew = 996;
    private int mTagAddButtonMiddleh = 560;
    private int mTagAddButtonwh = 240;
    private TagAddButtonMiddle mTagAddButtonMiddle;
    /**
     * True while the tag picker is pinned at the top instead of riding directly above the tag
     * strip.
     */
    private boolean mHeaderViewFloating = false;
    private Handler mHandler;
    private final DayTitleLabelMaker mDayTitleLabelMaker;
    /**
     * Created lazily by getRunQueue. It holds animation steps until the next render hands them to
     * the handler.
     */
    private RunQueue rq;
    private Context mContext;
    private NinePatchTexture mListDivider;
    /**
     * Gap left between stacked day views by the fill and layout methods. render draws the divider
     * texture in it.
     */
    private int mDividerHeight;
    /**
     * Height of a day's title strip, taken from the spec's slot top margin.
     */
    private int mHeaderHeight;
    private TagStringView mTagStringView;
    private TagScrollView mHeaderView;
    private TagDataManager mTagDataManager;
    /**
     * Outer listener that receives tag index, long tap and create-tag events from the picker. It
     * must be set before the picker reports any.
     */
    private TagScrollView.TagIndexChangeListener mTagIndexChangeListener;
    private DaySlotView.Spec mSpec;
    private TagScrollView.Spec mTagSpec;
    private MonthSlotView.onScrollBarActionListener monScrollBarActionListener;
    private TimerShaftCommonTexture mCommonTexture;

    /**
     * Builds the divider texture, reads touch slop, overscroll distance and fling limits, and
     * creates the handler, the day state listener and the scroll bar listener. It then adds the
     * picker, the tag strip and the add button as components.
     */
    public TagMonthSlotView(GalleryActivity activity, GLView parent, DaySlotView.Spec spec, TagScrollView.Spec tagSpec) {
        mActivity = activity;
        mSpec = spec;
        mContext = activity.getAndroidContext();
        mTagSpec = tagSpec;
        mDayTitleLabelMaker = new DayTitleLabelMaker(mActivity, mSpec);
        mHeaderHeight = mSpec.slotTopMargin;
        mListDivider = new NinePatchTexture(mContext, R.drawable.day_division);
        mDividerHeight = mListDivider.getHeight();
        mTagStringViewh = activity.getResources().getDimensionPixelSize(R.dimen.tag_string_height);
        mOrientation = mActivity.getResources().getConfiguration().orientation;

        final OppoViewConfiguration configuration = OppoViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        mOverscrollDistance = configuration.getScaledOverscrollDistance();
        
        // Fling velocities are in pixels per second, matching computeCurrentVelocity(1000, ...) in
        // onTouch.
        mMinimumVelocity = OppoViewConfiguration.getMinimumFlingVelocity();
        mMaximumVelocity = VelocityHelper.getMaximumFlingVelocity(mContext);
        
        // Handler bound to the GL root. Its messages run layout, scroll bar and reload work, and
        // render also hands it the queued animation runnables.
        mHandler = new SynchronizedHandler(activity.getGLRoot()) {
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_LAYOUT_CHILDREN: {
                        // arg1 is 1 only when sent from onSizeChanged. With no days left, the
                        // empty state with the add button is laid out before the children pass.
                        if (message.arg1 == 1) {
                            if (mItemCount < 1) {
                                layoutWhenNoData();
                            }
                        }
                        layoutChildren();
                        break;
                    }
                    case MSG_LAYOUT_CHILDREN_DEl: {
                        layoutChildrenDel();
                        break;
                    }
                    case MSG_SHOW_SCROLLBAR:
                        // A pending hide is dropped so the bar stays up while scrolling continues.
                        mHandler.removeMessages(MSG_HIDE_SCROLLBAR);
                        showScrollBar();
                        break;
                    case MSG_HIDE_SCROLLBAR:
                        hideScrollBar();
                        break;
                    case MSG_RELOAD_DATA:
                        mHeaderView.updateLoad();
                        break;
                    default:
                        break;
                }
            }
        };
        // Reacts to a day view changing state. State 2 starts expanding that day, and any other
        // state collapses it.
        mStateListener = new StateListener() {
            @Override
            public void OnStateChange(TagDaySlotView dayView, int state) {
                // state 2: the day view has been expanded
                if (state == 2) {
                    doExpanding(dayView);
                } else {
                    // Cleared first so doUnExpanding sees no other expanding day and may choose
                    // the special collapse.
                    mExpandView = null;
                    doUnExpanding(dayView);
                }
            }
        };
        // Scroll bar drags jump the list to the dragged day. The bar stays visible while touched
        // and hides after the delay once the finger lifts.
        monScrollBarActionListener = new MonthSlotView.onScrollBarActionListener() {
            @Override
            public void onTouchStart() {
                mHandler.removeMessages(MSG_HIDE_SCROLLBAR);
            }

            @Override
            public void onPositionChange(int position) {
                // The bar position is set before the jump so it matches the day chosen by the
                // drag.
                setTouchScrollPosition(position);
                scrollToPosition(position);
            }

            @Override
            public void onTouchFinish() {
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_SCROLLBAR, HIDE_SCROLLBAR_DELAY);
            }
        };

        mCommonTexture = new TimerShaftCommonTexture(mActivity);
        initHeaderView(tagSpec);
        
        initTagView();
    }

    /**
     * Creates the tag name strip and the centered add button. Releasing a touch on the strip
     * reloads tag data in the picker at once, and again 200 ms later through MSG_RELOAD_DATA.
     */
    public void initTagView() {
        mTagStringView = new TagStringView(mActivity, "");
        addComponent(mTagStringView);
        mTagAddButtonMiddle = new TagAddButtonMiddle(mContext);
        addComponent(mTagAddButtonMiddle);
        
        mTagStringView.setListener(new TagStringView.Listener() {
            @Override
            public void onUp(boolean followedByLongPress) {
                mHeaderView.reloadTagData();
                // The delayed message makes the handler call updateLoad on the picker; the
                // message's object is not read there.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RELOAD_DATA, this), 200);
            }
        });
    }

    public void setTagDataManager(TagDataManager tdm) {
        mTagDataManager = tdm;
    }

    /**
     * Shows the tag name on the strip and binds the strip to the tag flag and to whatever manager
     * setTagDataManager stored.
     */
    public void initTagStringView(long tagFlag, String tagName) {
        mTagStringView.updateTagString(tagName);
        mTagStringView.setTagFlag(tagFlag);
        mTagStringView.setDataManager(mTagDataManager);
    }
    
    public void updateTagScrollView() {
        mHeaderView.reloadTagData();
    }

    /**
     * Creates the tag picker with zero tags and a loader whose loading callbacks go straight to
     * the picker. This view listens for the picker's index changes and forwards them.
     */
    public void initHeaderView(TagScrollView.Spec spec) {
        mHeaderView = new TagScrollView(mActivity, spec);
        mHeaderView.setTagCount(0);
        TagDataLoader tagDataLoader = new TagDataLoader(mActivity);
        tagDataLoader.setLoadingListener(mHeaderView);
        mHeaderView.setTagDataLoader(tagDataLoader);
        mHeaderView.setTagIndexChangeListener(this);
        
        addComponent(mHeaderView);
    }
    
    /**
     * Delete mode is switched on the picker and the strip together so both show the same mode.
     */
    public void tagEnterDeleteMode() {
        mHeaderView.enterDeleteMode();
        mTagStringView.enterDeleteMode();
    }
    
    public void tagLeaveDeleteMode() {
        mHeaderView.leaveDeleteMode();
        mTagStringView.leaveDeleteMode();
    }

    /**
     * Lays out the picker at the top and the strip under it only when the width changed, so later
     * calls keep their scrolled positions. With no media items in the month, the add button shows
     * 45 pixels below the strip; the listener is told whether photos exist on every call.
     */
    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);
        if (mHeaderView.mBounds.width() != getWidth()) {
            int headViewHeight = mTagSpec.height;
            mHeaderView.layout(0, 0, getWidth(), headViewHeight);
            mTagStringView.layout(0, headViewHeight, getWidth(), headViewHeight + mTagStringViewh);
        }
        // Empty month: picker and strip are pinned to the top, and the add button is centered
        // horizontally under them.
        if (mMonth.getMediaItemCount() <= 0) {
            Rect rect = mHeaderView.bounds();
            mHeaderView.layout(rect.left, 0, rect.right, rect.height());

            rect = mTagStringView.mBounds;
            mTagStringView.layout(rect.left, mHeaderView.bounds().bottom, rect.right,
                    mHeaderView.bounds().bottom + rect.height());

            mTagAddButtonMiddle.layout((int) getWidth() / 2 - (mTagAddButtonMiddlew / 2),
                    (int) mTagStringView.getHeight() + (int) (mHeaderView.getHeight()) + 45,
                    (int) getWidth() / 2 + mTagAddButtonMiddlew / 2,
                    (int) mTagStringView.getHeight() + (int) (mHeaderView.getHeight()) + 45
                            + mTagAddButtonMiddleh);

            mTagAddButtonMiddle.setVisibility(VISIBLE);
            mListener.onHasPhoto(false);

        } else {
            mTagAddButtonMiddle.setVisibility(INVISIBLE);

            mListener.onHasPhoto(true);
        }
    }

    /**
     * Replaces the month only when it differs by equals. It clears expand state, overscroll and
     * children, detaches the old loader, and builds a new loader and day view manager bound to the
     * new month.
     */
    public void setData(TagDaysTimerShaft month) {
        if (!month.equals(mMonth)) {
            mExpandView = null;
            mScrollY = 0;
            removeAllChildren();
            mMonth = month;
            if (mMonthDataAdapter != null) {
                mMonthDataAdapter.pause();
                mMonthDataAdapter.setLoadingListener(null);
            }
            mMonthDataAdapter = new AlbumSetDataLoader(mActivity, mMonth, 96);
            mMonthDataAdapter.setModelListener(new MyDataListener());
            mDaySlotViewManager = new TagDaySlotViewManager(this, mMonth);
            // Uses the selection manager directly, so setSelectionManager must have been called
            // before.
            mSelectionManager.setMonth(month);
            // The new loader starts only if the view is already active; otherwise resume starts
            // it.
            if (mIsActive) {
                mMonthDataAdapter.resume();
            }
            requestLayout();
        }
    }

    public void setCreateTagIndex(int index) {
        mHeaderView.setCreateTagIndex(index);
    }

    /**
     * Returns scroll and layout bookkeeping to the start without touching loaded children or the
     * loader. mItemCount 0 makes the next resume treat any days as newly arrived.
     */
    public void reset() {
        mIsExpanding = false;
        mExpandView = null;
        mUnExpandView = null;
        mFirstPosition = 0;
        mFirstTop = 0;
        mItemCount = 0;
        mVisibleStart = 0;
        mVisibleEnd = -1;
        mLayoutMode = LAYOUT_NORMAL;
        mDataChanged = false;
        mHeaderY = 0;
        mTagHeadY = 0;
    }

    /**
     * Acts only on a change, and touches children only while active. Days above and below the
     * visible range are resumed or paused as a whole, while visible days just receive the flag.
     */
    public void setNonVisibleActive(boolean active) {
        if (mNonVisibleActive != active) {
            mNonVisibleActive = active;
            if (!mIsActive) return;
            TagDaySlotView dayView;
            int i;
            for (i = 0; i < mVisibleStart; i++) {
                dayView = mDaySlotViewManager.getChildAt(i);
                if (dayView != null) {
                    if (mNonVisibleActive) {
                        dayView.resume(true);
                    } else {
                        dayView.pause(true);
                    }
                }
            }
            for (i = mVisibleStart; i <= mVisibleEnd; i++) {
                dayView = mDaySlotViewManager.getChildAt(i);
                if (dayView != null) {
                    dayView.setNonVisibleActive(mNonVisibleActive);
                }
            }
            for (i = mVisibleEnd + 1; i < mDaySlotViewManager.getChildCount(); i++) {
                dayView = mDaySlotViewManager.getChildAt(i);
                if (dayView != null) {
                    if (mNonVisibleActive) {
                        dayView.resume(true);
                    } else {
                        dayView.pause(true);
                    }
                }
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setSelectionManager(TagTimerShaftSelectionManager selectionManager) {
        mSelectionManager = selectionManager;
    }

    /**
     * Stops the loader and lets the manager pause the days in and outside the visible range
     * according to the non-visible flag. It cancels any pending hide, hides the scroll bar at once
     * and pauses the picker.
     */
    public void pause() {
        mIsActive = false;
        if (mMonthDataAdapter != null) mMonthDataAdapter.pause();
        mDaySlotViewManager.pause(mVisibleStart, mVisibleEnd, mNonVisibleActive);
        mHandler.removeMessages(MSG_HIDE_SCROLLBAR);
        hideScrollBar();
        mHeaderView.pause();
    }

    /**
     * Restarts the loader and re-reads the day count. A change from zero to some days sets mFirst,
     * so the next render plays the enter animation.
     */
    public void resume() {
        mIsActive = true;
        if (mMonthDataAdapter != null) mMonthDataAdapter.resume();
        int oldItemCount = mItemCount;
        mItemCount = mMonth.getSubMediaSetCount();
        if (!mFirst && oldItemCount == 0 && mItemCount > 0) {
            mFirst = true;
        }
        mDaySlotViewManager.resume();
        mHeaderView.resume();
    }

    /**
     * Removes pending click, tap, long press, touch-reset and fling runnables from the handler. It
     * then releases the day views, shared textures, label maker, picker, add button and strip. The
     * loader is detached but not paused.
     */
    public void destroy() {
        if (mMonthDataAdapter != null) {
            mMonthDataAdapter.setLoadingListener(null);
        }
        if (mPerformClick != null) {
            mHandler.removeCallbacks(mPerformClick);
        }
        if (mPendingCheckForTap != null) {
            mHandler.removeCallbacks(mPendingCheckForTap);
        }
        if (mPendingCheckForLongPress != null) {
            mHandler.removeCallbacks(mPendingCheckForLongPress);
        }
        if (mTouchModeReset != null) {
            mHandler.removeCallbacks(mTouchModeReset);
            mTouchModeReset = null;
        }
        if (mFlingRunnable != null) {
            mHandler.removeCallbacks(mFlingRunnable);
            mFlingRunnable = null;
        }
        mDaySlotViewManager.destroy();
        mCommonTexture.destroy();
        mDayTitleLabelMaker.recycleAll();
        mHeaderView.destroy();
        mTagAddButtonMiddle.destroy();
        mTagStringView.destory();
    }

    /**
     * Top limit in parent coordinates: this view's top plus the strip height, which is just below
     * a strip pinned at the top.
     */
    public int getFallbackTopLimit() {
        return mTagStringView.mBounds.height() + mBounds.top;
    }

    /**
     * Feeds every event to the velocity tracker and routes it by action. DOWN picks the strip or a
     * day and arms tap detection, and MOVE scrolls once past the slop. UP clicks, flings or
     * springs back. Pointer changes move tracking to the remaining finger.
     */
    protected boolean onTouch(MotionEvent ev) {
        // Events are refused while mPreAnimating is set; the false return tells the caller they
        // were not consumed.
        if (mPreAnimating) return false;

        final int action = ev.getAction();

        // The tracker lives from the first event until UP or CANCEL recycles it.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // While a day expands or collapses, DOWN is ignored so the expand scroll is not
                // interrupted.
                if (!mIsExpanding) {
                    switch (mTouchMode) {
                        // Touching during a springback stops it. Scrolling resumes if mScrollY is
                        // back at 0; otherwise the gesture keeps overscrolling.
                        case TOUCH_MODE_OVERFLING: {
                            mFlingRunnable.endFling();
                            if (mScrollY == 0) {
                                mTouchMode = TOUCH_MODE_SCROLL;
                                mDirection = 0;
                            } else {
                                mTouchMode = TOUCH_MODE_OVERSCROLL;
                            }
                            mMotionX = (int) ev.getX();
                            mMotionY = mLastY = (int) ev.getY();
                            mMotionCorrection = 0;
                            mActivePointerId = ev.getPointerId(0);
                            break;
                        }
                    }
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    mActivePointerId = ev.getPointerId(0);

                    // Row lookup happens before the strip check and returns the day whose top is
                    // the nearest one at or above y.
                    int motionPosition = findMotionRow(y);
                    // With the picker scrolled off, the strip is drawn pinned at the top (see
                    // renderStringView), so its band is 0 to its height. Otherwise the band starts
                    // at the picker's bottom.
                    if (mHeaderView.bounds().bottom < 0) {
                        if ((y > 0) && (y < mTagStringView.bounds().height())) {
                            mTouchMode = TOUCH_MODE_DOWN;
                            mClickTagstring = true;
                            mTagStringView.onSingleTapDown(x, y);
                        } else {
                            mClickTagstring = false;
                        }
                    } else {
                        if ((y > mHeaderView.bounds().bottom) && (y < mTagStringView.bounds().bottom)) {
                            mTouchMode = TOUCH_MODE_DOWN;
                            mTagStringView.onSingleTapDown(x, y);
                            mClickTagstring = true;
                        } else {
                            mClickTagstring = false;
                        }
                    }

                    // A touch during a fling, outside any day or while overscrolled does not start
                    // tap detection. During a fling it switches to SCROLL and starts flywheel
                    // checks, so a quick swipe in the same direction keeps the scroller running.
                    if ((mTouchMode == TOUCH_MODE_FLING || motionPosition < 0 || mScrollY != 0)
                            && (!mClickTagstring)) {
                        if (mTouchMode == TOUCH_MODE_FLING) {
                            mTouchMode = TOUCH_MODE_SCROLL;
                            mMotionCorrection = 0;
                            mFlingRunnable.flywheelTouch();
                        }
                    } else {
                        // Tap candidate. CheckForTap fires after the tap timeout and, if the
                        // finger is still in DOWN, turns it into TAP and arms the long press.
                        mTouchMode = TOUCH_MODE_DOWN;
                        if (mPendingCheckForTap == null) {
                            mPendingCheckForTap = new CheckForTap();
                        }
                        mTapDownPosition = motionPosition;
                        mTapDownX = x;
                        mTapDownY = y;
                        if (!mIsExpanding) {
                            mHandler.postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());
                        }
                    }
                    mMotionX = x;
                    mMotionY = y;
                    mMotionPosition = motionPosition;
                    // MIN_VALUE marks that no move has been seen, so the first scroll step uses
                    // the full corrected delta.
                    mLastY = Integer.MIN_VALUE;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // If the active pointer is missing from this event, tracking falls back to the
                // first pointer.
                int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1) {
                    pointerIndex = 0;
                    mActivePointerId = ev.getPointerId(pointerIndex);
                }
                final int y = (int) ev.getY(pointerIndex);
                if (mDataChanged) {
                    layoutChildren();
                }

                // During expand or collapse only the reference Y is updated, so any later scroll
                // starts from here.
                if (mIsExpanding) {
                    mMotionY = y;
                } else {
                    switch (mTouchMode) {
                        // Modes that have not scrolled yet need the slop check; modes already
                        // scrolling move directly.
                        case TOUCH_MODE_DOWN:
                        case TOUCH_MODE_TAP:
                        case TOUCH_MODE_DONE_WAITING:
                            startScrollIfNeeded(y);
                            break;
                        case TOUCH_MODE_SCROLL:
                        case TOUCH_MODE_OVERSCROLL:
                            scrollIfNeeded(y);
                            break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (!mIsExpanding) {
                    // A press released while pulled past the top (negative mScrollY) springs back
                    // instead of clicking.
                    if (mTouchMode == TOUCH_MODE_DOWN && mScrollY < 0) {
                        springbackWhenTouchUp();
                    } else {
                        switch (mTouchMode) {
                            case TOUCH_MODE_DOWN:
                            case TOUCH_MODE_TAP:
                            case TOUCH_MODE_DONE_WAITING: {
                                final int motionPosition = mMotionPosition;
                                // The child index is position minus mFirstPosition. A null child
                                // means the touched day is no longer loaded, and only a strip
                                // gesture can then click.
                                final TagDaySlotView child = mDaySlotViewManager.getChildAt(motionPosition
                                        - mFirstPosition);
                                final float x = ev.getX();
                                final float y = ev.getY();
                                if (child != null || mClickTagstring) {
                                    if (mPerformClick == null) {
                                        mPerformClick = new PerformClick();
                                    }

                                    final PerformClick performClick = mPerformClick;
                                    performClick.mClickMotionPosition = motionPosition;
                                    performClick.mTapX = x;
                                    performClick.mTapY = y;

                                    // Release before the tap or long press fired. The pending
                                    // check is cancelled, a layout pass runs in TAP mode, and the
                                    // click runs after the pressed-state duration through
                                    // mTouchModeReset.
                                    if (mTouchMode == TOUCH_MODE_DOWN || mTouchMode == TOUCH_MODE_TAP) {
                                        final Handler handler = mHandler;
                                        if (handler != null) {
                                            handler.removeCallbacks(mTouchMode == TOUCH_MODE_DOWN ? mPendingCheckForTap
                                                    : mPendingCheckForLongPress);
                                        }
                                        mLayoutMode = LAYOUT_NORMAL;
                                        if (!mDataChanged) {
                                            mTouchMode = TOUCH_MODE_TAP;
                                            layoutChildren();

                                            // An earlier reset is removed so only one delayed
                                            // click is pending.
                                            if (mTouchModeReset != null) {
                                                handler.removeCallbacks(mTouchModeReset);
                                            }
                                            mTouchModeReset = new Runnable() {
                                                public void run() {
                                                    mTouchMode = TOUCH_MODE_REST;
                                                    if (!mDataChanged) {
                                                        performClick.run();
                                                    }
                                                }
                                            };
                                            handler.postDelayed(mTouchModeReset,
                                                    ViewConfiguration.getPressedStateDuration());
                                        } else {
                                            mTouchMode = TOUCH_MODE_REST;
                                        }
                                        return true;
                                    } else if (!mDataChanged) {
                                        performClick.run();
                                    }
                                }
                                mTouchMode = TOUCH_MODE_REST;
                                break;
                            }
                            case TOUCH_MODE_SCROLL: {
                                // At UP after scrolling, a fling starts when the vertical speed
                                // exceeds the minimum and the content is not sitting exactly at an
                                // overscroll edge. Otherwise the gesture rests and the bar hides
                                // after the delay.
                                final int childCount = mDaySlotViewManager.getChildCount();
                                if (childCount > 0) {
                                    final int firstChildTop = mDaySlotViewManager.getChildAt(0).getTop();
                                    final int lastChildBottom = mDaySlotViewManager.getChildAt(childCount - 1)
                                            .getBottom();
                                    final int contentBottom = getHeight();
                                    if (mFirstPosition == 0 && firstChildTop >= 0
                                            && mFirstPosition + childCount < mItemCount
                                            && lastChildBottom <= getHeight() - contentBottom) {
                                        mTouchMode = TOUCH_MODE_REST;
                                    } else {
                                        final VelocityTracker velocityTracker = mVelocityTracker;
                                        // Velocity is in pixels per second and capped at
                                        // mMaximumVelocity.
                                        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

                                        final int initialVelocity = (int) velocityTracker
                                                .getYVelocity(mActivePointerId);
                                        if (Math.abs(initialVelocity) > mMinimumVelocity
                                                && (mFirstPosition != 0 || firstChildTop != 0 - mOverscrollDistance)
                                                && (mFirstPosition + childCount != mItemCount || lastChildBottom != mOverscrollDistance
                                                        + contentBottom)) {
                                            if (mFlingRunnable == null) {
                                                mFlingRunnable = new FlingRunnable(mContext);
                                            }
                                            // A downward finger fling gives a negative start
                                            // velocity here, so the scroller's Y falls from
                                            // Integer.MAX_VALUE. mLastFlingY - y then comes out
                                            // positive and moves the content down with the finger.
                                            mFlingRunnable.start(-initialVelocity);
                                        } else {
                                            mTouchMode = TOUCH_MODE_REST;
                                            // With no fling runnable yet the hide is scheduled
                                            // here; otherwise endFling schedules it.
                                            if (mFlingRunnable != null) {
                                                mFlingRunnable.endFling();
                                            } else {
                                                mHandler.sendEmptyMessageDelayed(MSG_HIDE_SCROLLBAR,
                                                        HIDE_SCROLLBAR_DELAY);
                                            }
                                        }
                                    }
                                } else {
                                    mTouchMode = TOUCH_MODE_REST;
                                }
                                break;
                            }
                            case TOUCH_MODE_OVERSCROLL:
                                springbackWhenTouchUp();
                                break;
                        }
                    }

                    // The strip receives this release even when the gesture scrolled or clicked a
                    // day. Only the delayed-click path above returns before reaching it.
                    mTagStringView.onSingleTapUp((int) ev.getX(), (int) ev.getY());

                    invalidate();

                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.removeCallbacks(mPendingCheckForLongPress);
                    }
                    recycleVelocityTracker();
                    mActivePointerId = INVALID_POINTER;
                }
                break;
            }
            // Cancel leaves an overscroll to spring back and leaves a running springback alone.
            // Any other mode rests, drops a pending long press and hides the bar later.
            case MotionEvent.ACTION_CANCEL: {
                switch (mTouchMode) {
                    case TOUCH_MODE_OVERSCROLL:
                        if (mFlingRunnable == null) {
                            mFlingRunnable = new FlingRunnable(mContext);
                        }
                        mFlingRunnable.startSpringback();
                        break;
                    case TOUCH_MODE_OVERFLING:
                        break;
                    default: {
                        mTouchMode = TOUCH_MODE_REST;
                        Handler handler = mHandler;
                        if (handler != null) {
                            handler.removeCallbacks(mPendingCheckForLongPress);
                            handler.sendEmptyMessageDelayed(MSG_HIDE_SCROLLBAR, HIDE_SCROLLBAR_DELAY);
                        }
                        recycleVelocityTracker();
                        break;
                    }
                }
                mActivePointerId = INVALID_POINTER;
                break;
            }
            // A new finger becomes the active pointer, and the motion reference restarts at its
            // position with no slop correction.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                final int id = ev.getPointerId(index);

                final int x = (int) ev.getX(index);
                final int y = (int) ev.getY(index);

                mMotionCorrection = 0;
                mActivePointerId = id;
                mMotionX = x;
                mMotionY = y;
                int motionPosition = findMotionRow(y);
                if (motionPosition >= 0) {
                    mMotionPosition = motionPosition;
                }
                mLastY = y;
                break;
            }
            // After onSecondaryPointerUp picks the remaining finger, the motion row and last Y
            // restart from its position.
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                final int y = mMotionY;
                int motionPosition = findMotionRow(y);
                if (motionPosition >= 0) {
                    mMotionPosition = motionPosition;
                }
                mLastY = y;
                break;
            }
        }
        return true;
    }

    /**
     * Creates the fling runnable if needed and starts a springback of mScrollY toward 0. It reads
     * the tracker, so it is only called before UP recycles it.
     */
    private void springbackWhenTouchUp() {
        if (mFlingRunnable == null) {
            mFlingRunnable = new FlingRunnable(mContext);
        }
        final VelocityTracker velocityTracker = mVelocityTracker;
        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

        final int initialVelocity = (int) velocityTracker
                .getYVelocity(mActivePointerId);
        if (Math.abs(initialVelocity) > mMinimumVelocity) {
        }
        mFlingRunnable.startSpringback();
    }

    /**
     * If the lifted finger was the active one, tracking moves to pointer index 1 when index 0
     * lifted, otherwise to index 0. The reference point restarts there.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mMotionX = (int) ev.getX(newPointerIndex);
            mMotionY = (int) ev.getY(newPointerIndex);
            mMotionCorrection = 0;
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Scans from the last loaded child upward and returns the position of the first child whose
     * top is at or above y. Example: tops 0, 400 and 900 with y 500 give child 1, position
     * mFirstPosition + 1. Returns -1 with no children or with y above child 0.
     */
    private int findMotionRow(int y) {
        int childCount = mDaySlotViewManager.getChildCount();
        if (childCount > 0) {
            for (int i = childCount - 1; i >= 0; i--) {
                TagDaySlotView v = mDaySlotViewManager.getChildAt(i);
                if (y >= v.getTop()) {
                    return mFirstPosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Like findMotionRow, but a y above every child falls back to the last loaded day; -1 only
     * when nothing is loaded.
     */
    int findClosestMotionRow(int y) {
        final int childCount = mDaySlotViewManager.getChildCount();
        if (childCount == 0) {
            return INVALID_POSITION;
        }

        final int motionRow = findMotionRow(y);
        return motionRow != INVALID_POSITION ? motionRow : mFirstPosition + childCount - 1;
    }

    /**
     * Begins scrolling once the finger passes the touch slop, or at once when already
     * overscrolled. The correction of plus or minus the slop removes the dead zone. Example: slop
     * 16 and a 20 pixel move down give correction 16, so the first scroll step is 4 pixels.
     */
    private boolean startScrollIfNeeded(int y) {
        final int diff = y - mMotionY;
        final int absDiff = Math.abs(diff);
        final boolean overscroll = mScrollY != 0;
        if (overscroll || absDiff > mTouchSlop) {
            if (overscroll) {
                mTouchMode = TOUCH_MODE_OVERSCROLL;
                mMotionCorrection = 0;
            } else {
                mTouchMode = TOUCH_MODE_SCROLL;
                mMotionCorrection = diff > 0 ? mTouchSlop : -mTouchSlop;
            }
            if (mHandler != null) {
                // Cancelling the long press here keeps a scroll from also firing a long press.
                mHandler.removeCallbacks(mPendingCheckForLongPress);
            }

            scrollIfNeeded(y);
            return true;
        }
        return false;
    }

    /**
     * Applies one move. In SCROLL it passes the increment to trackMotionScroll and turns the part
     * the content could not absorb at an end into overscroll. In OVERSCROLL it moves mScrollY and
     * hands any part that crosses zero back to content scrolling.
     */
    private void scrollIfNeeded(int y) {
        final int rawDeltaY = y - mMotionY;
        final int scrollOffsetCorrection = -mMotionCorrection;
        final int deltaY = rawDeltaY + scrollOffsetCorrection;
        int incrementalDeltaY =
                mLastY != Integer.MIN_VALUE ? y - mLastY : deltaY;

        if (mTouchMode == TOUCH_MODE_SCROLL) {
            if (y != mLastY) {
                int motionIndex;
                // The tracked child is the touched day, or the middle loaded child when the touch
                // began outside any day. Its top before and after the move shows how far the
                // content actually moved.
                if (mMotionPosition >= 0) {
                    motionIndex = mMotionPosition - mFirstPosition;
                } else {
                    motionIndex = mDaySlotViewManager.getChildCount() / 2;
                }

                int motionViewPrevTop = 0;
                TagDaySlotView motionView = mDaySlotViewManager.getChildAt(motionIndex);
                if (motionView != null) {
                    motionViewPrevTop = motionView.getTop();
                }

                // After an expand or collapse left a gap at the bottom, this move only shifts the
                // content down to close it. Example: first top -300, last bottom 800 and height
                // 1000 give delta max(-300, -200) = -200, so content moves 200 down and the last
                // day ends at the bottom edge.
                if (mShouldAdjust) {
                    int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
                    int lastBottom = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1)
                            .getBottom();
                    if (firstTop < 0 && (lastBottom - mHeight < 0)) {
                        int delta = Math.max(firstTop, lastBottom - mHeight);
                        scrollBy(-delta);
                    }
                    mShouldAdjust = false;
                } else {
                    final boolean atEdge;
                    if (incrementalDeltaY != 0) {
                        atEdge = trackMotionScroll(deltaY, incrementalDeltaY);
                    } else {
                        atEdge = false;
                    }

                    motionView = mDaySlotViewManager.getChildAt(motionIndex);
                    if (motionView != null) {
                        final int motionViewRealTop = motionView.getTop();
                        // At an end, the overscroll is the finger motion the tracked child did not
                        // follow, damped by calcRealOverScrollDist. Example: a 30 pixel downward
                        // move at the top with the child staying put gives -30, a pull past the
                        // top.
                        if (atEdge) {
                            final int overscroll = -incrementalDeltaY
                                    - (motionViewRealTop - motionViewPrevTop);
                            final int overscrollCali = calcRealOverScrollDist(overscroll);

                            overScrollBy(overscrollCali, mScrollY,
                                    mOverscrollDistance);

                            // Hitting the overscroll limit clears the tracker, so velocity built
                            // up against the edge does not feed a fling.
                            final boolean atOverscrollEdge = Math.abs(mOverscrollDistance) == Math
                                    .abs(mScrollY);
                            if (atOverscrollEdge && mVelocityTracker != null) {
                                mVelocityTracker.clear();
                            }

                            mTouchMode = TOUCH_MODE_OVERSCROLL;
                        }
                        mMotionY = y;
                    }

                    mLastY = y;
                    mHandler.sendEmptyMessage(MSG_SHOW_SCROLLBAR);
                }
            }
        } else if (mTouchMode == TOUCH_MODE_OVERSCROLL) {
            final int oldScroll = mScrollY;
            final int newScroll = oldScroll - incrementalDeltaY;

            final int newDirection = y > mLastY ? 1 : -1;

            if (mDirection == 0) {
                mDirection = newDirection;
            }

            int overScrollDistance = calcRealOverScrollDist(-incrementalDeltaY);

            // when the scroll crosses zero, the rest of the motion goes to the content
            final boolean crossZero = (newScroll < 0 && oldScroll >= 0) ||
                    (newScroll > 0 && oldScroll <= 0);

            // Example: mScrollY -10 and a 25 pixel upward move (increment -25) give newScroll 15.
            // overScrollDistance becomes 10 to reach 0, and -15 is left to scroll the content up.
            if (crossZero) {
                overScrollDistance = -oldScroll;
                incrementalDeltaY += overScrollDistance;
            } else {
                // Without a crossing, the whole move stays in the overscroll and the content does
                // not scroll.
                incrementalDeltaY = 0;
            }

            final int overscrollMax = mOverscrollDistance;

            if (overScrollDistance != 0) {
                overScrollBy(overScrollDistance, mScrollY,
                        overscrollMax);
            }

            if (incrementalDeltaY != 0) {
                if (mScrollY != 0) {
                    mScrollY = 0;
                    invalidate();
                }
                trackMotionScroll(incrementalDeltaY, incrementalDeltaY);
                // Back in SCROLL, the motion reference restarts at the current finger position and
                // the nearest day.
                mTouchMode = TOUCH_MODE_SCROLL;

                final int motionRow = findClosestMotionRow(y);

                mMotionCorrection = 0;
                mMotionY = y;
                mMotionPosition = motionRow;
            }
            mLastY = y;
            mDirection = newDirection;
            mHandler.sendEmptyMessage(MSG_SHOW_SCROLLBAR);
        }
    }

    /**
     * Scrolls the loaded children by the increment, limited to one view height per call. The first
     * day may not pass below the picker-and-strip stack, and the last day may not rise above the
     * bottom edge. Returns true when the content is already at that end and the move pushes
     * further, which callers turn into overscroll. With no children it returns true.
     */
    boolean trackMotionScroll(int deltaY, int incrementalDeltaY) {
        final int childCount = mDaySlotViewManager.getChildCount();
        if (childCount == 0) {
            return true;
        }

        final int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
        final int lastBottom = mDaySlotViewManager.getChildAt(childCount - 1).getBottom();

        // children are kept from one screen above to one screen below the visible area
        final int spaceAbove = 0 - mHeight - firstTop;
        final int spaceBelow = lastBottom - mHeight * 2;

        // Example: mHeight 1000 and a delta of -1500 become -1000.
        if (deltaY < 0) {
            deltaY = Math.max(-mHeight, deltaY);
        } else {
            deltaY = Math.min(mHeight, deltaY);
        }
        if (incrementalDeltaY < 0) {
            incrementalDeltaY = Math.max(-mHeight, incrementalDeltaY);
        } else {
            incrementalDeltaY = Math.min(mHeight, incrementalDeltaY);
        }
        int firstPosition = mFirstPosition;

        // Combined height of picker and strip; the first day's top rests there when the list is
        // scrolled fully to the top.
        int headHeight = mHeaderView.getHeight() + mTagStringView.getHeight();

        final boolean cannotScrollDown = (firstPosition == 0 &&
                firstTop >= headHeight && incrementalDeltaY >= 0);
        final boolean cannotScrollUp = (mDaySlotViewManager.getChildCount() + firstPosition >= mItemCount && lastBottom <= getHeight() && incrementalDeltaY <= 0);

        if (cannotScrollDown || cannotScrollUp) {
            return incrementalDeltaY != 0;
        }

        // Outside FROM_FIRST_VISIBLE, the increment is trimmed so the first day stops exactly
        // under the stack and the last day stops at the bottom edge. Example: stack 300, first top
        // 250 and increment 100 give 50.
        if (mLayoutMode != LAYOUT_FROM_FIRST_VISIBLE) {
            if (firstPosition == 0 && (firstTop + incrementalDeltaY > headHeight)) {
                incrementalDeltaY = headHeight - firstTop;
            }
            if (mDaySlotViewManager.getChildCount() + firstPosition == mItemCount &&
                (lastBottom + incrementalDeltaY) < getHeight()) {
                incrementalDeltaY = getHeight() - lastBottom;
            }
        }

        dumpDaySlotView("in trackmontionscroll before scrollby");
        scrollBy(incrementalDeltaY);
        dumpDaySlotView("in trackmontionscroll after scrollby");

        final boolean down = incrementalDeltaY < 0;

        final int absIncrementalDeltaYCali = Math.abs(incrementalDeltaY);
        // New days are loaded when the move exceeds the spare room above or below the loaded
        // range. fillGap fills below the last day for an upward content move and above the first
        // day otherwise.
        if (spaceAbove < absIncrementalDeltaYCali
                || spaceBelow < absIncrementalDeltaYCali) {
            fillGap(down);
            dumpDaySlotView("in trackmontionscroll after fillGap");
        }

        return false;
    }

    /**
     * Drops children that would end more than one view height above the top (upward moves) or
     * start more than two heights down (downward moves), shifts the rest, and advances
     * mFirstPosition by the number removed from the front. Example: height 1000 and increment -200
     * give cutoff -800, so a child with bottom -900 is removed because it would land at -1100.
     */
    boolean scrollBy(int incrementalDeltaY) {
        final boolean down = incrementalDeltaY < 0;

        int count = 0;
        if (down) {
            final int top = -incrementalDeltaY - getHeight();
            for (int i = 0; i < mDaySlotViewManager.getChildCount(); i++) {
                TagDaySlotView child = mDaySlotViewManager.getChildAt(i);
                if (child.getBottom() >= top) break;
                count++;
                mDaySlotViewManager.removeDayViewAt(i);
                // i steps back because the removal shifts the next child into this index.
                i--;
            }
        } else {
            final int bottom = getHeight() * 2 - incrementalDeltaY;
            for (int i = mDaySlotViewManager.getChildCount() - 1; i >= 0; i--) {
                TagDaySlotView child = mDaySlotViewManager.getChildAt(i);
                if (child.getTop() <= bottom) break;
                count++;
                mDaySlotViewManager.removeDayViewAt(i);
            }
        }

        dumpDaySlotView("in scrollBy, before offsetChildrenTopAndBottom");
        offsetChildrenTopAndBottom(incrementalDeltaY);
        dumpDaySlotView("in scrollBy, after offsetChildrenTopAndBottom");

        if (down) {
            mFirstPosition += count;
        }

        return false;
    }

    /**
     * Damps overscroll by how far it already is: the factor falls linearly from 1 at mScrollY 0 to
     * 0 at the limit. Example: limit 100, mScrollY -40 and a 30 pixel move give 30 * 0.6 = 18.
     */
    private int calcRealOverScrollDist(int dist) {
        return (int) (dist * (1 - (Math.abs(mScrollY) * 1.0f) / mOverscrollDistance));
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Common move step after any scroll. It shifts each child and re-anchors the picker and strip
     * above day 0. It then refreshes visibility, updates the floating-picker counter and moves the
     * fast scroll bar by a proportional amount.
     */
    private void offsetChildrenTopAndBottom(int offset) {
        for (int i = 0; i <= mDaySlotViewManager.getChildCount(); i++) {
            TagDaySlotView dayView = mDaySlotViewManager.getChildAt(i);
            if (dayView != null) {
                dayView.layout(dayView.getLeft(), dayView.getTop() + offset);
            }
        }
        dumpDaySlotView("in offsetChildrenTopAndBottom after layout every child");
        // While day 0 is the first visible day, the strip sits directly on top of it and the
        // picker on top of the strip, so both scroll with the content.
        if (mFirstPosition + mVisibleStart == 0 && mDaySlotViewManager.getChildCount() > 0) {
            Rect headRect = mHeaderView.mBounds;
            int bottom = mDaySlotViewManager.getChildAt(0).getTop();
            Rect rectTag = mTagStringView.mBounds;
            mTagStringView.layout(rectTag.left, bottom - rectTag.height(), rectTag.right, bottom);
            bottom = mTagStringView.getTop();
            mHeaderView.layout(headRect.left, bottom - headRect.height(), headRect.right, bottom);
        }

        // If day 0 is child 0 but the picker has moved below the top, the stack snaps back: picker
        // at 0, strip under it, day 0 under the strip. The days below are then refilled.
        TagDaySlotView dayView = mDaySlotViewManager.getChildAt(0);
        if (dayView != null
                && mMonth.getSubMediaSet().indexOf(dayView.getDayTimerShaft()) == 0) {
            if (mHeaderView.mBounds.top > 0) {

                Rect mBounds = mHeaderView.mBounds;
                Rect tagviewRect = mTagStringView.mBounds;
                Rect headRect = mHeaderView.mBounds;


                mHeaderView.layout(headRect.left,  0, headRect.right, headRect.height());
                mTagStringView.layout(tagviewRect.left, headRect.bottom, tagviewRect.right, headRect.height() + tagviewRect.height());

                dayView.layout(dayView.getLeft(), headRect.bottom + tagviewRect.height());

                fillDown(1, dayView.getBottom() + mDividerHeight);
            }
        }

        dumpDaySlotView("in offsetChildrenTopAndBottom, before updateVisibility");
        updateVisibility();
        dumpDaySlotView("in offsetChildrenTopAndBottom, after updateVisibility");

        // Sum of loaded child heights, used to scale content motion into scroll bar motion.
        int height = 0;
        for (int i = 0; i < mDaySlotViewManager.getChildCount(); i++) {
            TagDaySlotView child = mDaySlotViewManager.getChildAt(i);
            height += child.getHeight();
        }

        // The counter grows with downward content motion until it reaches the show threshold;
        // after that only upward motion still counts. Example: counter 950 and offset 80 reach
        // 1030, which floats the picker.
        if ((mDistance4ShowHeader < DISTANCE_FOR_SHOW_HEADER) ||
            ((mDistance4ShowHeader >= DISTANCE_FOR_SHOW_HEADER) && (offset < 0))) {
            mDistance4ShowHeader += offset;
        }

        // A net upward motion of 300 resets the counter.
        if (mDistance4ShowHeader <= -DISTANCE_FOR_HIDE_HEADER) {
            mDistance4ShowHeader = 0;
        }

        if (mDistance4ShowHeader >= DISTANCE_FOR_SHOW_HEADER) {
            mHeaderViewFloating = true;
        }

        // Once the first day is back at its resting place under the stack, the picker stops
        // floating.
        if (mFirstPosition + mVisibleStart == 0 && mDaySlotViewManager.getChildCount() > 0) {
            int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
            if (firstTop == mTagStringView.getHeight() + mHeaderView.getHeight()) {
                mDistance4ShowHeader = 0;
                mHeaderViewFloating = false;
            }
        }

        // A floating picker is pinned at y 0 on each move.
        if (mFirstPosition + mVisibleStart >= 0) {
            if ((mHeaderViewFloating)) {
                mHeaderView.layout(0, 0, mHeaderView.mBounds.right, mHeaderView.mBounds.height());
            }
        }

        // While floating, 300 pixels of upward motion (counter at or below 700) end floating and
        // tuck the picker back above the strip.
        if (mHeaderViewFloating && mDistance4ShowHeader <= DISTANCE_FOR_SHOW_HEADER
                - DISTANCE_FOR_HIDE_HEADER) {
            mDistance4ShowHeader = 0;
            mHeaderViewFloating = false;

            hideHeaderViewIfNeed();
        }

        // Bar delta is unit * offset * child count / total height, and the remainder is kept in
        // mOffset. Example: unit 4, offset 10, 5 children and height 3000 give 200 / 3000 = 0,
        // with 200 carried to the next call.
        if (mShowScrollBar && height != 0) {
            int unit = mTouchScrollView.getUnitHeight();
            int scaledOffset = unit * offset * mDaySlotViewManager.getChildCount() + mOffset;
            int delta = scaledOffset / height;
            mOffset = scaledOffset % height;
            mTouchScrollView.offsetScrollBar(delta);
        }

        // Invalidation is skipped while expanding; the expand scroll in FlingRunnable invalidates
        // on each step instead.
        if (!mIsExpanding) {
            invalidate();
        }
    }

    /**
     * Puts the picker back directly above the strip unless day 0 is the first visible day, where
     * offsetChildrenTopAndBottom already anchors it.
     */
    private void hideHeaderViewIfNeed() {
        if (mFirstPosition + mVisibleStart != 0) {
            int bottom = mTagStringView.mBounds.top;
            mHeaderView.layout(mHeaderView.mBounds.left, bottom - mHeaderView.getHeight(),
                    mHeaderView.mBounds.right, bottom);
        }
    }

    /**
     * Adds deltaY to the overscroll, clamps it to plus or minus maxOverScrollY and reports whether
     * clamping happened. Example: limit 100, scroll 80 and delta 50 store 100 and return true. A
     * negative result moves the picker and strip down by its size. A positive result with day 0
     * first moves them up with the content.
     */
    private boolean overScrollBy(int deltaY, int scrollY,
            int maxOverScrollY) {
        int newScrollY = scrollY + deltaY;

        int top = -maxOverScrollY;
        int bottom = maxOverScrollY;

        boolean clampedY = false;
        if (newScrollY > bottom) {
            newScrollY = bottom;
            clampedY = true;
        } else if (newScrollY < top) {
            newScrollY = top;
            clampedY = true;
        }

        if (mScrollY != newScrollY) {
            mScrollY = newScrollY;

            if (mScrollY < 0) {
                Rect rect = mHeaderView.mBounds;
                mHeaderView.layout(rect.left, -mScrollY, rect.right, -mScrollY + rect.height());
                Rect tagRect = mTagStringView.mBounds;
                mTagStringView.layout(tagRect.left, -mScrollY + rect.height(), tagRect.right,
                        -mScrollY + rect.height() + tagRect.height());
            }
            if (mScrollY > 0 && mDaySlotViewManager.getChildCount() > 0 && mVisibleStart + mFirstPosition == 0) {
                int firstChildTop = mDaySlotViewManager.getChildAt(0).getTop();

                Rect tagRect = mTagStringView.mBounds;
                mTagStringView.layout(tagRect.left, -mScrollY + firstChildTop - tagRect.height(),
                        tagRect.right, -mScrollY + firstChildTop);

                Rect rect = mHeaderView.mBounds;
                mHeaderView.layout(rect.left, mTagStringView.getTop() - rect.height(),
                        rect.right, mTagStringView.getTop());
            }
            invalidate();
        }

        return clampedY;
    }

    /**
     * Attaches the fast scroll bar, starts it hidden and routes its drag callbacks to this view.
     * It must be set before onSizeChanged or layoutWhenNoData run.
     */
    public void setScrollBar(TouchScrollView touchScrollView) {
        mTouchScrollView = touchScrollView;
        hideScrollBar();
        mTouchScrollView.setOnScrollBarActionListener(monScrollBarActionListener);
    }

    public void showScrollBar() {
    }

    public void hideScrollBar() {
        if (mTouchScrollView != null) {
            if (mTouchScrollView.getVisibility() != INVISIBLE) {
                mTouchScrollView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Stores the new bounds and drops every day view except child 0 after a rotation. The child
     * layout is then posted to the handler instead of running inline.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mTop = top;
        mBottom = bottom;
        mLeft = left;
        mRight = right;
        mWidth = mRight - mLeft;
        mHeight = mBottom - mTop;

        int orientation = mActivity.getResources().getConfiguration().orientation;
        if (mOrientation != orientation && changed) {
            // Index 0 is kept so the NORMAL layout can restart from its top.
            for (int i = mDaySlotViewManager.getChildCount() - 1; i > 0; i--) {
                mDaySlotViewManager.removeDayViewAt(i);
            }
        }
        mOrientation = orientation;
        mHandler.sendEmptyMessage(MSG_LAYOUT_CHILDREN);
    }

    public void setScrollBarBottomPadding(int padding) {
        mBottomPadding = padding;
    }

    public int getScrollBarBottomPadding() {
        return mBottomPadding;
    }

    /**
     * Called by a day whose height changed. A day no longer in the month is removed, and the list
     * is relaid through MSG_LAYOUT_CHILDREN_DEl. Otherwise the day is remeasured and re-placed so
     * the visible area stays steady, and its neighbours are restacked from it. It shares the view
     * lock with layoutChildren and layoutChildrenDel.
     */
    public synchronized void onChildHeightChange(TagDaySlotView child) {
        int index = mDaySlotViewManager.indexOfChild(child);
        if (index == -1) {
            Log.w(TAG, "onChildHeightChange: can't find " + child);
        } else {
            int position = mMonth.getSubMediaSet().indexOf(child.getDayTimerShaft());
            if (position == -1) {
                mDaySlotViewManager.removeDayView(child);
                mLayoutMode = LAYOUT_NORMAL;
                mHandler.sendEmptyMessage(MSG_LAYOUT_CHILDREN_DEl);
            } else {
                int top = child.getTop();
                int bottom = child.getBottom();
                child.onMeasure(mWidth, mHeight);

                // For the first visible day straddling the top, the old bottom is kept when that
                // leaves the new top at or above 0; a day not in expand with top exactly 0 keeps
                // its top instead. If keeping the bottom would push the top below 0, the top is
                // pinned at 0. Example: top -200, bottom 300 and new height 400 give top -100; new
                // height 200 gives top 0.
                if (index == mVisibleStart) {
                    if ((top <= 0 && bottom > 0)) {
                        if (bottom - child.getHeight() <= 0) {
                            if (child.isInExpand()) {
                                child.layout(child.getLeft(), bottom - child.getHeight());
                            } else {
                                if (top < 0) {
                                    child.layout(child.getLeft(), bottom - child.getHeight());
                                } else {
                                    child.layout(child.getLeft(), top);
                                }
                            }
                        } else {
                            child.layout(child.getLeft(), 0);
                        }
                    } else if (top >= 0) {
                        child.layout(child.getLeft(), top);
                    } else if (bottom > 0) {
                        throw new RuntimeException("onChildHeightChange: need more " +
                            "(else if...)old Top and Bottom is(" + top +
                            "," + bottom + "), but Height is " +
                            child.getHeight());
                    } else {
                        child.layout(child.getLeft(), bottom - child.getHeight());
                    }
                    fillDown(position + 1, child.getBottom() + mDividerHeight);
                    fillUp(position - 1, child.getTop() - mDividerHeight);
                } else if (index > mVisibleStart) {
                    child.layout(child.getLeft(), top);
                    fillDown(position + 1, child.getBottom() + mDividerHeight);
                } else {
                    child.layout(child.getLeft(), bottom - child.getHeight());
                    fillUp(position - 1, child.getTop() - mDividerHeight);
                }
            }
        }
    }

    /**
     * Bridge for the DaySlotView.Parent interface; the cast assumes each child reported here is a
     * TagDaySlotView.
     */
    public void onChildHeightChange(DaySlotView child) {
        onChildHeightChange((TagDaySlotView) child);
    }

    private void renderHeaderView(GLCanvas canvas) {
    }

    /**
     * Hands queued animation steps to the handler and clears the background. It starts or advances
     * the enter animation, then draws the days shifted by -mScrollY with dividers between them,
     * then the strip, then the components.
     */
    @Override
    protected void render(GLCanvas canvas) {
        // Running the queue here ties fling and expand steps to frames: a posted step reaches the
        // handler only after a render.
        getRunQueue().executeActions(mHandler);

        canvas.fillRect(0f, 0f, getWidth(), getHeight(), mSpec.background);
        boolean r = false;
        if (mFirst) {
            mFirst = false;
            if (mEnterAnimation == null) {
                mEnterAnimation = new TagTimerShaftEnterAnimation(getWidth());
            }
            mEnterAnimation.start();
        }
        if (mEnterAnimation != null) {
            r |= mEnterAnimation.calculate(AnimationTime.get());
        }

        if (mItemCount > 0 && mDaySlotViewManager.getChildCount() > 0) {
            canvas.translate(0, -mScrollY, 0);

            int count = mDaySlotViewManager.getChildCount();
            Rect bounds = mTempRect;
            bounds.left = mSpec.dividerMargin;
            bounds.right = mWidth - mSpec.dividerMargin;

            // fullScreen is false when all days are loaded from day 0 and the last one ends inside
            // the view, or exactly at its bottom with no overscroll.
            boolean fullScreen = true;
            if (count > 0 && mFirstPosition == 0 && mVisibleStart == 0
                    && mVisibleEnd == mItemCount - 1) {
                TagDaySlotView child = mDaySlotViewManager.getChildAt(mVisibleEnd);
                if (child != null && (child.getBottom() < mHeight ||
                        child.getBottom() == mHeight && mScrollY == 0)) {
                    fullScreen = false;
                }
            }

            // When pulled past the top, a divider is drawn just above the first day, or above y 0
            // when day 0 is not first.
            if (count > 0 && mScrollY < 0) {
                bounds.bottom = 0;
                bounds.top = -mDividerHeight;
                if (mFirstPosition + mVisibleStart == 0) {
                    bounds.offset(0, mDaySlotViewManager.getChildAt(0).getTop());
                }
                drawDivider(canvas, bounds);
            }

            for (int i = 0; i < count; i++) {
                TagDaySlotView child = mDaySlotViewManager.getChildAt(i);
                if (child != null && child.getHeight() > 0 && child.getVisibility() != View.GONE) {
                    // Off-screen children are not drawn and only update their active window.
                    if (child.getVisibility() == View.INVISIBLE) {
                        child.updateActiveWindow();
                    } else {
                        r |= renderItem(canvas, child, i);

                        int bottom = child.getBottom();
                        // A divider follows each drawn day that ends above the bottom edge, except
                        // the last loaded one.
                        if (bottom < mHeight && (!fullScreen || i != count - 1)) {
                            bounds.top = bottom;
                            bounds.bottom = bottom + mDividerHeight;
                            if (i != count - 1) {
                                drawDivider(canvas, bounds);
                            }
                        }
                    }
                }
            }

            if (count > 0 && mScrollY > 0 && fullScreen) {
                bounds.top = mHeight;
                bounds.bottom = mHeight + mDividerHeight;
            }

            // The translation is undone before the strip is drawn because the strip's position
            // already includes mScrollY through the picker's bounds.
            canvas.translate(0, mScrollY, 0);

            renderStringView(canvas);

            // A true result from any day or from the enter animation asks for another frame.
            if (r) invalidate();
        } else {
            renderStringView(canvas);
        }

        super.render(canvas);
    }

    private void drawDivider(GLCanvas canvas, Rect r) {
        mListDivider.draw(canvas, r.left, r.top, r.width(), r.height());
    }

    /**
     * Draws one day at its position and applies the enter animation by child index while it runs.
     * Returns whether the day needs another frame.
     */
    private boolean renderItem(GLCanvas canvas, TagDaySlotView daySlotView, int index) {
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        if (isEnterAnimationRunning()) {
            mEnterAnimation.apply(canvas, index);
        }
        canvas.translate(daySlotView.getLeft(), daySlotView.getTop());
        boolean more = daySlotView.render(canvas, false);
        canvas.restore();

        return more;
    }

    /**
     * Draws the strip at the picker's bottom, or at 0 once the picker is above the top, so the
     * strip stays on screen; the strip also receives mScrollY.
     */
    private void renderStringView(GLCanvas canvas) {

        int bottom = mTagStringView.mBounds.bottom;
        int top = mTagStringView.mBounds.top;
        TagDaySlotView child = mDaySlotViewManager.getChildAt(mVisibleStart);
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);

        if (mScrollY > 0) {
            if (mHeaderView.mBounds.bottom < 0) {
                mTagHeadY = 0;
            } else {
                mTagHeadY = mHeaderView.mBounds.bottom;
            }
            canvas.translate(0, mTagHeadY);
        } else if (mScrollY < 0) {
            mTagHeadY = mHeaderView.mBounds.bottom;

            canvas.translate(0, mTagHeadY);
        } else {
            if (mHeaderView.mBounds.bottom < 0) {
                mTagHeadY = 0;
                canvas.translate(0, mTagHeadY);
            } else {
                mTagHeadY = mHeaderView.mBounds.bottom;
                canvas.translate(0, mTagHeadY);
            }
        }
        mTagStringView.renderTagStringLeft(canvas, mScrollY);
        canvas.restore();
    }

    /**
     * Draws the first visible day's title over the list. It sits at the strip's bottom when the
     * strip is visible, is pushed up as the day's bottom reaches it, and moves with the day when
     * pulled past the top. Example: day bottom 50 and title height 80 put the title at -30.
     */
    private boolean renderHeader(GLCanvas canvas) {
        boolean r = false;
        TagDaySlotView child = mDaySlotViewManager.getChildAt(mVisibleStart);
        if (child == null) return r;

        int bottom = child.getBottom();

        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);

        if (isEnterAnimationRunning()) {
            mEnterAnimation.apply(canvas, mVisibleStart);
        }
        if (mScrollY >= 0) {
            mHeaderY = 0;
            if (mTagStringView.getVisibility() == VISIBLE) {
                mHeaderY = mTagStringView.mBounds.bottom;
            }
            if (bottom - mHeaderHeight < 0) {
                mHeaderY = bottom - mHeaderHeight;
            }

            canvas.translate(0, mHeaderY);
        } else {
            canvas.translate(child.getLeft(), child.getTop() - mScrollY);
        }

        canvas.fillRect(0f, 0f, getWidth(), mHeaderHeight, mSpec.background);

        r |= child.renderTitle(canvas);

        canvas.restore();
        return r;
    }

    /**
     * Rebuilds the loaded days according to mLayoutMode. NORMAL refills down from the current
     * first day's top, re-anchoring strip and picker above day 0. With nothing loaded it fills
     * from just below the picker and strip placed at the top.
     */
    private synchronized void layoutChildren() {
        if (mItemCount >= 1) {
            if (1 != mTagAddButtonMiddle.getVisibility()) {
                mTagAddButtonMiddle.setVisibility(GLView.INVISIBLE);
            }
            switch (mLayoutMode) {
                case LAYOUT_NORMAL: {
                    if (mDaySlotViewManager.getChildCount() != 0) {
                        mFirstTop = mDaySlotViewManager.getChildAt(0).getTop();

                        if (mFirstPosition + mVisibleStart == 0
                                && mDaySlotViewManager.getChildCount() > 0) {
                            Rect rect = mTagStringView.mBounds;
                            mTagStringView.layout(rect.left, mFirstTop - mTagStringView.getHeight(), rect.right, mFirstTop);

                            rect = mHeaderView.bounds();
                            mHeaderView.layout(rect.left, mTagStringView.getTop() - mHeaderView.getHeight(), rect.right, mTagStringView.getTop());
                        }
                    } else {
                        Rect rect = mHeaderView.bounds();
                        mHeaderView.layout(rect.left, 0, rect.right, rect.height());

                        rect = mTagStringView.mBounds;
                        mTagStringView.layout(rect.left, mHeaderView.bounds().bottom, rect.right,
                                mHeaderView.bounds().bottom + rect.height());

                        mFirstTop = mHeaderView.getHeight() + mTagStringView.getHeight();
                    }
                    fillFromTop(mFirstTop);
                    break;
                }
                case LAYOUT_SPECIFIC: {
                    fillSpecific();
                    break;
                }
                case LAYOUT_FROM_FIRST_VISIBLE: {
                    fillFromFirstVisible();
                    break;
                }
            }

        }
    }

    /**
     * Empty state: picker and strip at the top, add button centered below them, the listener told
     * there are no photos and the scroll bar reset.
     */
    private void layoutWhenNoData() {
        Rect rect = mHeaderView.bounds();
        mHeaderView.layout(rect.left, 0, rect.right, rect.height());

        rect = mTagStringView.mBounds;
        mTagStringView.layout(rect.left, mHeaderView.getHeight(), rect.right, mHeaderView.getHeight() + rect.height());

        mTagAddButtonMiddle.layout((int) getWidth() / 2 - (mTagAddButtonMiddlew / 2),
                (int) mTagStringView.getHeight() + (int) (mHeaderView.getHeight()) + 45,
                (int) getWidth() / 2 + mTagAddButtonMiddlew / 2,
                (int) mTagStringView.getHeight() + (int) (mHeaderView.getHeight()) + 45
                        + mTagAddButtonMiddleh);

        mTagAddButtonMiddle.setVisibility(VISIBLE);
        mListener.onHasPhoto(false);
        mTouchScrollView.reset();
    }

    /**
     * Layout after a day was removed. In NORMAL mode with days still loaded, the picker and strip
     * return to the top and the days refill from mFirstPosition just below them.
     */
    private synchronized void layoutChildrenDel() {
        if (mItemCount >= 1) {
            switch (mLayoutMode) {
                case LAYOUT_NORMAL: {
                    if (mDaySlotViewManager.getChildCount() != 0) {
                        Rect rect = mHeaderView.bounds();
                        mHeaderView.layout(rect.left, 0, rect.right, rect.height());

                        rect = mTagStringView.mBounds;
                        mTagStringView.layout(rect.left, mHeaderView.bounds().bottom, rect.right,
                                mHeaderView.bounds().bottom + rect.height());

                        mFirstTop = mHeaderView.getHeight() + mTagStringView.getHeight();
                    }
                    fillFromTop(mFirstTop);
                    break;
                }
                case LAYOUT_SPECIFIC: {
                    fillSpecific();
                    break;
                }
                case LAYOUT_FROM_FIRST_VISIBLE: {
                    fillFromFirstVisible();
                    break;
                }
            }

        }
    }

    /**
     * Restacks loaded days above and below the first visible one and fills the remaining space in
     * both directions. If the content then ends above the bottom edge while starting above the
     * top, it is shifted down. Finally the mode returns to NORMAL.
     */
    private void fillFromFirstVisible() {
        layoutRelyView(mVisibleStart, true);
        layoutRelyView(mVisibleStart, false);

        int startOffset;
        int count = mDaySlotViewManager.getChildCount();
        if (count > 0) {
            startOffset = mDaySlotViewManager.getChildAt(count - 1).getBottom()
                    + mDividerHeight;
        } else {
            startOffset = mHeaderView.getHeight() + mTagStringView.getHeight();
        }
        fillDown(mFirstPosition + count, startOffset);

        if (count > 0) {
            startOffset = mDaySlotViewManager.getChildAt(0).getTop()
                    - mDividerHeight;
        } else {
            startOffset = 0;
        }
        fillUp(mFirstPosition - 1, startOffset);

        int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
        int lastBottom = mDaySlotViewManager.getChildAt(
                mDaySlotViewManager.getChildCount() - 1).getBottom();

        // Example: first top -100, last bottom 700 and height 1000 give delta max(-100, -300) =
        // -100, so content moves 100 down and the first day's top lands at 0.
        if (firstTop < 0 && (lastBottom - mHeight < 0)) {
            int delta = Math.max(firstTop, lastBottom - mHeight);
            trackMotionScroll(-delta, -delta);
        }

        mLayoutMode = LAYOUT_NORMAL;

    }

    /**
     * Clamps mFirstPosition into 0 to itemCount - 1 and fills down from it. With no days the min
     * gives -1, which is raised to 0.
     */
    private void fillFromTop(int nextTop) {
        mFirstPosition = Math.min(mFirstPosition, mItemCount - 1);
        if (mFirstPosition < 0) {
            mFirstPosition = 0;
        }
        fillDown(mFirstPosition, nextTop);
    }

    /**
     * Fills upward from the last day, ending at the given bottom; does nothing without days.
     */
    private void fillFromBottom(int nextBottom) {
        if (mItemCount > 0) {
            fillUp(mItemCount - 1, nextBottom);
        }
    }

    /**
     * Fills both ways around a position: it starts at top, and the day before it ends at that same
     * line.
     */
    private void fillFromPosition(int position, int top) {
        fillDown(position, top);
        fillUp(position - 1, top);
    }

    /**
     * Adds days after the last child (one divider below its bottom) or before the first child (one
     * divider above its top). With no children, downward filling starts at 0 and upward filling at
     * the view's bottom.
     */
    private void fillGap(boolean down) {
        final int count = mDaySlotViewManager.getChildCount();
        if (down) {
            final int __paddingTop__ = 0;
            final int sStartOffset;
            if (count > 0) {
                sStartOffset = mDaySlotViewManager.getChildAt(count - 1).getBottom()
                        + mDividerHeight;
            } else {
                sStartOffset = __paddingTop__;
            }
            fillDown(mFirstPosition + count, sStartOffset);
        } else {
            final int __paddingBottom__ = 0;
            final int sStartOffset;
            if (count > 0) {
                sStartOffset = mDaySlotViewManager.getChildAt(0).getTop()
                        - mDividerHeight;
            } else {
                sStartOffset = getHeight() - __paddingBottom__;
            }
            fillUp(mFirstPosition - 1, sStartOffset);
        }
    }

    /**
     * Layout for expand and collapse. With only an expanding day, the days below are restacked
     * under it and refilled. With only a collapsing day the same happens, plus the days above when
     * mSpecialAnimate is set. With both, days are packed around the expanding day, trimmed to the
     * kept band and refilled downward.
     */
    private void fillSpecific() {
        if (mExpandView != null && mUnExpandView == null) {
            layoutRelyView(mExpandView, true);
            TagDaySlotView view = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1);
            if (view != null) {
                int nextTop = view.getBottom() + mDividerHeight;
                fillDown(mFirstPosition + mDaySlotViewManager.getChildCount(), nextTop);
            }
        }

        if (mExpandView == null && mUnExpandView != null) {
            layoutRelyView(mUnExpandView, true);

            int startOffset;
            int count = mDaySlotViewManager.getChildCount();
            if (count > 0) {
                startOffset = mDaySlotViewManager.getChildAt(count - 1).getBottom()
                        + mDividerHeight;
            } else {
                startOffset = 0;
            }
            fillDown(mFirstPosition + count, startOffset);

            if (mSpecialAnimate) {
                layoutRelyView(mUnExpandView, false);
                if (count > 0) {
                    startOffset = mDaySlotViewManager.getChildAt(0).getTop() - mDividerHeight;
                } else {
                    startOffset = 0;
                }
                fillUp(mFirstPosition - 1, startOffset);
            }

        }
        // Both set: neighbours are stacked flush against the expanding day, without divider gaps,
        // above and below it.
        if (mExpandView != null && mUnExpandView != null) {
            int expandIndex = mDaySlotViewManager.indexOfChild(mExpandView);
            TagDaySlotView child;
            int nextTop = mExpandView.getBottom();
            int nextBottom = mExpandView.getTop();
            for (int i = expandIndex - 1; i >= 0; i--) {
                child = mDaySlotViewManager.getChildAt(i);
                nextBottom -= child.getHeight();
                child.layout(child.getLeft(), nextBottom);
            }

            for (int i = expandIndex + 1; i < mDaySlotViewManager.getChildCount(); i++) {
                child = mDaySlotViewManager.getChildAt(i);
                child.layout(child.getLeft(), nextTop);
                nextTop += child.getHeight();
            }

            int count = 0;
            int i;
            for (i = 0; i < mDaySlotViewManager.getChildCount(); i++) {
                child = mDaySlotViewManager.getChildAt(i);
                // Children ending more than a view height above the top are dropped from the
                // front, and their count advances mFirstPosition.
                if (child.getBottom() >= -mHeight) {
                    break;
                } else {
                    count += 1;
                    mDaySlotViewManager.removeDayViewAt(i);
                    i--;
                }
            }
            for (i = mDaySlotViewManager.getChildCount() - 1; i >= 0; i--) {
                child = mDaySlotViewManager.getChildAt(i);
                if (child.getTop() <= mHeight * 2) {
                    break;
                } else {
                    mDaySlotViewManager.removeDayViewAt(i);
                }
            }

            mFirstPosition += count;
            int __paddingTop__ = 0;
            int fillTop = 0;
            if (mDaySlotViewManager.getChildCount() > 0) {
                fillTop = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1)
                        .getBottom() + mDividerHeight;
            } else {
                fillTop = __paddingTop__;
            }

            if (mFirstPosition + mVisibleStart == 0
                    && mDaySlotViewManager.getChildCount() > 0) {
                int offset = mDaySlotViewManager.getChildAt(0).getTop();
                Rect rect = mHeaderView.mBounds;
                mTagStringView.layout(rect.left, offset - mTagStringView.getHeight(), rect.right, offset);
                offset = mTagStringView.getTop();
                mHeaderView.layout(rect.left, offset - mHeaderView.getHeight(), rect.right, offset);
            }
            fillDown(mFirstPosition + mDaySlotViewManager.getChildCount(), fillTop);
        }
    }

    private void layoutRelyView(TagDaySlotView child, boolean down) {
        int index = mDaySlotViewManager.indexOfChild(child);
        layoutRelyView(child, index, down);
    }

    private void layoutRelyView(int index, boolean down) {
        TagDaySlotView child = mDaySlotViewManager.getChildAt(index);
        layoutRelyView(child, index, down);
    }

    /**
     * Restacks children around one child. Downward, each later child goes under the previous one,
     * and one that starts more than two heights down is removed from there on. Upward, earlier
     * children go above with dividers, those ending more than a height above the top are removed,
     * mFirstPosition advances by the number removed, and the strip and picker re-anchor above day
     * 0.
     */
    private void layoutRelyView(TagDaySlotView child, int index, boolean down) {
        if (child != null) {
            if (down) {
                int nextTop = child.getBottom();
                for (int i = index + 1; i < mDaySlotViewManager.getChildCount(); i++) {
                    TagDaySlotView childAt = mDaySlotViewManager.getChildAt(i);
                    childAt.layout(childAt.getLeft(), nextTop);
                    nextTop = childAt.getBottom() + mDividerHeight;
                    if (childAt.getTop() > mHeight * 2) {
                        mDaySlotViewManager.removeDayViewFrom(i);
                    }
                }

            } else {
                int nextBottom = child.getTop();
                int count = 0;
                for (int i = index - 1; i >= 0; i--) {
                    TagDaySlotView childAt = mDaySlotViewManager.getChildAt(i);
                    nextBottom -= mDividerHeight;
                    childAt.layout(childAt.getLeft(), nextBottom - childAt.getHeight());
                    nextBottom = childAt.getTop();
                    if (childAt.getBottom() < -mHeight) {
                        mDaySlotViewManager.removeDayViewFrom(i);
                        count++;
                    }
                }

                if (count > 0) {
                    mFirstPosition += count;
                }
                if (mFirstPosition + mVisibleStart == 0
                        && mDaySlotViewManager.getChildCount() > 0) {
                    int nexttop = mDaySlotViewManager.getChildAt(0).getTop();
                    Rect rect = mTagStringView.mBounds;
                    mTagStringView.layout(rect.left, nexttop - rect.height(), rect.right, nexttop);

                    nexttop = mTagStringView.getTop();
                    rect = mHeaderView.mBounds;
                    mHeaderView.layout(rect.left, nexttop - rect.height(), rect.right, nexttop);
                }
            }
        }
    }

    /**
     * Creates or reuses day views from pos downward until the next top reaches twice the view
     * height or positions run out. If the fill overshot, children after the last one placed are
     * removed. Having fewer days than children triggers shiftDaySlotView.
     */
    private void fillDown(int pos, int nextTop) {
        int end = (mBottom - mTop) * 2;
        // The limit is recomputed on each pass because makeAndAddView can add children; the larger
        // of day count and child count is used.
        int limit = Math.max(mItemCount, mDaySlotViewManager.getChildCount());
        while (nextTop < end && pos < limit) {
            TagDaySlotView dayView = makeAndAddView(pos, nextTop, true);
            // A null view means the month has no day at this position, so nextTop does not
            // advance.
            if (dayView != null) {
                nextTop = dayView.getBottom() + mDividerHeight;
            }
            pos++;
            limit = Math.max(mItemCount, mDaySlotViewManager.getChildCount());
        }

        // Example: mFirstPosition 2 and pos 7 after the loop give removeIndex 5, so any children
        // from index 5 on are removed.
        if (nextTop > end) {
            int removeIndex = pos - mFirstPosition;
            int delta = mDaySlotViewManager.getChildCount() - removeIndex;
            for (int i = 0; i < delta; i++) {
                Debugger.d(TAG, "fillDown: call removeDayViewAt " + (removeIndex + i));
                mDaySlotViewManager.removeDayViewAt(removeIndex);
            }
        }

        if (mItemCount < mDaySlotViewManager.getChildCount()) {
            mDaySlotViewManager.shiftDaySlotView();
        }

        if (!mPreAnimating) {
            updateVisibility();

            invalidate();
        }
    }

    /**
     * Adds days from pos upward until the next bottom passes one view height above the top or
     * position 0 is done. It then sets mFirstPosition to one past the last position tried, which
     * is the topmost added day.
     */
    private void fillUp(int pos, int nextBottom) {
        int end = mTop - mBottom;
        while (nextBottom > end && pos >= 0) {
            TagDaySlotView dayView = makeAndAddView(pos, nextBottom, false);
            if (dayView != null) {
                nextBottom = dayView.getTop() - mDividerHeight;
            }
            pos--;
        }

        // If the new first position lies past the old one, that many children are removed from the
        // front to keep child index = position - mFirstPosition.
        if (mFirstPosition < pos + 1) {
            int delta = pos + 1 - mFirstPosition;
            for (int i = 0; i < delta; i++) {
                mDaySlotViewManager.removeDayViewAt(0);
            }
        }

        mFirstPosition = pos + 1;

        if (nextBottom <= end) {
            int removeIndex = pos - mFirstPosition;
            for (int i = removeIndex; i >= 0; i--) {
                Debugger.d(TAG, "fillUp: call removeDayViewAt " + i);
                mDaySlotViewManager.removeDayViewAt(i);
            }
        }

        updateVisibility();

        invalidate();
    }

    /**
     * Gets the day at position from the month, reusing its scrap view or building a new one wired
     * to the listeners. A view without a parent is attached at the end, the front or the given
     * index. It is then measured and placed with its top at y (downward) or its bottom at y
     * (upward). Returns null if the month has no day there.
     */
    private TagDaySlotView makeAndAddView(int position, int y, boolean fillDown) {
        return makeAndAddView(position, y, fillDown, -1);
    }

    private TagDaySlotView makeAndAddView(int position, int y, boolean fillDown, int index) {
        TagDaySlotView dayView;

        TagDayTimerShaft day = (TagDayTimerShaft) mMonth.getSubMediaSet(position);

        if (day == null) {
            return null;
        }

        dumpAllDayShaft();
        dayView = mDaySlotViewManager.getScrapView(day);
        if (dayView == null) {
            dayView = new TagDaySlotView(mActivity, day, this, mSelectionManager, mSpec,
                    mCommonTexture);
            dayView.setMaker(mDayTitleLabelMaker);
            dayView.setListener(mListener);
            dayView.setStateListener(mStateListener);
            mDaySlotViewManager.addScrapView(dayView, day);
        }

        if (dayView.mParentGLView == null) {
            if (index == -1) {
                if (fillDown) {
                    mDaySlotViewManager.addDayView(dayView, -1);
                } else {
                    mDaySlotViewManager.addDayView(dayView, 0);
                }
            } else {
                mDaySlotViewManager.addDayView(dayView, index);
            }
        }
        dayView.setNonVisibleActive(mNonVisibleActive);
        if ((!mPreAnimating) || (position >= mVisibleStart) || (position <= mVisibleEnd)) {
            dayView.onMeasure(mWidth, mHeight);
            if (fillDown) {
                dayView.layout(0, y);
            } else {
                dayView.layout(0, y - dayView.getHeight());
            }
            // Views are resumed only while this view is active; otherwise resume does it later.
            if (mIsActive) dayView.resume(true);
        }

        return dayView;
    }

    /**
     * Empties the manager and resets mFirstPosition so the next fill starts from day 0.
     */
    private void removeAllChildren() {
        if (mDaySlotViewManager != null) mDaySlotViewManager.removeAllChildren();
        mFirstPosition = 0;
    }

    /**
     * Shows the strip while it overlaps the view and marks each child visible or invisible by
     * overlap with 0 to mHeight. mVisibleStart becomes the first visible child reaching up to the
     * strip's bottom (or 0 when the strip is hidden). mVisibleEnd becomes the child crossing the
     * bottom edge, or the last child if none does.
     */
    private void updateVisibility() {

        boolean headViewVisible;

        if (mTagStringView.mBounds.top <= mHeight && mTagStringView.mBounds.bottom >= 0) {
            mTagStringView.setVisibility(VISIBLE);
        } else {
            mTagStringView.setVisibility(INVISIBLE);
        }

        boolean fullScreen = false;
        boolean hasSetVisibleStart = false;
        for (int i = 0; i < mDaySlotViewManager.getChildCount(); i++) {
            TagDaySlotView child = mDaySlotViewManager.getChildAt(i);
            if (child.getBottom() >= 0 && child.getTop() <= mHeight) {
                child.setVisibility(View.VISIBLE);

                headViewVisible = mTagStringView.getVisibility() == VISIBLE ? true : false;
                int headOffset =headViewVisible ? mTagStringView.mBounds.bottom : 0;
                if (child.getTop() <= headOffset && child.getBottom() > 0 && !hasSetVisibleStart) {
                    mVisibleStart = i;
                    hasSetVisibleStart = true;
                    // The scroll bar follows the position of the first visible day.
                    if (mShowScrollBar)
                        setTouchScrollPosition(mFirstPosition + mVisibleStart);
                }

                if (child.getTop() < mHeight && child.getBottom() >= mHeight) {
                    fullScreen = true;
                    mVisibleEnd = i;
                }
            } else {
                child.setVisibility(View.INVISIBLE);
            }
        }
        if (!fullScreen) {
            mVisibleEnd = mDaySlotViewManager.getChildCount() - 1;
        }
    }

    /**
     * Moves the scroll bar to the day at position and passes its start time; a position without a
     * day is ignored.
     */
    private void setTouchScrollPosition(int position) {
        TagDayTimerShaft day = (TagDayTimerShaft) mMonth.getSubMediaSet(position);
        if (day != null) {
            mTouchScrollView.setCurrentPosition(position, day.getStartTime());
        }
    }

    /**
     * Runs after the tap timeout. If the finger has not started a scroll, the press becomes TAP
     * and a layout pass runs. A long press check is then posted with the original down position
     * and coordinates.
     */
    final class CheckForTap implements Runnable {
        public void run() {
            if (mTouchMode == TOUCH_MODE_DOWN) {
                mTouchMode = TOUCH_MODE_TAP;
                final TagDaySlotView child = mDaySlotViewManager.getChildAt(mMotionPosition
                        - mFirstPosition);
                if (child != null || mClickTagstring) {
                    mLayoutMode = LAYOUT_NORMAL;
                    if (!mDataChanged) {
                        layoutChildren();

                        final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

                        if (mPendingCheckForLongPress == null) {
                            mPendingCheckForLongPress = new CheckForLongPress();
                        }
                        mPendingCheckForLongPress.mClickMotionPosition = mTapDownPosition;
                        mPendingCheckForLongPress.mTapX = mTapDownX;
                        mPendingCheckForLongPress.mTapY = mTapDownY;
                        mHandler.postDelayed(mPendingCheckForLongPress, longPressTimeout);
                    } else {
                        mTouchMode = TOUCH_MODE_DONE_WAITING;
                    }
                }
            }
        }
    }

    /**
     * Fires after the long-press timeout. The strip gets the long tap first on every firing, and a
     * loaded day gets it too. An unhandled day long press leaves the gesture in DONE_WAITING, so
     * the release still clicks.
     */
    private class CheckForLongPress implements Runnable {

        int mClickMotionPosition;
        float mTapX;
        float mTapY;

        public void run() {
            final TagDaySlotView child = mDaySlotViewManager.getChildAt(mClickMotionPosition
                    - mFirstPosition);
            performTagLongPress(mTapX, mTapY);
            if (child != null) {
                final int longPressPosition = mClickMotionPosition;
                boolean handled = false;
                if (!mDataChanged) {
                    handled = performLongPress(longPressPosition, mTapX, mTapY);
                }
                if (handled) {
                    mTouchMode = TOUCH_MODE_REST;
                } else {
                    mTouchMode = TOUCH_MODE_DONE_WAITING;
                }

            }
        }
    }

    /**
     * Delivers a click captured at release. It is dropped while expanding or pulled past the top.
     * It goes to the strip when the gesture began there, and otherwise to the day only if that
     * position is still loaded.
     */
    private class PerformClick implements Runnable {
        int mClickMotionPosition;
        float mTapX;
        float mTapY;

        public void run() {
            if (mDataChanged || mIsExpanding) return;

            if (mScrollY < 0) return;

            if (mClickTagstring) {
                performTagClick(mTapX, mTapY);
                return;
            }

            final int motionPosition = mClickMotionPosition;
            if (motionPosition >= mFirstPosition &&
                    motionPosition < mFirstPosition + mDaySlotViewManager.getChildCount()) {
                performItemClick(motionPosition, mTapX, mTapY);
            }
        }
    }

    /**
     * Drives fling, springback and expand scrolling from an OppoOverScroller. Each step is queued
     * with postOnAnimation, and the touch mode decides what run does.
     */
    private class FlingRunnable implements Runnable {
        /**
         * Interval for rechecking the finger's velocity after a touch lands on a running fling.
         */
        private static final int FLYWHEEL_TIMEOUT = 40; // milliseconds

        private final OppoOverScroller mScroller;

        private int mLastFlingY;

        FlingRunnable(Context context) {
            mScroller = new OppoOverScroller(context);
        }

        /**
         * Starts the scroller at 0 for positive velocity or at Integer.MAX_VALUE for negative
         * velocity, so it has the whole 0 to MAX range to travel. Content deltas come from the
         * change of Y between steps.
         */
        void start(int initialVelocity) {
            final int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingY = initialY;
            mScroller.fling(0, initialY, 0, initialVelocity,
                    0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            mTouchMode = TOUCH_MODE_FLING;
            postOnAnimation(this);
        }

        public boolean isFinished() {
            return mScroller.isFinished();
        }

        /**
         * Dispatches on touch mode. FLING moves content and turns an edge hit into overfling, and
         * OVERFLING animates mScrollY back toward 0. SCROLL with the scroller still running, and
         * EXPAND, fall through to the plain scroller-driven scrollBy below.
         */
        public void run() {
            switch (mTouchMode) {
                // Unexpected mode: ends the fling if there is no overscroll, and otherwise only
                // logs and stops stepping.
                default:
                    if (mScrollY == 0) {
                        endFling();
                        return;
                    }
                    Log.i(TAG, "FlingRunnable run into abnormal wrong case: touch mode = " + mTouchMode
                            + ",mScrollY = " + mScrollY);
                    return;
                case TOUCH_MODE_SCROLL: {
                    if (!mScroller.isFinished()) {
                        break;
                    }
                    return;
                }
                case TOUCH_MODE_FLING: {
                    if (mDataChanged) {
                        layoutChildren();
                    }

                    if (mItemCount == 0 || mDaySlotViewManager.getChildCount() == 0) {
                        endFling();
                        return;
                    }

                    final OverScroller scroller = mScroller;
                    boolean more = scroller.computeScrollOffset();
                    final int y = scroller.getCurrY();

                    int delta = mLastFlingY - y;

                    // A positive delta moves content down, so the first child is tracked;
                    // otherwise the last one is. Each step is limited to one view height.
                    if (delta > 0) {
                        mMotionPosition = mFirstPosition;

                        delta = Math.min(mHeight, delta);
                    } else {
                        final int offsetToLast = mDaySlotViewManager.getChildCount() - 1;
                        mMotionPosition = mFirstPosition + offsetToLast;

                        delta = Math.max(-mHeight, delta);
                    }

                    final TagDaySlotView motionView = mDaySlotViewManager.getChildAt(mMotionPosition
                            - mFirstPosition);
                    int oldTop = 0;
                    if (motionView != null) {
                        oldTop = motionView.getTop();
                    }

                    // atEdge with a nonzero delta means the content hit an end. The part not
                    // absorbed becomes overscroll, and if the scroller still had motion,
                    // edgeReached continues it as an overfling.
                    final boolean atEdge = trackMotionScroll(delta, delta);
                    final boolean atEnd = atEdge && (delta != 0);
                    if (atEnd) {
                        if (motionView != null) {

                            // Example: delta 60 while the tracked child moved 20 gives an
                            // overshoot of -40, a pull past the top.
                            final int overshoot = -(delta - (motionView.getTop() - oldTop));

                            overScrollBy(overshoot, mScrollY, mOverscrollDistance);
                        }

                        if (more) {
                            edgeReached(delta);
                        }
                        return;
                    }

                    if (more && !atEnd) {
                        if (atEdge) invalidate();
                        mLastFlingY = y;
                        postOnAnimation(this);
                        if (mTouchMode == TOUCH_MODE_EXPAND) {
                            invalidate();
                        }
                        return;
                    }
                    endFling();
                    return;
                }

                // Overfling moves mScrollY toward the scroller's Y, and a step that crosses zero
                // brings it exactly to 0. A clamp at the limit restarts the springback when
                // nothing crossed. When the scroller crossed zero, the leftover speed instead
                // becomes a content fling in the matching direction.
                case TOUCH_MODE_OVERFLING: {
                    final OverScroller scroller = mScroller;
                    if (scroller.computeScrollOffset()) {
                        final int scrollY = mScrollY;
                        final int currY = scroller.getCurrY();

                        final boolean needChangeMode = ((mScrollY >= 0 && currY <= 0) || (mScrollY <= 0 && currY >= 0));
                        final int deltaY = needChangeMode ? -mScrollY : currY - scrollY;

                        if (overScrollBy(deltaY, scrollY, mOverscrollDistance)) {
                            boolean crossDown = (scrollY <= 0 && currY > 0);
                            boolean crossUp = (scrollY >= 0 && currY < 0);
                            if (!crossDown && !crossUp) {
                                startSpringback();
                                return;
                            }

                            final int velocity = (int) scroller.getCurrVelocity();
                            scroller.abortAnimation();
                            start(crossUp ? -velocity : velocity);
                        } else {
                            invalidate();
                            postOnAnimation(this);
                        }
                    } else if (mScrollY != 0) {
                        startSpringback();
                    } else {
                        endFling();
                    }
                    return;
                }

                case TOUCH_MODE_EXPAND:
                    break;
            }

            // scroll driven by the scroller while scrolling or expanding
            if (mItemCount != 0 && mDaySlotViewManager.getChildCount() != 0) {
                final OverScroller scroller = mScroller;
                boolean more = scroller.computeScrollOffset();
                final int y = scroller.getCurrY();
                // Example: mLastFlingY 0 and Y 420 give delta -420, so content moves 420 up.
                // Deltas are clamped to one view height and go straight to scrollBy, without
                // trackMotionScroll's end limits.
                int delta = mLastFlingY - y;
                if (delta < 0) {
                    delta = Math.max(-mHeight, delta);
                } else {
                    delta = Math.min(mHeight, delta);
                }
                scrollBy(delta);
                if (more) {
                    mLastFlingY = y;
                    invalidate();
                    postOnAnimation(this);
                } else {
                    endFling();
                }
            } else {
                endFling();
            }
        }

        /**
         * springBack targets the range 0 to 0, so the scroller animates from mScrollY to 0. If it
         * reports nothing to do, the mode rests.
         */
        void startSpringback() {
            if (mScroller.springBack(0, mScrollY, 0, 0, 0, 0)) {
                mTouchMode = TOUCH_MODE_OVERFLING;
                invalidate();
                postOnAnimation(this);
            } else {
                mTouchMode = TOUCH_MODE_REST;
            }
        }

        /**
         * Stops stepping and flywheel checks, schedules the bar hide and aborts the scroller. If
         * an expand was running, it clears mIsFling and calls endExpanding to finish the layout.
         */
        void endFling() {
            mTouchMode = TOUCH_MODE_REST;

            mHandler.removeCallbacks(this);
            mHandler.removeCallbacks(mCheckFlywheel);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_SCROLLBAR, HIDE_SCROLLBAR_DELAY);

            mScroller.abortAnimation();
            if (mIsExpanding) {
                mIsFling = false;
                mTouchMode = TOUCH_MODE_DONE_WAITING;
                endExpanding();
            }
        }

        /**
         * Runs a fixed-length scroll for expand. A positive distance starts at 0 and a negative
         * one at Integer.MAX_VALUE, and mIsFling stays set until endFling.
         */
        void startScroll(int distance, int duration) {
            int initialY = distance < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingY = initialY;
            mScroller.startScroll(0, initialY, 0, distance, duration);
            mTouchMode = TOUCH_MODE_EXPAND;
            mIsFling = true;
            postOnAnimation(this);
        }

        /**
         * Hands the scroller the current overscroll and limit so it continues as a bounce, then
         * steps in OVERFLING.
         */
        void edgeReached(int delta) {
            mScroller.notifyVerticalEdgeReached(mScrollY, 0, mOverscrollDistance);
            mTouchMode = TOUCH_MODE_OVERFLING;
            invalidate();
            postOnAnimation(this);
        }

        void flywheelTouch() {
            mHandler.postDelayed(mCheckFlywheel, FLYWHEEL_TIMEOUT);
        }

        /**
         * While a finger rests on a fling, checks every 40 ms. If the finger moves fast enough in
         * the scroller's direction, the fling keeps running. Otherwise it ends, and the gesture
         * becomes overscroll or scroll depending on the old mode.
         */
        private final Runnable mCheckFlywheel = new Runnable() {
            public void run() {
                final int activeId = mActivePointerId;
                final VelocityTracker vt = mVelocityTracker;
                final OverScroller scroller = mScroller;
                if (vt == null || activeId == INVALID_POINTER) {
                    Log.i(TAG, "Direct return : vt = " + vt + ",activeId = " + activeId + ",mScrollY = " + mScrollY);
                    return;
                }

                vt.computeCurrentVelocity(1000, mMaximumVelocity);
                // Negated so a finger moving up gives a positive value, the same sign as a
                // scroller started by such a fling.
                final float yvel = -vt.getYVelocity(activeId);

                if (Math.abs(yvel) >= mMinimumVelocity
                        && scroller.isScrollingInDirection(0, yvel)) {
                    mHandler.postDelayed(this, FLYWHEEL_TIMEOUT);
                } else {
                    final int oldtouchmode = mTouchMode;
                    endFling();
                    if (oldtouchmode == TOUCH_MODE_OVERFLING || oldtouchmode == TOUCH_MODE_OVERSCROLL) {
                        mTouchMode = TOUCH_MODE_OVERSCROLL;
                    } else {
                        mTouchMode = TOUCH_MODE_SCROLL;
                    }
                }
            }
        };
    }

    /**
     * Sends a tap at (x, y) to the day at itemPosition and records it as mClickPosition; returns
     * false if that day is not loaded. A tap inside the pinned title of the first visible day gets
     * the day's top added to y.
     */
    public boolean performItemClick(int itemPosition, float x, float y) {
        boolean handled = true;
        TagDaySlotView child = mDaySlotViewManager.getChildAt(itemPosition - mFirstPosition);
        if (child == null) {
            handled = false;
        } else {
            int tx = Math.round(x);
            int ty = Math.round(y);
            if (itemPosition == mFirstPosition + mVisibleStart && y >= 0 && y < mHeaderHeight - mHeaderY) {
                ty += child.getTop();
            }
            mClickPosition = itemPosition;
            child.onSingleTapUp(tx, ty);
        }
        return handled;
    }

    /**
     * Converts to the strip's coordinates by subtracting the picker's bottom while the picker is
     * on screen. With the picker above the top, the strip sits at 0 and y is used as is.
     */
    private void performTagClick(float x, float y) {

        int tx = Math.round(x);
        int ty = Math.round(y);
        if (mHeaderView.bounds().bottom > 0) {
            ty = ty - mHeaderView.bounds().bottom;
        }
        mTagStringView.onSingleTapUp(tx, ty);
    }

    /**
     * Same coordinate handling as performItemClick, but for a long tap; returns what the day
     * reports. It uses the child without a null check, and CheckForLongPress calls it only when
     * the child is loaded.
     */
    private boolean performLongPress(int itemPosition, float x, float y) {
        TagDaySlotView child = mDaySlotViewManager.getChildAt(itemPosition - mFirstPosition);
        int tx = Math.round(x);
        int ty = Math.round(y);
        if (itemPosition == mFirstPosition + mVisibleStart && y >= 0 && y < mHeaderHeight - mHeaderY) {
            ty += child.getTop();
        }
        mClickPosition = itemPosition;
        return child.onLongTap(tx, ty);
    }

    /**
     * Returns true whether or not the strip handled the long tap.
     */
    private boolean performTagLongPress(float x, float y) {
        int tx = Math.round(x);
        int ty = Math.round(y);
        if (mHeaderView.bounds().bottom > 0) {
            ty = ty - mHeaderView.bounds().bottom;
        }
        mTagStringView.onLongTap(tx, ty);
        return true;
    }

    /**
     * Returns the slot rectangle of the last clicked day moved into this view's coordinates, or an
     * empty rectangle if that day is not loaded. The overload copies into rect and reports
     * success.
     */
    public Rect getSlotRect(int slotIndex) {
        TagDaySlotView child = mDaySlotViewManager.getChildAt(mClickPosition - mFirstPosition);
        Rect rect;
        if (child != null) {
            rect = child.getSlotRect(slotIndex);
            rect.offset(child.getLeft(), child.getTop());
        } else {
            rect = new Rect();
        }
        return rect;
    }

    public boolean getSlotRect(int slotIndex, Rect rect) {
        TagDaySlotView child = mDaySlotViewManager.getChildAt(mClickPosition - mFirstPosition);
        if (child == null) {
            return false;
        } else {
            Rect slotRect = child.getSlotRect(slotIndex);
            slotRect.offset(child.getLeft(), child.getTop());
            rect.set(slotRect);
            return true;
        }
    }

    /**
     * Looks up item within the last clicked day; -1 when that day is not loaded.
     */
    public int getClickItem(Path item) {
        int index = mClickPosition - mFirstPosition;
        int selected;
        if (index < 0 || index >= mDaySlotViewManager.getChildCount()) {
            selected = -1;
        } else {
            TagDaySlotView child = mDaySlotViewManager.getChildAt(index);
            selected = child.getClickItem(item);
        }
        return selected;
    }

    /**
     * A null filter clears the previous target. A non-null filter goes to the last clicked day,
     * which becomes the target so it can be cleared later.
     */
    public void setSlotFilter(AlbumSlotRenderer.SlotFilter slotFilter) {
        if (slotFilter == null && mSlotFilterTarget != null) {
            mSlotFilterTarget.setSlotFilter(null);
            mSlotFilterTarget = null;
        } else {
            int index = mClickPosition - mFirstPosition;
            if (index >= 0 && index < mDaySlotViewManager.getChildCount()) {
                TagDaySlotView child = mDaySlotViewManager.getChildAt(index);
                if (child != null) mSlotFilterTarget = child;
                if (mSlotFilterTarget != null) {
                    mSlotFilterTarget.setSlotFilter(slotFilter);
                    if (slotFilter == null) mSlotFilterTarget = null;
                }
            }
        }
    }

    /**
     * Jumps so the day at position sits at the top. A loaded day is shifted to y 0 and the gap
     * refilled from the other side; an unloaded day causes a full reload from that position at y
     * 0. Nothing happens if it is already the first visible day.
     */
    private void scrollToPosition(int position) {
        if (position != mFirstPosition + mVisibleStart) {
            TagDaySlotView child = mDaySlotViewManager.getChildAt(position - mFirstPosition);
            int offset = 0;
            int count = 0;
            int top;
            int childCount = mDaySlotViewManager.getChildCount();
            if (child != null) {
                offset -= child.getTop();
                offsetChildrenTopAndBottom(offset);
                // Content moved down: children pushed past two heights are cut, and days above are
                // added.
                if (offset > 0) {
                    for (int i = 0; i < childCount; i++) {
                        if (mDaySlotViewManager.getChildAt(i).getTop() > mHeight * 2) {
                            mDaySlotViewManager.removeDayViewFrom(i);
                            break;
                        }
                    }
                    top = mDaySlotViewManager.getChildAt(0).getTop() - mDividerHeight;
                    fillUp(mFirstPosition - 1, top);
                }
                // Content moved up. If the last day is visible and ends above twice the height,
                // content is pulled down so it ends at the bottom edge. Children above one height
                // are then dropped and days below added. Example: height 1000 and last bottom 600
                // give offset 400.
                if (offset < 0) {
                    updateVisibility();
                    if (mFirstPosition + mVisibleEnd == mItemCount - 1) {
                        int end = mDaySlotViewManager.getChildAt(mVisibleEnd).getBottom();
                        if (end < mHeight * 2) {
                            offset = mHeight - end;
                            offsetChildrenTopAndBottom(offset);
                        }
                    }
                    for (int i = childCount - 1; i >= 0; i--) {
                        if (mDaySlotViewManager.getChildAt(i).getBottom() <= -mHeight) {
                            mDaySlotViewManager.removeDayViewAt(i);
                            count += 1;
                        }
                    }
                    if (count > 0) {
                        mFirstPosition += count;
                    }
                    top = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1)
                            .getBottom() + mDividerHeight;
                    fillDown(mFirstPosition + mDaySlotViewManager.getChildCount(), top);
                }
                invalidate();
            } else {
                removeAllChildren();
                fillFromPosition(position, 0);
            }
        }
    }

    /**
     * Collapses any day already expanded, then marks this one, switches to SPECIFIC layout and
     * scrolls over EXPAND_DURATION so the day's top ends just under the strip. Example: top 500
     * and strip 80 give a 420 pixel upward scroll. A day with top 0 does not scroll.
     */
    private void doExpanding(TagDaySlotView dayView) {
        if (mExpandView != null) {
            doUnExpanding(mExpandView);
        }
        mExpandView = dayView;
        mIsExpanding = true;
        mLayoutMode = LAYOUT_SPECIFIC;
        if (mFlingRunnable == null) {
            mFlingRunnable = new FlingRunnable(mContext);
        }
        int distance = mExpandView.getTop();
        if (distance != 0) {
            mFlingRunnable.startScroll(distance - mTagStringView.getHeight(), EXPAND_DURATION);
        }
        mExpandView.startExpanding();
    }

    /**
     * Sets the day's state to 1 and, if it is loaded, starts collapsing it. A day straddling the
     * top with no other expansion uses the special collapse, which also restacks the days above
     * it.
     */
    private void doUnExpanding(TagDaySlotView dayView) {
        if (dayView != null) {
            mUnExpandView = dayView;
            mUnExpandView.setState(1);
            if (mDaySlotViewManager.indexOfChild(dayView) == -1) {
                mUnExpandView = null;
            } else {
                mIsExpanding = true;
                mLayoutMode = LAYOUT_SPECIFIC;
                int distance = mUnExpandView.getTop();
                if (distance < 0 && mUnExpandView.getBottom() > 0 && mExpandView == null) {
                    mSpecialAnimate = true;
                    mUnExpandView.startUnExpanding(true);
                } else {
                    mUnExpandView.startUnExpanding(false);
                }
            }
        }
    }

    public void setTagIndexChangeListener(TagScrollView.TagIndexChangeListener tagListener) {
        mTagIndexChangeListener = tagListener;
    }

    @Override
    public void onLongTapTag() {
        mTagIndexChangeListener.onLongTapTag();
    }

    /**
     * On a new tag from the picker, the strip and add button take the new name and flag and the
     * list listener hears the tag click. The outer listener then gets the change, and the add
     * button takes the picker's index.
     */
    @Override
    public void onTagIndexChange(long newTagFlag, long oldTagFlag, int currentIndex) {
        updateTagAddBtnAndStr(newTagFlag, mHeaderView.getCurrentTagName());
        mListener.onClickTag(newTagFlag);
        mTagIndexChangeListener.onTagIndexChange(newTagFlag, oldTagFlag, currentIndex);
        mTagAddButtonMiddle.setTagScrollIndex(currentIndex);
    }

    public void updateTagAddBtnAndStr(long tagFlag, String tagName) {
        mTagStringView.updateTagString(tagName);
        mTagStringView.setTagFlag(tagFlag);
        mTagStringView.setDataManager(mTagDataManager);
        
        mTagAddButtonMiddle.setTagFlag(tagFlag);
        mTagAddButtonMiddle.setTagScrollIndex(6);
    }

    public void updateTagFlag(long tagFlag) {
        mTagStringView.setTagFlag(tagFlag);
        mTagAddButtonMiddle.setTagFlag(tagFlag);
    }

    @Override
    public void onClickCreateTag(int index) {
        mTagIndexChangeListener.onClickCreateTag(index);
    }

    /**
     * Callbacks to the screen hosting this view. Day views get the same listener for their taps
     * and long taps, and layout reports through it whether the tag has photos.
     */
    public interface Listener {
        void onLongTap(TagDayTimerShaft timerShaft, MediaItem item);

        void onSingleTapUp(TagDayTimerShaft timerShaft, MediaItem item, int mask);

        void onClickTag(long tagflag);

        void onHasPhoto(boolean flag);
    }

    public interface StateListener {
        void OnStateChange(TagDaySlotView tagdaySlotView, int tagDaySlotState);
    }

    /**
     * Renders this view once into a texture of its size and uses it as the background of a new
     * spread effect. The assertion requires root to contain this view.
     */
    public PhotoSpreadEffect buildSpreadEffect(GLView root, GLCanvas canvas) {
        Rect location = new Rect();

        Utils.assertTrue(root.getBoundsOf(this, location));
        Rect fullRect = bounds();
        PhotoSpreadEffect spreadEffect = new PhotoSpreadEffect();
        RawTexture nowtexture = new RawTexture(fullRect.width(), fullRect.height(), true);

        canvas.beginRenderTarget(nowtexture);
        render(canvas);
        canvas.endRenderTarget();

        spreadEffect.setBackground(fullRect, nowtexture);
        return spreadEffect;
    }

    /**
     * Finishes an expand or collapse once the scroller (mIsFling) and the changing day are both
     * done. It relays with fillSpecific and returns to NORMAL layout. It sets mShouldAdjust when
     * the content now starts above the top and ends above the bottom.
     */
    public void endExpanding() {
        if (mIsFling) {
            return;
        }
        if (mExpandView != null && !mExpandView.isExpanding()
                || mUnExpandView != null && !mUnExpandView.isExpanding()) {
            mIsExpanding = false;
            fillSpecific();
            invalidate();
            mSpecialAnimate = false;
            mLayoutMode = LAYOUT_NORMAL;
            if (mUnExpandView != null) {
                mUnExpandView = null;
            }

            if (mVisibleEnd == mDaySlotViewManager.getChildCount() - 1) {
                int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
                int lastBottom = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1).getBottom();
                if (firstTop < 0 && lastBottom < getHeight()) {
                    mShouldAdjust = true;
                }
            }
        }
    }

    /**
     * Locked list of pending runnables. executeActions moves them all to a handler with their
     * delays and empties the list.
     */
    public static final class RunQueue {
        private final ArrayList<HandlerAction> mActions;

        public RunQueue() {
            mActions = new ArrayList<HandlerAction>();
        }

        void post(Runnable action) {
            postDelayed(action, 0);
        }

        void postDelayed(Runnable action, long delayMillis) {
            final HandlerAction handlerAction = new HandlerAction();
            handlerAction.action = action;
            handlerAction.delay = delayMillis;

            synchronized (mActions) {
                mActions.add(handlerAction);
            }
        }

        void removeCallbacks(Runnable action) {
            final HandlerAction handlerAction = new HandlerAction();
            handlerAction.action = action;

            synchronized (mActions) {
                final ArrayList<HandlerAction> actions = mActions;

                // Removes every entry whose runnable equals action, whatever its delay.
                while (actions.remove(handlerAction)) {
                }
            }
        }

        void executeActions(Handler handler) {
            synchronized (mActions) {
                final ArrayList<HandlerAction> actions = mActions;
                final int count = actions.size();

                for (int i = 0; i < count; i++) {
                    final HandlerAction handlerAction = actions.get(i);
                    handler.postDelayed(handlerAction.action, handlerAction.delay);
                }

                actions.clear();
            }
        }

        /**
         * Equality uses only the runnable, which is what lets removeCallbacks match an entry
         * without knowing its delay.
         */
        private static class HandlerAction {
            Runnable action;
            long delay;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                HandlerAction that = (HandlerAction) o;

                return !(action != null ? !action.equals(that.action) : that.action != null);

            }

            @Override
            public int hashCode() {
                int result;
                long temp;
                result = action != null ? action.hashCode() : 0;
                temp = delay;
                result = 31 * result + (int) (temp ^ (temp >>> 32));
                return result;
            }
        }
    }

    private RunQueue getRunQueue() {
        return rq != null ? rq : (rq = new RunQueue());
    }

    /**
     * Queues the step with no delay; it reaches mHandler the next time render runs.
     */
    private void postOnAnimation(Runnable action) {
        getRunQueue().post(action);
    }

    private boolean isEnterAnimationRunning() {
        return mEnterAnimation != null && mEnterAnimation.isActive();
    }

    private class MyDataListener implements AlbumSetDataLoader.DataListener {
        @Override
        public void onContentChanged(int index) {
        }

        /**
         * Reconciles the loaded days with a new day count. One fewer or one more day patches the
         * loaded children in place. Any other change relays from scratch unless the visible days
         * are still in order. The result is laid out through MSG_LAYOUT_CHILDREN.
         */
        @Override
        public void onSizeChanged(int size) {
            int count = mDaySlotViewManager.getChildCount();
            boolean needLayout = false;
            // Data arriving with nothing loaded triggers the enter animation.
            if (!mFirst && count == 0) {
                mFirst = true;
            }
            int addedPos = -1;
            int delPos = -1;
            int childPos;
            TagDaySlotView firstChild;
            TagDaySlotView delChild = null;
            TagDaySlotView child;
            if (count > 0) {
                ArrayList<TagDayTimerShaft> days = mMonth.getSubMediaSet();
                // Deletion: the removed day is the first child whose day the month no longer
                // lists.
                if (mItemCount - size == 1) {
                    for (int i = 0; i < count; i++) {
                        child = mDaySlotViewManager.getChildAt(i);
                        childPos = days.indexOf(child.getDayTimerShaft());
                        if (childPos == -1) {
                            delPos = i;
                            delChild = child;
                            break;
                        }
                    }
                    if (delPos == -1) {
                        needLayout = false;
                    } else {
                        needLayout = true;
                        // If the removed day was the first visible one, the next visible day moves
                        // into its place: at 0, or at the removed day's bottom when day 0 was
                        // first. If it was the only visible day, the previous day moves to 0.
                        if (delPos == mVisibleStart) {
                            if (mVisibleStart < mVisibleEnd) {
                                int top = 0;
                                if (mFirstPosition + mVisibleStart == 0) {
                                    top = mDaySlotViewManager.getChildAt(mVisibleStart).getBottom();
                                }
                                child = mDaySlotViewManager.getChildAt(mVisibleStart + 1);
                                child.layout(child.getLeft(), top);
                            } else if (mVisibleStart > 0) {
                                child = mDaySlotViewManager.getChildAt(mVisibleStart - 1);
                                child.layout(child.getLeft(), 0);
                                mVisibleStart -= 1;
                            }
                        } else if (delPos < mVisibleStart) {
                            mVisibleStart -= 1;
                        }
                        mDaySlotViewManager.removeDayView(delChild);
                        Debugger.d(TAG, "onSizeChanged: delChild = " + delChild);
                        mLayoutMode = LAYOUT_FROM_FIRST_VISIBLE;
                    }
                } else if (size - mItemCount == 1) {
                    firstChild = mDaySlotViewManager.getChildAt(0);
                    dumpAllDayShaft();
                    dumpDaySlotView("onsizechanged , size - mItemCount == 1");
                    int firstPos = days.indexOf(firstChild.getDayTimerShaft());
                    int mFirstTop = firstChild.getTop();
                    int tempHeight = mHeaderView.getHeight() + mTagStringView.getHeight();
                    // A new day before the first loaded one while day 0 is showing at rest: a view
                    // for position mFirstPosition is inserted at index 0 at the first day's top.
                    if ((mFirstPosition == 0) && (mVisibleStart == 0) &&
                            (firstPos > 0) && (mFirstTop <= tempHeight)) {
                        makeAndAddView(mFirstPosition, mFirstTop, true, 0);
                        needLayout = true;
                        mLayoutMode = LAYOUT_FROM_FIRST_VISIBLE;
                    } else {
                        // The first child whose position jumps ahead of firstPos + i marks the
                        // insertion. Example: firstPos 3 with children at 3, 4 and 6 gives
                        // addedPos 2.
                        for (int i = 0; i < count; i++) {
                            child = mDaySlotViewManager.getChildAt(i);
                            childPos = days.indexOf(child.getDayTimerShaft());
                            if (childPos > firstPos + i) {
                                addedPos = i;
                                break;
                            }
                        }
                        // Not inside the loaded range. An insertion above shifts mFirstPosition,
                        // and the relayout is skipped when the nearest loaded end already lies
                        // outside the kept band.
                        if (addedPos == -1) {
                            if (firstPos > mFirstPosition) {
                                mFirstPosition += 1;
                                child = mDaySlotViewManager.getChildAt(0);
                                if (child.getBottom() < -mHeight) {
                                    needLayout = false;
                                } else {
                                    needLayout = true;
                                }
                            } else {
                                child = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1);
                                if (child.getBottom() > mHeight * 2) {
                                    needLayout = false;
                                } else {
                                    needLayout = true;
                                }
                            }
                        } else if (addedPos == 0) {
                            mFirstPosition += 1;
                            needLayout = false;
                        } else {
                            needLayout = true;
                            if (addedPos == mVisibleStart) {
                                makeAndAddView(mFirstPosition + mVisibleStart, 0, true,
                                        mVisibleStart);
                            } else {
                                if (addedPos < mVisibleStart) {
                                    mVisibleStart += 1;
                                }
                                makeAndAddView(mFirstPosition + addedPos, 0, true, addedPos);
                            }
                            mLayoutMode = LAYOUT_FROM_FIRST_VISIBLE;
                        }
                    }
                } else {
                    // Other changes: relayout when the first child's day is gone, when the visible
                    // days no longer hold consecutive positions, or when the count changed at all.
                    firstChild = mDaySlotViewManager.getChildAt(0);
                    int firstPos = days.indexOf(firstChild.getDayTimerShaft());
                    if (firstPos == -1) {
                        needLayout = true;
                    } else {
                        for (int i = mVisibleStart + 1; i <= mVisibleEnd; i++) {
                            child = mDaySlotViewManager.getChildAt(i);
                            childPos = days.indexOf(child.getDayTimerShaft());
                            if (childPos != firstPos + i) {
                                needLayout = true;
                                break;
                            }
                        }
                        if (!needLayout && mItemCount != size) {
                            needLayout = true;
                        }
                    }
                    if (needLayout) {
                        removeAllChildren();
                    }
                }
            } else {
                needLayout = true;
            }

            mItemCount = size;

            if (mItemCount < SHOW_SCROLLBAR_MINIMUN_ITEM) {
                mShowScrollBar = false;
            } else {
                mShowScrollBar = true;
            }
            mTouchScrollView.setItemCount(mItemCount);

            // arg1 1 lets the handler show the empty state when no days remain.
            if (needLayout) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_LAYOUT_CHILDREN;
                msg.arg1 = 1;
                mHandler.sendMessage(msg);
            }
        }
    }

    private void dumpDaySlotView(String hint) {
    }

    private void dumpAllDayShaft() {
    }
}
