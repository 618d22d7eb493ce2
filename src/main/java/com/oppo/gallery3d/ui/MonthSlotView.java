/*
 * Shows one DaysTimerShaft as a vertically scrolling list of per-day DaySlotView children drawn on
 * the GL view tree. DaySlotViewManager holds the attached children, and fillDown and fillUp keep
 * them covering about one view height above to two view heights below the viewport, dropping
 * children that leave that band. Touch events drive a state machine in mTouchMode that moves from
 * tap and long-press detection to dragging, flinging and overscroll with springback, and
 * FlingRunnable advances each animated step through a run queue that render drains into the
 * handler. Size changes from AlbumSetDataLoader either patch the child window in place or post a
 * full relayout, and children call back on expand, collapse and height changes so their siblings
 * are restacked. setData must run before layout, touch or lifecycle calls, because it creates the
 * manager those paths use.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OppoViewConfiguration;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OppoOverScroller;
import android.widget.OverScroller;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.anim.TimerShaftEnterAnimation;
import com.oppo.gallery3d.app.AlbumSetDataLoader;
import com.oppo.gallery3d.app.GalleryActivity;
import android.util.Log;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.DaysTimerShaft;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.map.Location;
import com.oppo.gallery3d.map.MapTitleMaker;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.GalleryUtils;

import java.util.ArrayList;

/**
 * Positions are indexes into the month's sub media sets, child indexes are indexes in
 * mDaySlotViewManager, and child index i always shows position mFirstPosition + i. Child tops and
 * bottoms are in view coordinates before the mScrollY overscroll translation that render applies.
 */
public class MonthSlotView extends GLView implements DaySlotView.Parent {
    private static final String TAG = "MonthSlotView";
    /**
     * onSizeChanged turns the scrollbar on only when the item count is at least this value.
     */
    private static final int SHOW_SCROLLBAR_MINIMUN_ITEM = 30;
    /**
     * Position of child index 0. Every path that adds or removes children at the front (scrollBy,
     * fillUp, layoutRelyView, fillSpecific, scrollToPosition) must update this too, or
     * child-to-position mapping shifts.
     */
    protected int mFirstPosition = 0;
    /**
     * Top used by a LAYOUT_NORMAL relayout; layoutChildren refreshes it from the current first
     * child so relayout keeps the scroll, while layoutChildrenDel resets it to 0.
     */
    private int mFirstTop = 0;
    private int mItemCount = 0;
    /**
     * Child indexes of the first and last visible children, kept by updateVisibility; the end
     * starts at -1 so loops from start to end do nothing before the first layout.
     */
    private int mVisibleStart = 0;
    private int mVisibleEnd = 0 - 1;
    private final Rect mTempRect = new Rect();
    private int mLayoutMode = LAYOUT_NORMAL;
    /**
     * While true, taps and long presses are not delivered, and touch moves and fling frames
     * relayout children before scrolling.
     */
    private boolean mDataChanged = false;
    /**
     * Touch states: REST idle; DOWN finger down before the tap timeout; TAP waiting for long
     * press; DONE_WAITING long press ran unhandled; SCROLL dragging content; FLING content fling;
     * OVERSCROLL dragging while mScrollY is non-zero; OVERFLING animating mScrollY; EXPAND
     * animated scroll during expansion.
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
    private static final int INVALID_POSITION = -1;
    private final GalleryActivity mActivity;
    private TimerShaftEnterAnimation mEnterAnimation;
    private int mTouchMode = TOUCH_MODE_REST;
    private int mActivePointerId = INVALID_POINTER;
    private VelocityTracker mVelocityTracker;
    private FlingRunnable mFlingRunnable;
    /**
     * Sign of the last overscroll drag step: 1 when the finger moved down, -1 when up, 0 when
     * cleared at the start of a new gesture during overfling.
     */
    private int mDirection = 0;
    private DaySlotView.Spec mSpec;
    private final DayTitleLabelMaker mDayTitleLabelMaker;
    private EntryPointTitleMaker.Spec mEntryPntSpec;
    private MapTitleMaker mMapTitleMaker;
    /**
     * Height of the pinned day header drawn by renderHeader, also used to detect taps on that
     * header.
     */
    private int mHeaderHeight;
    private EntryPointTitleMaker mEntryPointMaker;
    private Context mContext;
    protected TimerShaftSelectionManager mSelectionManager;
    private AlbumSetDataLoader mMonthDataAdapter;
    private DaysTimerShaft mMonth;
    private DaySlotViewManager mDaySlotViewManager;
    private Runnable mTouchModeReset;
    private int mHeight;
    private int mWidth;
    private int mTop;
    private int mBottom;
    private int mLeft;
    private int mRight;
    /**
     * Extra vertical offset used only when drawing: negative when content is pulled down past its
     * top, which reveals the entry point strip, and positive past its bottom. overScrollBy keeps
     * it within plus or minus mOverscrollDistance. At rest it is 0, or exactly -ENTRY_POINT_HEIGHT
     * while the strip is held open.
     */
    private int mScrollY;
    private PerformClick mPerformClick;
    private RunQueue rq;
    private CheckForLongPress mPendingCheckForLongPress;
    private Runnable mPendingCheckForTap;
    private int mTapDownPosition;
    private float mTapDownX;
    private float mTapDownY;
    /**
     * Touch slop subtracted from the raw drag distance once scrolling starts, so the content does
     * not jump by the slop.
     */
    private int mMotionCorrection;
    /**
     * Integer.MIN_VALUE marks that no move has been seen since the anchor changed, making
     * scrollIfNeeded use the whole corrected delta instead of a step from the last move.
     */
    private int mLastY;
    private int mMotionX;
    private int mMotionY;
    /**
     * While true, touches are only tracked, taps are not delivered and offsetChildrenTopAndBottom
     * skips its repaint.
     */
    private boolean mIsExpanding = false;
    /**
     * True from startScroll until endFling; endExpanding does nothing while it is set, so the
     * final expansion layout waits for the scroll animation.
     */
    private boolean mIsFling = false;
    /**
     * Set when a collapsing view straddles the top edge; fillSpecific then also restacks and fills
     * the children above it.
     */
    private boolean mSpecialAnimate = false;
    private DaySlotView mExpandView;
    private DaySlotView mUnExpandView;
    private int mMotionPosition;
    /**
     * Set by endExpanding when content ends above the view bottom although the first child is
     * scrolled off the top; the next drag step shifts content down to close the gap instead of
     * scrolling.
     */
    private boolean mShouldAdjust = false;
    private int mBottomPadding = 0;
    /**
     * Remainder of the scrollbar offset division carried between calls, so small content moves add
     * up to whole scrollbar steps.
     */
    private int mOffset = 0;
    private boolean mShowScrollBar = false;
    private boolean mIsActive;
    private TouchScrollView mTouchScrollView;
    /**
     * When true, children outside the visible range are kept resumed as well as the visible ones.
     */
    private boolean mNonVisibleActive;
    private Listener mListener;
    /**
     * Position of the last tapped or long-pressed day, used by getSlotRect, getClickItem and
     * setSlotFilter to find that day's child.
     */
    private int mClickPosition = INVALID_POSITION;
    /**
     * Set when the list first gets content; render consumes it to start the enter animation once.
     */
    private boolean mFirst = false;
    /**
     * While true, touches are not consumed and fillDown skips its visibility update and repaint.
     */
    private boolean mPreAnimating = false;
    /**
     * Set the first frame the entry strip is drawn while pulled down and cleared once mScrollY is
     * back at 0 or above; taps on the strip and the springback that parks it open both require it.
     */
    private boolean mEntryPointAppeared = false;
    private boolean mShowEntryPoint = false;
    private int ENTRY_POINT_HEIGHT;
    /**
     * Four x,y corners of the entry strip trapezoid: bottom left, bottom right, top left, top
     * right.
     */
    private float[] mEntryVertex = new float[4 * 2];
    private DaySlotView mSlotFilterTarget;
    private NinePatchTexture mListDivider;
    private int mDividerHeight;
    public int mOrientation;
    private int mTouchSlop;
    /**
     * Full display height: the largest allowed |mScrollY| and the denominator of the drag damping
     * in calcRealOverScrollDist.
     */
    private int mOverscrollDistance;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    public static final int LAYOUT_NORMAL = 0;
    public static final int LAYOUT_FORCE_TOP = 1;
    public static final int LAYOUT_SPECIFIC = 2;
    public static final int LAYOUT_FROM_ZERO = 3;
    public static final int LAYOUT_FROM_FIRST_VISIBLE = 4;
    private static final boolean DBG = false;
    private static final boolean DBG_DUMP = false;
    private static final boolean DBG_MOVE = false;
    private static final boolean DBG_LAYOUT = false;
    private static final boolean DBG_SIZECHANGE = false;
    private static final boolean DBG_RENDER = false;
    private static final boolean DBG_EXPAND = false;
    private static final boolean DBG_FASTSCROLL = false;
    public static final int EXPAND_DURATION = 800;
    /**
     * Layout and scrollbar visibility changes are posted here, so onLayout, onSizeChanged and
     * height-change callbacks only queue work.
     */
    private Handler mHandler;
    private static final int MSG_LAYOUT_CHILDREN = 1;
    private static final int MSG_SHOW_SCROLLBAR = 2;
    private static final int MSG_HIDE_SCROLLBAR = 3;
    private static final int MSG_LAYOUT_CHILDREN_DEl = 4;
    private TimerShaftCommonTexture mCommonTexture;
    private StateListener mStateListener;
    private static final int HIDE_SCROLLBAR_DELAY = 3000;
    private onScrollBarActionListener monScrollBarActionListener;
    private ScrollDirection mScrollDirection;

    /**
     * Builds the title makers, divider, touch thresholds, handler and listeners; no children or
     * data loader exist until setData.
     */
    public MonthSlotView(GalleryActivity activity, GLView parent, DaySlotView.Spec spec, EntryPointTitleMaker.Spec spc) {
        mActivity = activity;
        mSpec = spec;
        mEntryPntSpec = spc;
        ENTRY_POINT_HEIGHT = mEntryPntSpec.mBgHeight;
        mContext = activity.getAndroidContext();
        mDayTitleLabelMaker = new DayTitleLabelMaker(mActivity, mSpec);

        // The map title maker exists only when the map switch is on, and its state changes repaint
        // this view.
        if (GalleryUtils.SWITCHER_MAP_GALLERY) {
            mMapTitleMaker = new MapTitleMaker(mActivity, spec);
            mMapTitleMaker.setStateListener(new Location.StateListener() {
                @Override
                public void OnStateChange() {
                    invalidate();
                }
            });
        }
        mHeaderHeight = mSpec.slotTopMargin;
        mListDivider = new NinePatchTexture(mContext, R.drawable.day_division);
        mDividerHeight = mListDivider.getHeight();
        mOrientation = mActivity.getResources().getConfiguration().orientation;

        final OppoViewConfiguration vc = OppoViewConfiguration.get(mContext);
        mTouchSlop = vc.getScaledTouchSlop();

        final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // With the limit set to a full screen height, dragging keeps moving mScrollY less and less
        // and stops only after one screen height.
        mOverscrollDistance = dm.heightPixels;
        mMinimumVelocity = OppoViewConfiguration.getMinimumFlingVelocity();
        mMaximumVelocity = VelocityHelper.getMaximumFlingVelocity(mContext);
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case MSG_LAYOUT_CHILDREN:
                    layoutChildren();
                    break;
                case MSG_LAYOUT_CHILDREN_DEl:
                    layoutChildrenDel();
                    break;
                // Showing the bar cancels a pending hide; a hide is posted again when a touch,
                // fling or scrollbar drag ends.
                case MSG_SHOW_SCROLLBAR:
                    mHandler.removeMessages(MSG_HIDE_SCROLLBAR);
                    showScrollBar();
                    break;
                case MSG_HIDE_SCROLLBAR:
                    hideScrollBar();
                    break;
                default:
                    break;
                }
            }
        };

        // State 2 reported by a child starts expanding that child; any other state clears
        // mExpandView and collapses the reporting view.
        mStateListener = new StateListener() {
            public void OnStateChange(DaySlotView view, int state) {
                if (state == 2) {
                    doExpanding(view);
                } else {
                    mExpandView = null;
                    doUnExpanding(view);
                }
            }
        };

        // Touching the scrollbar keeps it visible, releasing it schedules a hide after
        // HIDE_SCROLLBAR_DELAY, and dragging it moves the list so the chosen day becomes the first
        // visible one.
        monScrollBarActionListener = new onScrollBarActionListener() {

            @Override
            public void onTouchStart() {
                mHandler.removeMessages(MSG_HIDE_SCROLLBAR);
            }

            @Override
            public void onTouchFinish() {
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_SCROLLBAR, HIDE_SCROLLBAR_DELAY);
            }

            @Override
            public void onPositionChange(int position) {
                setTouchScrollPosition(position);
                scrollToPosition(position);
            }
        };

        mCommonTexture = new TimerShaftCommonTexture(activity);
        mScrollDirection = new ScrollDirection();
    }

    /**
     * The equality check keeps the same month from being rebuilt. Otherwise the old loader is
     * paused and detached, and a new loader and view manager are built for the new month.
     * mItemCount is not updated here: resume or onSizeChanged set it, and layoutChildren does
     * nothing until then.
     */
    public void setData(DaysTimerShaft month) {
        if (month.equals(mMonth))
            return;

        mExpandView = null;

        // With the entry point enabled, new data starts with the strip fully open.
        if (mShowEntryPoint) {
            mScrollY = -ENTRY_POINT_HEIGHT;
        }

        removeAllChildren();
        mMonth = month;
        if (mMonthDataAdapter != null) {
            mMonthDataAdapter.pause();
            mMonthDataAdapter.setLoadingListener(null);
        }
        mMonthDataAdapter = new AlbumSetDataLoader(mActivity, mMonth, 96);
        mMonthDataAdapter.setModelListener(new MyDataListener());
        mDaySlotViewManager = new DaySlotViewManager(this, mMonth);

        // The new loader starts only if the view is already resumed; otherwise resume() starts it.
        if (mIsActive) {
            mMonthDataAdapter.resume();
        }

        // The layout request reaches onLayout, which posts MSG_LAYOUT_CHILDREN to build the
        // children.
        requestLayout();
    }

    /**
     * The flag is stored only on change, and children are touched only while active: children
     * before and after the visible range are resumed or paused directly, and visible children just
     * receive the flag.
     */
    public void setNonVisibleActive(boolean active) {
        if (mNonVisibleActive != active) {
            mNonVisibleActive = active;

            if (mIsActive) {
                int i;
                DaySlotView view;
                for (i = 0; i < mVisibleStart; i++) {
                    view = mDaySlotViewManager.getChildAt(i);
                    if (view != null) {
                        if (mNonVisibleActive){
                            view.resume(true);
                        } else {
                            view.pause(true);
                        }
                    }
                }
                for (i = mVisibleStart; i <= mVisibleEnd; i++) {
                    view = mDaySlotViewManager.getChildAt(i);
                    if (view != null) {
                        view.setNonVisibleActive(mNonVisibleActive);
                    }
                }
                for (i = mVisibleEnd + 1; i < mDaySlotViewManager.getChildCount(); i++) {
                    view = mDaySlotViewManager.getChildAt(i);
                    if (view != null) {
                        if (mNonVisibleActive){
                            view.resume(true);
                        } else {
                            view.pause(true);
                        }
                    }
                }
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setSelectionManager(TimerShaftSelectionManager selectionManager) {
        mSelectionManager = selectionManager;
    }

    /**
     * Requires setData to have created the manager.
     */
    public void onFocus() {
        mDaySlotViewManager.swingFirstView();
    }

    /**
     * Marks inactive before pausing children so makeAndAddView and updateVisibility stop resuming
     * new ones. Also pauses the loader and map maker and hides the scrollbar at once, dropping any
     * delayed hide.
     */
    public void pause() {
        mIsActive = false;
        if (mMonthDataAdapter != null) {
            mMonthDataAdapter.pause();
        }

        mDaySlotViewManager.pause(mVisibleStart, mVisibleEnd, mNonVisibleActive);

        mHandler.removeMessages(MSG_HIDE_SCROLLBAR);
        hideScrollBar();
        if (mMapTitleMaker != null) {
            mMapTitleMaker.pause();
        }
    }

    /**
     * Recounts items from the month. mFirst is set when the count goes from 0 to positive, so
     * render plays the enter animation on the first frame with content.
     */
    public void resume() {
        mIsActive = true;
        if (mMapTitleMaker != null) {
            mMapTitleMaker.resume();
        }
        if (mMonthDataAdapter != null) {
            mMonthDataAdapter.resume();
        }
        int oldItemCount = mItemCount;
        mItemCount = mMonth.getSubMediaSetCount();

        if ((!mFirst && oldItemCount == 0 && mItemCount > 0)) {
            mFirst = true;
        }

        mDaySlotViewManager.resume();
    }

    /**
     * Removes pending click, touch-reset and fling callbacks from the handler before releasing
     * children, textures and the entry point maker's listeners.
     */
    public void destroy() {
        if (mMonthDataAdapter != null) {
            mMonthDataAdapter.setLoadingListener(null);
        }

        if (mPerformClick != null) {
            mHandler.removeCallbacks(mPerformClick);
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
        if (mMapTitleMaker != null) {
            mMapTitleMaker.recycleAll();
        }

        if (mEntryPointMaker != null) {
            mEntryPointMaker.unregisterSharedPrefListener();
            mEntryPointMaker.unregisterContentObserver();
            mEntryPointMaker.recycle();
            mEntryPointMaker = null;
        }

    }

    /**
     * Top limit below this view's top bound plus the pinned header height.
     */
    public int getFallbackTopLimit() {
        return mHeaderHeight + mBounds.top;
    }

    /**
     * Returns false only while pre-animating; every other event is consumed. Down starts tap
     * detection or catches a running fling, move scrolls or overscrolls, up clicks, flings or
     * springs back, and cancel or pointer changes reset state.
     */
    @Override
    protected boolean onTouch(MotionEvent m) {
        if (mPreAnimating) {
            return false;
        } else {
            final int action = m.getAction();
            // One tracker serves a gesture; it is recycled on up and on most cancels and recreated
            // on the next event.
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(m);
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears the direction history that startSpringback reads.
                mScrollDirection.clean();
                if (!mIsExpanding) {
                    switch (mTouchMode) {
                    // Touching during an overfling stops it; with mScrollY already 0 the gesture
                    // continues as a content drag, otherwise as an overscroll drag from the
                    // current finger spot.
                    case TOUCH_MODE_OVERFLING:
                        mFlingRunnable.endFling();
                        if (mScrollY == 0) {
                            mTouchMode = TOUCH_MODE_SCROLL;
                            mDirection = 0;
                        } else {
                            mTouchMode = TOUCH_MODE_OVERSCROLL;
                        }
                        mMotionX = (int) m.getX();
                        mMotionY = mLastY = (int) m.getY();
                        mMotionCorrection = 0;
                        mActivePointerId = m.getPointerId(0);
                        break;
                    default:
                        break;
                    }
                    final int x = (int) m.getX();
                    final int y = (int) m.getY();
                    mActivePointerId = m.getPointerId(0);

                    // The touch y is shifted by mScrollY to match where children are drawn under
                    // the overscroll translation.
                    int motionPosition = findMotionRow(mScrollY + y);

                    // A touch on a row outside a fling starts tap detection: CheckForTap fires
                    // after the tap timeout unless the finger moves or lifts first.
                    if (mTouchMode != TOUCH_MODE_FLING && motionPosition >= 0) {
                        mTouchMode = TOUCH_MODE_DOWN;
                        if (mPendingCheckForTap == null) {
                            mPendingCheckForTap = new CheckForTap();
                        }
                        mTapDownPosition = motionPosition;
                        mTapDownX = x;
                        if (!mIsExpanding) {
                            mTapDownY = mScrollY + y;
                            mHandler.postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());
                        }
                    } else if (mTouchMode == TOUCH_MODE_FLING) {
                        mTouchMode = TOUCH_MODE_SCROLL;
                        mMotionCorrection = 0;
                        mFlingRunnable.flywheelTouch();
                
                    } else if (mTouchMode == TOUCH_MODE_REST && y < ENTRY_POINT_HEIGHT
                            && mShowEntryPoint && mEntryPointAppeared) {
                        mTouchMode = TOUCH_MODE_DOWN;
                    }
                    mMotionX = x;
                    mMotionY = y;
                    mMotionPosition = motionPosition;

                    // The next move then uses the whole delta from mMotionY.
                    mLastY = Integer.MIN_VALUE;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // If the active pointer is no longer present, tracking falls back to the first
                // pointer.
                int pointerIndex = m.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1) {
                    pointerIndex = 0;
                    mActivePointerId = m.getPointerId(pointerIndex);
                }
                final int y = (int) m.getY(pointerIndex);
                // Children are relaid out before the drag step applies when data has changed.
                if(mDataChanged){
                    layoutChildren();
                }
                // While a child expands, only the anchor follows the finger, so no scroll step
                // builds up.
                if (mIsExpanding) {
                    mMotionY = y;
                    return true;
                }
                switch (mTouchMode) {
                case TOUCH_MODE_DOWN:
                case TOUCH_MODE_TAP:
                case TOUCH_MODE_DONE_WAITING:
                    startScrollIfNeeded(y);
                    break;
                case TOUCH_MODE_SCROLL:
                case TOUCH_MODE_OVERSCROLL:
                    scrollIfNeeded(y);
                    break;
                default:
                    break;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (!mIsExpanding) {
                    // Releasing a plain touch while content is partly pulled down, but not exactly
                    // at the open strip, springs back instead of clicking.
                    if (mTouchMode == TOUCH_MODE_DOWN && mScrollY < 0 && mScrollY != -ENTRY_POINT_HEIGHT) {
                        springbackWhenTouchUp();
                    } else {
                        switch (mTouchMode) {
                        case TOUCH_MODE_DOWN:
                        case TOUCH_MODE_TAP:
                        case TOUCH_MODE_DONE_WAITING:
                            // Tap release: a click is set up when a child is under the down
                            // position, or when the touch is in the open entry strip.
                            final int motionPosition = mMotionPosition;
                            final DaySlotView child = mDaySlotViewManager.getChildAt(motionPosition - mFirstPosition);
                            final float x = m.getX();
                            final float y = m.getY();
                            // The strip counts only when no child was hit, the screen y is inside
                            // the strip height and the strip is enabled and shown.
                            final boolean inEntryPnt = (child == null) && (y < ENTRY_POINT_HEIGHT) && (mShowEntryPoint) && (mEntryPointAppeared);

                            if (child != null || inEntryPnt) {
                                if (mPerformClick == null) {
                                    mPerformClick = new PerformClick();
                                }
                                final PerformClick performClick = mPerformClick;
                                performClick.mClickMotionPosition = motionPosition;
                                performClick.mTapX = x;
                                performClick.mTapY = mScrollY + y;

                                // Released before the tap or long-press check fired: that check is
                                // cancelled, a relayout shows the pressed state, and the click
                                // runs after the pressed-state duration through mTouchModeReset.
                                // The method returns here, so the velocity tracker stays until the
                                // next gesture.
                                if (mTouchMode == TOUCH_MODE_DOWN || mTouchMode == TOUCH_MODE_TAP) {
                                    if (mHandler != null) {
                                        mHandler.removeCallbacks(mTouchMode == TOUCH_MODE_DOWN ? mPendingCheckForTap
                                                : mPendingCheckForLongPress);
                                    }
                                    mLayoutMode = LAYOUT_NORMAL;
                                    if (!mDataChanged) {
                                        mTouchMode = TOUCH_MODE_TAP;
                                        layoutChildren();
                                        if (mTouchModeReset != null) {
                                            mHandler.removeCallbacks(mTouchModeReset);
                                        }
                                        // A fresh runnable replaces any pending one, so only the
                                        // last tap's click runs.
                                        mTouchModeReset = new Runnable() {
                                            @Override
                                            public void run() {
                                                mTouchMode = TOUCH_MODE_REST;
                                                if (!mDataChanged) {
                                                    performClick.run();
                                                }
                                            }
                                        };
                                        mHandler.postDelayed(mTouchModeReset,
                                                ViewConfiguration.getPressedStateDuration());
                                    } else {
                                        mTouchMode = TOUCH_MODE_REST;
                                    }
                                    return true;
                                }
                                if (!mDataChanged) {
                                    performClick.run();
                                }
                            }
                            // DONE_WAITING means the long press was not handled, so the click
                            // above ran at once.
                            mTouchMode = TOUCH_MODE_REST;
                            break;
                        case TOUCH_MODE_SCROLL:
                            final int childCount = mDaySlotViewManager.getChildCount();
                            if (childCount > 0) {
                                final int firstChildTop = mDaySlotViewManager.getChildAt(0).getTop();
                                final int lastChildBottom = mDaySlotViewManager.getChildAt(childCount - 1).getBottom();
                                final int contentBottom = getHeight() ;

                                // contentBottom equals getHeight(), so the last test compares the
                                // last bottom with 0. Rest without fling only when the first item
                                // sits at or below the top, more items exist than children, and
                                // the last child ends at or above 0.
                                if (mFirstPosition == 0 && firstChildTop >= 0 && mFirstPosition + childCount < mItemCount && lastChildBottom <= getHeight() - contentBottom) {
                                    mTouchMode = TOUCH_MODE_REST;
                                } else {
                                    final VelocityTracker velocityTracker = mVelocityTracker;
                                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                                    final int initialVelocity = (int) velocityTracker.getYVelocity(mActivePointerId);
                                    // A fling needs speed above the minimum and must not start
                                    // when the first or last child sits exactly at the overscroll
                                    // limit. The velocity is negated because the scroller's y
                                    // moves against the finger.
                                    if (Math.abs(initialVelocity) > mMinimumVelocity
                                            && ((mFirstPosition != 0 || firstChildTop != 0 - mOverscrollDistance) && (mFirstPosition + childCount != mItemCount || lastChildBottom != mOverscrollDistance + contentBottom))) {
                                        if (mFlingRunnable == null) {
                                            mFlingRunnable = new FlingRunnable(mContext);
                                        }
                                        mFlingRunnable.start(-initialVelocity);
                                    } else {
                                        mTouchMode = TOUCH_MODE_REST;
                                        // endFling schedules the scrollbar hide itself; without a
                                        // runnable the hide is scheduled here.
                                        if (mFlingRunnable != null) 
                                            mFlingRunnable.endFling();
                                        else
                                            mHandler.sendEmptyMessageDelayed(MSG_HIDE_SCROLLBAR, HIDE_SCROLLBAR_DELAY);
                                    }
                                }
                            } else {
                                mTouchMode = TOUCH_MODE_REST;
                            }
                            break;
                        case TOUCH_MODE_OVERSCROLL:
                            // An overscroll drag released springs back, possibly parking at the
                            // open entry strip.
                            springbackWhenTouchUp();
                            break;
                        default:
                            break;
                        }
                    }
                    // Every non-expanding release repaints, cancels any pending long press and
                    // recycles the tracker.
                    invalidate();
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mPendingCheckForLongPress);
                    }
                    recycleVelocityTracker();
                    mActivePointerId = INVALID_POINTER;
                }
                break;
            }
            // Cancel springs back an overscroll drag, leaves a running overfling alone, and
            // otherwise returns to rest with a scheduled scrollbar hide.
            case MotionEvent.ACTION_CANCEL:
                switch (mTouchMode) {
                case TOUCH_MODE_OVERSCROLL:
                    if (mFlingRunnable == null) {
                        mFlingRunnable = new FlingRunnable(mContext);
                    }
                    mFlingRunnable.startSpringback();
                    break;
                case TOUCH_MODE_OVERFLING:
                    break;
                default:
                    mTouchMode = TOUCH_MODE_REST;
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mPendingCheckForLongPress);
                        mHandler.sendEmptyMessageDelayed(MSG_HIDE_SCROLLBAR, HIDE_SCROLLBAR_DELAY);
                    }
                    recycleVelocityTracker();
                    break;
                }
                mActivePointerId = INVALID_POINTER;
                break;
            // A new pointer becomes the active one and re-anchors the drag at its position, so the
            // content does not jump to it.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = m.getActionIndex();
                final int id = m.getPointerId(index);
                final int x = (int) m.getX(index);
                final int y = (int) m.getY(index);
                mMotionCorrection = 0;
                mActivePointerId = id;
                mMotionX = x;
                mMotionY = y;
                int motionPosition = findMotionRow(mScrollY + y);
                if (motionPosition >= 0) {
                    mMotionPosition = motionPosition;
                }
                mLastY = y;
                break;
            }
            // After the lifted pointer is replaced, the row and last y are re-anchored at the new
            // pointer's y.
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(m);
                final int y = mMotionY;
                final int motionPosition = findMotionRow(mScrollY + y);
                if (motionPosition >= 0) {
                    mMotionPosition = motionPosition;
                }
                mLastY = y;
                break;
            }
            default:
                break;
            }
        }
        return true;
    }

    /**
     * Starts the springback that moves mScrollY back to 0 or to the open entry strip; the runnable
     * is created on first use.
     */
    private void springbackWhenTouchUp() {
        if (mFlingRunnable == null) {
            mFlingRunnable = new FlingRunnable(mContext);
        }
        final VelocityTracker velocityTracker = mVelocityTracker;
        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        final int initialVelocity = (int) velocityTracker.getYVelocity(mActivePointerId);
        if (Math.abs(initialVelocity) > mMinimumVelocity) {
            
        }
        mFlingRunnable.startSpringback();
    }

    /**
     * If the lifted pointer was the active one, tracking moves to whichever of the first two
     * pointers remains, re-anchored at its position.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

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
     * Scans from the last child upward and returns the position of the first child whose top is at
     * or above y. Example with tops 0, 500 and 900: y 600 gives mFirstPosition + 1. A y below
     * every bottom still gives the last child; a y above the first top, or no children, gives
     * INVALID_POSITION.
     */
    private int findMotionRow(int y) {
        int childCount = mDaySlotViewManager.getChildCount();
        if (childCount > 0) {
            for (int i = childCount - 1; i >= 0; i--) {
                DaySlotView v = mDaySlotViewManager.getChildAt(i);

                if (y >= v.getTop()) {
                    return mFirstPosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Same as findMotionRow, but a y above all children falls back to the last child's position.
     * INVALID_POSITION is returned only when there are no children.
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
     * Returns true when a drag starts. Beyond the slop the mode becomes SCROLL with the slop as
     * correction, or OVERSCROLL with none if already overscrolled. Within the slop, an overscroll
     * that is not parked at the open strip starts moving at once.
     */
    private boolean startScrollIfNeeded(int y) {
        final int deltaY = y - mMotionY;
        final int distance = Math.abs(deltaY);
        final boolean overscroll = mScrollY != 0;

        if (distance > mTouchSlop) {
            if (overscroll) {
                mTouchMode = TOUCH_MODE_OVERSCROLL;
                mMotionCorrection = 0;
            } else {
                mTouchMode = TOUCH_MODE_SCROLL;
                // Example: slop 16 and the finger 40 px below the anchor gives correction 16, so
                // the first step scrolls 24.
                mMotionCorrection = deltaY > 0 ? mTouchSlop : -mTouchSlop;
            }
            
            if (mHandler != null) {
                mHandler.removeCallbacks(mPendingCheckForLongPress);
            }
            scrollIfNeeded(y);
        } else if (overscroll && mScrollY != -ENTRY_POINT_HEIGHT) {
            mTouchMode = TOUCH_MODE_OVERSCROLL;
            mMotionCorrection = 0;
            
            if (mHandler != null) {
                mHandler.removeCallbacks(mPendingCheckForLongPress);
            }
            scrollIfNeeded(y);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Applies one move to the content while in SCROLL or to mScrollY while in OVERSCROLL, moving
     * between the two when an edge is hit or mScrollY crosses zero.
     */
    private void scrollIfNeeded(int y) {
        int incrementalDeltaY;
        final int rawDeltaY = y - mMotionY;
        final int deltaY = rawDeltaY - mMotionCorrection;
        incrementalDeltaY = deltaY;
        // After the first move the step is the change since the last move; deltaY stays the total
        // since the anchor.
        if (mLastY != Integer.MIN_VALUE) {
            incrementalDeltaY = y - mLastY;
        }
        if (mTouchMode == TOUCH_MODE_SCROLL) {
            if (y != mLastY) {
                int motionIndex;
                // The row under the finger, or the middle child when none, is watched to measure
                // how far the content really moved.
                if (mMotionPosition >= 0) {
                    motionIndex = mMotionPosition - mFirstPosition;
                } else {
                    motionIndex = mDaySlotViewManager.getChildCount() / 2;
                }

                int motionViewPrevTop = 0;
                DaySlotView motionView = mDaySlotViewManager.getChildAt(motionIndex);
                if (motionView != null) {
                    motionViewPrevTop = motionView.getTop();
                }
                // After an expansion left content ending above the bottom, this step only shifts
                // content down. delta is the larger of firstTop and lastBottom - mHeight: with
                // firstTop -300, lastBottom 800 and mHeight 1000 it is -200, so content moves down
                // 200.
                if (mShouldAdjust) {
                    int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
                    int lastBottom = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1).getBottom();
                    if (firstTop < 0 && lastBottom - mHeight < 0) {
                        int delta = Math.max(firstTop, lastBottom - mHeight);
                        scrollBy(-delta);
                    }
                    mShouldAdjust = false;
                } else {
                    boolean atEdge = false;
                    // trackMotionScroll returns true when the content is already at an edge in the
                    // step's direction.
                    if (incrementalDeltaY != 0) {
                        atEdge = trackMotionScroll(deltaY, incrementalDeltaY);
                    }
                    motionView = mDaySlotViewManager.getChildAt(motionIndex);
                    if (motionView != null) {
                        final int motionViewRealTop = motionView.getTop();
                        if (atEdge) {
                            // The part of the step the content did not absorb becomes overscroll,
                            // damped by how far mScrollY already is. Example: a 30 px downward
                            // step at the top with no content movement gives -30, so mScrollY
                            // becomes about -30 from 0.
                            int overscroll = -incrementalDeltaY - (motionViewRealTop - motionViewPrevTop);
                            overscroll = calcRealOverScrollDist(overscroll);
                            overScrollBy(overscroll, mScrollY, mOverscrollDistance);
                            // Once the limit is reached the tracker is cleared, so release
                            // measures no speed.
                            if (Math.abs(mOverscrollDistance) == Math.abs(mScrollY)) {
                                if (mVelocityTracker != null) {
                                    mVelocityTracker.clear();
                                }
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
            // Overscroll drag: the step moves mScrollY, damped, unless it would cross zero. Then
            // only the part back to 0 moves mScrollY, the rest scrolls content and the mode
            // returns to SCROLL. Example: mScrollY -20 and a 50 px upward step: mScrollY goes to 0
            // and content scrolls up 30.
            final int oldScroll = mScrollY;
            final int newScroll = oldScroll - incrementalDeltaY;
            final int newDirection = y > mLastY ? 1 : -1;
            // The direction history lets startSpringback tell whether the last motion was upward.
            mScrollDirection.push(-incrementalDeltaY);
            if (mDirection == 0) {
                mDirection = newDirection;
            }
            int overScrollDistance = calcRealOverScrollDist(-incrementalDeltaY);
            if ((newScroll < 0 && oldScroll >= 0) || (newScroll > 0 && oldScroll <= 0)) {
                overScrollDistance = -oldScroll;
                incrementalDeltaY += overScrollDistance;
            } else {
                incrementalDeltaY = 0;
            }
            if (overScrollDistance != 0) {
                overScrollBy(overScrollDistance, mScrollY, mOverscrollDistance);
            }
            // A remainder is left only when zero was crossed.
            if (incrementalDeltaY != 0) {
                if (mScrollY != 0) {
                    mScrollY = 0;
                    invalidate();
                }
                trackMotionScroll(incrementalDeltaY, incrementalDeltaY);
                mTouchMode = TOUCH_MODE_SCROLL;
                final int motionPosition = findClosestMotionRow(mScrollY + y);
                mMotionCorrection = 0;
                mMotionY = y;
                mMotionPosition = motionPosition;
            }
            mLastY = y;
            mDirection = newDirection;
            mHandler.sendEmptyMessage(MSG_SHOW_SCROLLBAR);
        }
    }

    /**
     * Moves content by the step and refills the band. Returns true only for an edge: no children,
     * or first item already at the top moving down, or all items loaded and last bottom within the
     * view moving up, with a non-zero step.
     */
    boolean trackMotionScroll(int deltaY, int incrementalDeltaY) {
        final int childCount = mDaySlotViewManager.getChildCount();
        if (childCount == 0) {
            return true;
        }
        final int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
        final int lastBottom = mDaySlotViewManager.getChildAt(childCount - 1).getBottom();
        // Room left before the band's ends (one height above, two below). Example: mHeight 1000,
        // firstTop -1500 gives 500 above; a larger step triggers fillGap.
        final int spaceAbove = 0 - mHeight - firstTop;
        final int spaceBelow = lastBottom - mHeight * 2;

        // Steps are clamped to one view height so a single move cannot skip past the band.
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

        final int firstPosition = mFirstPosition;
        final boolean cannotScrollDown = (firstPosition == 0 && firstTop >= 0 && incrementalDeltaY >= 0);
        final boolean cannotScrollUp = (mDaySlotViewManager.getChildCount() + firstPosition >= mItemCount && lastBottom <= getHeight() && incrementalDeltaY <= 0);

        if (cannotScrollDown || cannotScrollUp) {
            return incrementalDeltaY != 0;
        }

        // Outside LAYOUT_FROM_FIRST_VISIBLE, the step is trimmed so the first item stops at top 0
        // and the last item stops at the view bottom. Example: first item at -10 and a 40 px step
        // down moves it only 10.
        if (mLayoutMode != LAYOUT_FROM_FIRST_VISIBLE) {
            if (firstPosition == 0 && firstTop + incrementalDeltaY > 0) {
                incrementalDeltaY = 0 - firstTop;
            }
            if (mDaySlotViewManager.getChildCount() + firstPosition == mItemCount && lastBottom + incrementalDeltaY < getHeight()) {
                incrementalDeltaY = getHeight() - lastBottom;
            }
        }
        dumpDaySlotView("in trackmontionscroll before scrollby");
        scrollBy(incrementalDeltaY);
        dumpDaySlotView("in trackmontionscroll after scrollby");

        final boolean down = incrementalDeltaY < 0;
        int absIncrementalDeltaY = Math.abs(incrementalDeltaY);
        // down means the content moved up, so fillGap appends below; otherwise it prepends above.
        if (spaceAbove < absIncrementalDeltaY || spaceBelow < absIncrementalDeltaY) {
            fillGap(down);
            dumpDaySlotView("in trackmontionscroll after fillGap");
        }

        return false;
    }

    /**
     * Drops children the move will push out of the band, then shifts the rest. Only front removals
     * change mFirstPosition. Always returns false.
     */
    boolean scrollBy(int incrementalDeltaY) {
        boolean down = incrementalDeltaY < 0;

        int count = 0;
        // Moving up: leading children whose bottom is below -step - height end above -height after
        // the move. Example: step -100, height 1000 removes bottoms under -900.
        if (down) {
            final int top = -incrementalDeltaY - getHeight();
            int i = 0;
            for (i = 0; i < mDaySlotViewManager.getChildCount(); i++) {
                DaySlotView child = mDaySlotViewManager.getChildAt(i);
                if (child.getBottom() < top) {
                    count++;
                    mDaySlotViewManager.removeDayViewAt(i);
                    i--;
                } else {
                    break;
                }
            }
        } else {
            // Moving down: trailing children whose top is past 2*height - step end beyond two
            // heights after the move.
            final int bottom = getHeight() * 2 - incrementalDeltaY;
            int i = 0;
            int childCount = mDaySlotViewManager.getChildCount();
            for (i = childCount - 1; i >= 0; i--) {
                DaySlotView child = mDaySlotViewManager.getChildAt(i);
                if (child.getTop() > bottom) {
                    count++;
                    mDaySlotViewManager.removeDayViewAt(i);
                } else {
                    break;
                }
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
     * Scales a drag step by the fraction of overscroll room left. Example: limit 2000 and mScrollY
     * -500 turn 40 into 30; at the limit the result is 0.
     */
    private int calcRealOverScrollDist(int dist) {
        return (int) (dist * (1 - Math.abs(mScrollY) * 1.0f / mOverscrollDistance));
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Moves every child by the offset, pins the first item back to top 0 if it moved below the
     * top, refreshes visibility and moves the scrollbar in proportion.
     */
    private void offsetChildrenTopAndBottom(int offset) {
        int i;
        for (i = 0; i <= mDaySlotViewManager.getChildCount(); i++) {
            final DaySlotView dayView = mDaySlotViewManager.getChildAt(i);
            if (dayView != null) {
                dayView.layout(dayView.getLeft(), dayView.getTop() + offset);
            }
        }
        dumpDaySlotView("in offsetChildrenTopAndBottom after layout every child");

        // If the first child is the month's first day and moved below the top, it is put back at 0
        // and the children below are refilled, so no gap opens above the list.
        DaySlotView dayView = mDaySlotViewManager.getChildAt(0);
        if (dayView != null && mMonth.getSubMediaSet().indexOf(dayView.getDayTimerShaft()) == 0) {
            if (dayView.getTop() > 0) {
                dayView.layout(dayView.getLeft(), 0);
                fillDown(1, dayView.getBottom() + mDividerHeight);
            }
        }

        dumpDaySlotView("in offsetChildrenTopAndBottom, before updateVisibility");
        updateVisibility();
        dumpDaySlotView("in offsetChildrenTopAndBottom, after updateVisibility");

        int height = 0;
        for (i = 0; i < mDaySlotViewManager.getChildCount(); i++) {
            DaySlotView child = mDaySlotViewManager.getChildAt(i);
            height += child.getHeight();
        }
        // Scrollbar step = offset*unit*childCount plus the carried remainder, divided by the
        // children's total height. Example: offset 100, unit 4, 5 children, height 5000: tmp
        // reaches 2000, 4000, then 6000, which moves the bar 1 and keeps 1000.
        if (mShowScrollBar && height != 0) {
            final int unit = mTouchScrollView.getUnitHeight();
            final int tmp = offset * unit * mDaySlotViewManager.getChildCount() + mOffset;
            final int delta = tmp / height;
            mOffset = tmp % height;
            mTouchScrollView.offsetScrollBar(delta);
        }

        if (!mIsExpanding) {
            invalidate();
        }
    }

    /**
     * Sets mScrollY to scrollY + deltaY clamped to plus or minus maxOverScrollY and returns
     * whether clamping happened; it repaints only when the value changes.
     */
    private boolean overScrollBy(int deltaY, int scrollY, int maxOverScrollY) {
        int newScrollY = scrollY + deltaY;
        final int top = -maxOverScrollY;
        final int bottom = maxOverScrollY;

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
            invalidate();
        }
        return clampedY;
    }

    /**
     * The bar starts hidden, and its touch listener is attached here. onSizeChanged uses this
     * view, so it must be set before data arrives.
     */
    public void setScrollBar(TouchScrollView view) {
        mTouchScrollView = view;
        hideScrollBar();
        mTouchScrollView.setOnScrollBarActionListener(monScrollBarActionListener);
    }

    /**
     * Shown only when the item count reached the scrollbar threshold.
     */
    public void showScrollBar() {
        if (mShowScrollBar && mTouchScrollView != null && VISIBLE != mTouchScrollView.getVisibility()) {
            mTouchScrollView.setVisibility(VISIBLE);
        }
    }

    public void hideScrollBar() {
        if (mTouchScrollView != null && INVISIBLE != mTouchScrollView.getVisibility()) {
            mTouchScrollView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Records the bounds and defers child layout to the handler.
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
        // When the orientation changed and the layout changed, all children but the first are
        // dropped, so the next layout refills them measured for the new width.
        if (mOrientation != orientation && changed) {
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

    // child's height changed, should layout and place all the items after the
    // one
    public synchronized void onChildHeightChange(DaySlotView child) {
        // Anchors the resized child at the edge that keeps the visible part steady, then refills
        // its neighbours from it. A child whose day left the data is removed and the list rebuilt
        // from the top.
        int index = mDaySlotViewManager.indexOfChild(child);
        if (index == -1) {
            Log.w(TAG, "onChildHeightChange: can't find " + child);
            return;
        }

        // The child's data index can be -1 when its day was deleted; the rebuild message resets
        // mFirstTop to 0.
        int position = mMonth.getSubMediaSet().indexOf(child.getDayTimerShaft());
        if (position == -1) {
            mDaySlotViewManager.removeDayView(child);
            mLayoutMode = LAYOUT_NORMAL; // means we should rebuild from top
            mHandler.sendEmptyMessage(MSG_LAYOUT_CHILDREN_DEl);
            return;
        }

        // Old bounds are read before onMeasure changes the height.
        int top = child.getTop();
        int bottom = child.getBottom();
        child.onMeasure(mWidth, mHeight);

        // For the first visible child: if it straddles the top and its new height reaches past the
        // old bottom, the bottom is kept, unless the old top was exactly 0 and it is not
        // expanding. Otherwise it moves to top 0. Example: top -200, bottom 300, new height 800
        // gives top -500, bottom 300.
        if (index == mVisibleStart) {
            if (top <= 0 && bottom > 0) {
                if (bottom - child.getHeight() <= 0) {
                    if (!child.isInExpand()) {
                        if (top < 0)
                            child.layout(child.getLeft(), bottom - child.getHeight());
                        else
                            child.layout(child.getLeft(), top);
                    } else {
                        child.layout(child.getLeft(), bottom - child.getHeight());
                    }
                } else {
                    child.layout(child.getLeft(), 0);
                }
            } else if (top >= 0) {
                child.layout(child.getLeft(), top);
            } else if (bottom > 0) {
                throw new RuntimeException("onChildHeightChange: need more (else if...)old Top and Bottom is(" + top + "," + bottom + "), but Height is " + child.getHeight());
            } else {
                child.layout(child.getLeft(), bottom - child.getHeight());
            }
            fillDown(position + 1, child.getBottom() + mDividerHeight);
            fillUp(position - 1, child.getTop() - mDividerHeight);
        } else if (index > mVisibleStart) {
            child.layout(child.getLeft(), top);
            fillDown(position + 1, child.getBottom() + mDividerHeight);
        } else {
            // Children above the visible start keep their bottom and push the preceding ones up.
            child.layout(child.getLeft(), bottom - child.getHeight());
            fillUp(position - 1, child.getTop() - mDividerHeight);
        }
    }

    /**
     * Created lazily at first render, because the strip width is the view width and the maker
     * needs the GL canvas.
     */
    private void initEntryPointTex(GalleryActivity activity, GLCanvas canvas) {
        EntryPointTitleMaker.Spec spc = mEntryPntSpec;
        spc.mBgWidth = getWidth();
        mEntryPointMaker = new EntryPointTitleMaker(mActivity, spc);
        mEntryPointMaker.setGLCanvas(canvas);
        mEntryPointMaker.registerSharedPrefListener();
        mEntryPointMaker.registerContentObserver(mHandler);
    }

    public void setShowEntryPoint(boolean show) {
        mShowEntryPoint = show;
        invalidate();
    }

    /**
     * Draws the strip as a trapezoid that widens as it opens. Returns true when a texture is not
     * ready yet, so render asks for another frame.
     */
    private boolean renderEntryPoint(GLCanvas canvas) {
        boolean complete = false;

        // h is how far the strip is open, clamped to its height.
        int h = -mScrollY;
        if (h > ENTRY_POINT_HEIGHT) {
            h = ENTRY_POINT_HEIGHT;
        }

        // Bottom edge spans the width at y = H; top edge is inset by d = (1 - ratio)*w/4 at y = (1
        // - ratio)*H. Example: H 200, w 1000, mScrollY -100: ratio 0.5, d 125, top edge from 125
        // to 875 at y 100.
        final int w = getWidth();
        float ratio = h * 1.0f / ENTRY_POINT_HEIGHT;
        float ratioRev = 1.0f - ratio;
        final float d = ratioRev * 0.25f * w;
        mEntryVertex[0] = 0;
        mEntryVertex[1] = ENTRY_POINT_HEIGHT;
        mEntryVertex[2] = w;
        mEntryVertex[3] = ENTRY_POINT_HEIGHT;
        mEntryVertex[4] = d;
        mEntryVertex[5] = ratioRev * ENTRY_POINT_HEIGHT;
        mEntryVertex[6] = w - d;
        mEntryVertex[7] = mEntryVertex[5];

        // The main texture gets ratio to the fourth power and the second texture half the squared
        // remainder. At ratio 0.5 these are 0.0625 and 0.125.
        float temp = ratio * ratio;
        ratio = temp * temp;
        temp = ratioRev * ratioRev;
        ratioRev = temp;

        TrapeziformTexture bt;
        if (mEntryPointMaker == null) {
            initEntryPointTex(mActivity, canvas);
        }

        bt = mEntryPointMaker.getTexture(false);
        if (bt != null) {
            bt.draw(canvas, mEntryVertex, ratio);
        } else {
            complete = true;
        }
        
        // The second texture is drawn only while the strip is partly open.
        if (mScrollY > -ENTRY_POINT_HEIGHT && mScrollY < 0) {
            bt = mEntryPointMaker.getTexture(true);
            if (bt != null) {
                bt.draw(canvas, mEntryVertex, ratioRev / 2);
            } else {
                complete = true;
            }
        }
        
        return complete;
    }

    /**
     * Drains the run queue into the handler, so animation steps posted with postOnAnimation run
     * after this frame. Then it draws background, optional entry strip, children with dividers,
     * and the pinned header. Nothing beyond the background is drawn while there are no items or
     * children.
     */
    @Override
    protected void render(GLCanvas canvas) {
        getRunQueue().executeActions(mHandler);
        canvas.fillRect(0, 0, getWidth(), getHeight(), mSpec.background);

        boolean invalidate = false;

        // The enter animation starts once, when mFirst was set by resume or onSizeChanged.
        if (mItemCount > 0 && mDaySlotViewManager.getChildCount() > 0) {
            if (mFirst) {
                mFirst = false;

                if (mEnterAnimation == null && 
                        !GalleryUtils.isR5Version() &&
                        !GalleryUtils.isR1207Version()) {
                    mEnterAnimation = new TimerShaftEnterAnimation(getWidth());
                }

                if (mEnterAnimation != null) {
                    mEnterAnimation.start();
                }
            }
            if (mEnterAnimation != null) {
                invalidate |= mEnterAnimation.calculate(AnimationTime.get());
            }

            int count = mDaySlotViewManager.getChildCount();

            // The strip is drawn whenever content is pulled down, and marked as appeared from that
            // frame on.
            if (mShowEntryPoint) {
                if (mScrollY < 0 && count > 0) {
                    if (!mEntryPointAppeared) {
                        mEntryPointAppeared = true;

                        // Shifting by -mScrollY - H puts the strip just above the content top;
                        // fully open at mScrollY = -H, it covers y 0 to H.
                        canvas.translate(-mScrollX, -mScrollY - ENTRY_POINT_HEIGHT);
                        invalidate |= renderEntryPoint(canvas);
                        canvas.translate(mScrollX, mScrollY + ENTRY_POINT_HEIGHT);
                    } else if (mEntryPointAppeared) {
                        canvas.translate(-mScrollX, -mScrollY - ENTRY_POINT_HEIGHT);
                        invalidate |= renderEntryPoint(canvas);
                        canvas.translate(mScrollX, mScrollY + ENTRY_POINT_HEIGHT);
                    }
                }
    
                // Returning to or past the top rest position hides the strip for click and
                // springback logic.
                if (mScrollY >= 0) {
                    mEntryPointAppeared = false;
                }
            }
            // Children and dividers are drawn under the overscroll offset.
            canvas.translate(0, -mScrollY, 0);

            Rect bounds = mTempRect;
            bounds.left = mSpec.dividerMargin;
            bounds.right = mWidth - mSpec.dividerMargin;
            // fullScreenVisibility becomes false when every item is laid out and the last one ends
            // above the bottom, or exactly at it with no overscroll. Then every child, the last
            // one too, gets a divider below.
            boolean fullScreenVisibility = true;
            if (count > 0 && mFirstPosition == 0 && 
                    mVisibleStart == 0 && mVisibleEnd == mItemCount - 1) {
                DaySlotView view = mDaySlotViewManager.getChildAt(mVisibleEnd);
                if (view != null) {
                    if (view.getBottom() < mHeight) {
                        fullScreenVisibility = false;
                    } else {
                        if (view.getBottom() == mHeight && mScrollY == 0) {
                            fullScreenVisibility = false;
                        }
                    }
                }
            }

            if (count > 0 && mScrollY < 0) {
                bounds.bottom = 0;
                bounds.top = -mDividerHeight;
            }
            DaySlotView child;

            // Only children with height are drawn. Visibility 8 is skipped, and visibility 4 only
            // refreshes its active window.
            for (int i = 0; i < count; i++) {
                child = mDaySlotViewManager.getChildAt(i);
                if (child != null && child.getHeight() > 0 && child.getVisibility() != 8) {
                    if (child.getVisibility() == 4){
                        child.updateActiveWindow();
                    } else {
                        invalidate |= renderItem(canvas, child, i);
                        int bottom = child.getBottom();
                        // A divider goes under each child ending above the view bottom, except the
                        // last when content fills the screen.
                        if (bottom < mHeight && (!fullScreenVisibility  || i != count - 1)) {
                            bounds.top = bottom;
                            bounds.bottom = mDividerHeight + bottom;
                            drawDivider(canvas, bounds);
                        }
                    }
                }
            }

            // When content fills the screen and is pulled past its bottom, a divider is drawn at
            // the view bottom.
            if (count > 0 && mScrollY > 0 && fullScreenVisibility) {
                bounds.top = mHeight;
                bounds.bottom = mHeight + mDividerHeight;
                drawDivider(canvas, bounds);
            }

            // The header is drawn after undoing the overscroll offset, so it stays pinned at the
            // view top.
            canvas.translate(0, mScrollY, 0);

            if (count > 0) {
                invalidate |= renderHeader(canvas);
            }
            if (invalidate) {
                invalidate();
            }
            super.render(canvas);
        }
    }

    private void drawDivider(GLCanvas canvas, Rect bounds) {
        mListDivider.draw(canvas, bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    /**
     * Applies the enter animation for this index, draws the child at its origin, and tells it
     * whether it is the first visible one. Returns whether the child is still animating.
     */
    private boolean renderItem(GLCanvas canvas, DaySlotView daySlotView, int i) {
        boolean animaing = false;
        canvas.save(3);
        if (isEnterAnimationRunning()) {
            if (mEnterAnimation != null) {
                mEnterAnimation.apply(canvas, i);
            }
        }
        canvas.translate(daySlotView.getLeft(), daySlotView.getTop());
        animaing |= daySlotView.render(canvas, i == mVisibleStart);
        canvas.restore();
        return animaing;
    }

    /**
     * Last vertical shift of the pinned header, 0 or negative; performItemClick and
     * performLongPress use it to detect taps on the header.
     */
    private int mHeaderY;

    /**
     * Draws the first visible day's title over the top of the list on the background color. When
     * that day's bottom rises within the header height, the header is pushed up by the difference.
     * Example: header 120 and bottom 80 give mHeaderY -40.
     */
    private boolean renderHeader(GLCanvas canvas) {
        boolean running = false;
        DaySlotView daySlotView = mDaySlotViewManager.getChildAt(mVisibleStart);

        if (daySlotView == null) {
            return running;
        }

        int bottom = daySlotView.getBottom();
        canvas.save(2);

        if (isEnterAnimationRunning()) {
            if (mEnterAnimation != null) {
                mEnterAnimation.apply(canvas, mVisibleStart);
            }
        }
        if (mScrollY >= 0) {
            mHeaderY = 0;
            int tmp = bottom - mHeaderHeight;
            if (tmp < 0) {
                mHeaderY = tmp;
            }
            canvas.translate(0, mHeaderY);
        } else {
            // While pulled down, the header follows the day's top shifted by the pull, so it moves
            // with the content.
            canvas.translate(daySlotView.getLeft(), daySlotView.getTop() - mScrollY);
        }
        canvas.fillRect(0, 0, getWidth(), mHeaderHeight, mSpec.background);
        running |= daySlotView.renderTitle(canvas);
        canvas.restore();
        return running;
    }

    /**
     * Runs only with at least one item. Modes other than NORMAL, SPECIFIC and FROM_FIRST_VISIBLE
     * do nothing.
     */
    private synchronized void layoutChildren() {
        if (mItemCount < 1) {
            return;
        }

        switch (mLayoutMode) {
        case LAYOUT_NORMAL:
            if (mDaySlotViewManager.getChildCount() != 0) {
                mFirstTop = mDaySlotViewManager.getChildAt(0).getTop();
            }
            // fillDown reuses children that are already attached and only places them again.
            fillFromTop(mFirstTop);
            break;
        case LAYOUT_SPECIFIC:
            fillSpecific();
            break;
        case LAYOUT_FROM_FIRST_VISIBLE:
            fillFromFirstVisible();
            break;
        default:
            break;
        }
    }

    /**
     * Same dispatch as layoutChildren, but a NORMAL layout restarts at top 0 when children exist;
     * used after a deleted day is removed.
     */
    private synchronized void layoutChildrenDel() {
        if (mItemCount < 1) {
            return;
        }

        switch (mLayoutMode) {
        case LAYOUT_NORMAL:
            if (mDaySlotViewManager.getChildCount() != 0) {
                mFirstTop = 0;
            }
            fillFromTop(mFirstTop);
            break;
        case LAYOUT_SPECIFIC:
            fillSpecific();
            break;
        case LAYOUT_FROM_FIRST_VISIBLE:
            fillFromFirstVisible();
            break;
        default:
            break;
        }

    }

    /**
     * Restacks the children after and before the first visible one around it, fills both ends of
     * the band, then closes a gap below the last item if the first item is scrolled off the top.
     */
    private void fillFromFirstVisible() {
        layoutRelyView(mVisibleStart, true);
        layoutRelyView(mVisibleStart, false);
        int startOffset = 0;
        int count = mDaySlotViewManager.getChildCount();
        if (count > 0) {
            startOffset = mDaySlotViewManager.getChildAt(count - 1).getBottom() + mDividerHeight;
        }
        fillDown(mFirstPosition + count, startOffset);
        startOffset = 0;
        if (count > 0) {
            startOffset = mDaySlotViewManager.getChildAt(0).getTop() - mDividerHeight;
        }
        fillUp(mFirstPosition - 1, startOffset);
        // Example: firstTop -300, lastBottom 800, mHeight 1000 gives delta -200, and content moves
        // down 200 so the last bottom meets the view bottom. The mode is still FROM_FIRST_VISIBLE
        // here, so trackMotionScroll skips its edge trimming.
        int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
        int lastBottom = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1).getBottom();
        if (firstTop < 0 && lastBottom - mHeight < 0) {
            int delta = Math.max(firstTop, lastBottom - mHeight);
            trackMotionScroll(-delta, -delta);
        }
        // Later layouts return to NORMAL.
        mLayoutMode = LAYOUT_NORMAL;
    }

    /**
     * Clamps the first position to 0 to mItemCount - 1 before filling from it.
     */
    private void fillFromTop(int top) {
        mFirstPosition = Math.min(mFirstPosition, mItemCount - 1);
        if (mFirstPosition < 0) {
            mFirstPosition = 0;
        }
        fillDown(mFirstPosition, top);
    }

    @SuppressWarnings("unused")
    private void fillFromBottom(int bottom) {
        if (mItemCount > 0) {
            fillUp(mItemCount - 1, bottom);
        }
    }

    /**
     * Fills down from position with its top at top, then up from the previous position with its
     * bottom at the same line.
     */
    private void fillFromPosition(int position, int top) {
        fillDown(position, top);
        fillUp(position - 1, top);
    }

    /**
     * down means content moved up: append children below the last one. Otherwise prepend above the
     * first, or from the view bottom when there are none.
     */
    private void fillGap(boolean down) {
        int count = mDaySlotViewManager.getChildCount();
        if (down) {
            int startOffset = 0;
            if (count > 0) {
                startOffset = mDaySlotViewManager.getChildAt(count - 1).getBottom() + mDividerHeight;
            }
            fillDown(mFirstPosition + count, startOffset);
        } else {
            int paddingBottom = 0;
            int startOffset = (count > 0) ? mDaySlotViewManager.getChildAt(0).getTop() - mDividerHeight : (getHeight() - paddingBottom);
            fillUp(mFirstPosition - 1, startOffset);
        }
    }

    /**
     * Relays out after an expand or collapse step. The three cases are expanding only, collapsing
     * only, or both at once.
     */
    private void fillSpecific() {
        // Expanding only: children after the expanding view are stacked below it and the band is
        // filled down.
        if (mExpandView != null && mUnExpandView == null) {
            layoutRelyView(mExpandView, true);
            DaySlotView view = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1);
            if (view != null) {
                int nextTop = view.getBottom() + mDividerHeight;
                fillDown(mFirstPosition + mDaySlotViewManager.getChildCount(), nextTop);
            }
        }

        // Collapsing only: restack and fill below, and when it straddled the top also restack and
        // fill above.
        if (mExpandView == null && mUnExpandView != null) {
            layoutRelyView(mUnExpandView, true);
            int startOffset = 0;
            int count = mDaySlotViewManager.getChildCount();
            if (count > 0) {
                startOffset = mDaySlotViewManager.getChildAt(count - 1).getBottom() + mDividerHeight;
            }
            fillDown(mFirstPosition + count, startOffset);
            if (mSpecialAnimate) {
                layoutRelyView(mUnExpandView, false);
                startOffset = 0;
                if (count > 0) {
                    startOffset = mDaySlotViewManager.getChildAt(0).getTop() - mDividerHeight;
                }
                fillUp(mFirstPosition - 1, startOffset);
            }
        }

        // Both at once: siblings are stacked edge to edge by height around the expanding view,
        // children leaving the band are dropped, mFirstPosition moves by the front removals, and
        // the band is filled down again.
        if (mExpandView != null && mUnExpandView != null) {
            int index = mDaySlotViewManager.indexOfChild(mExpandView);
            int nextTop = mExpandView.getBottom();
            int nextBottom = mExpandView.getTop();
            int count = 0;
            for (int i = index - 1; i >= 0; i--) {
                DaySlotView view = mDaySlotViewManager.getChildAt(i);
                nextBottom -= view.getHeight();
                view.layout(view.getLeft(), nextBottom);
            }
            for (int i = index + 1; i < mDaySlotViewManager.getChildCount(); i++) {
                DaySlotView view = mDaySlotViewManager.getChildAt(i);
                view.layout(view.getLeft(), nextTop);
                nextTop += view.getHeight();
            }

            int i;
            for (i = 0; i < mDaySlotViewManager.getChildCount(); i++) {
                DaySlotView view = mDaySlotViewManager.getChildAt(i);
                if (view.getBottom() < -mHeight) {
                    count++;
                    mDaySlotViewManager.removeDayViewAt(i);
                    i--;
                } else {
                    break;
                }
            }
            for (i = mDaySlotViewManager.getChildCount() - 1; i >= 0; i--) {
                DaySlotView view = mDaySlotViewManager.getChildAt(i);
                if (view.getTop() > mHeight * 2) {
                    mDaySlotViewManager.removeDayViewAt(i);
                } else {
                    break;
                }
            }
            mFirstPosition += count;

            int startOffset = 0;

            startOffset = (mDaySlotViewManager.getChildCount() > 0) ? mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1).getBottom() + mDividerHeight : 0;
            fillDown(mFirstPosition + mDaySlotViewManager.getChildCount(), startOffset);
            return;
        }
    }

    /**
     * Restacks siblings after (down) or before the given child from its current edges. The index
     * overloads look up the child and do nothing when it is absent.
     */
    private void layoutRelyView(DaySlotView relyView, boolean down) {
        int relyViewIndex = mDaySlotViewManager.indexOfChild(relyView);
        layoutRelyView(relyView, relyViewIndex, down);
    }

    private void layoutRelyView(int relyViewIndex, boolean down) {
        DaySlotView relyView = mDaySlotViewManager.getChildAt(relyViewIndex);
        layoutRelyView(relyView, relyViewIndex, down);
    }

    private void layoutRelyView(DaySlotView relyView, int relyViewIndex, boolean down) {
        if (null == relyView) {
            return;
        }

        // Down: the first follower starts at the view's bottom, each later one a divider below the
        // previous, and the manager is asked to remove from the first follower whose top passes
        // two view heights.
        if (down) {
            int nextTop = relyView.getBottom();
            for (int i = relyViewIndex + 1; i < mDaySlotViewManager.getChildCount(); i++) {
                DaySlotView view = mDaySlotViewManager.getChildAt(i);
                view.layout(view.getLeft(), nextTop);
                nextTop = view.getBottom() + mDividerHeight;
                if (view.getTop() > mHeight * 2) {
                    mDaySlotViewManager.removeDayViewFrom(i);
                }
            }
        } else {
            // Up: each preceding child ends a divider above the next, and removals for children
            // ending above -mHeight move mFirstPosition forward.
            int nextBottom = relyView.getTop();
            int count = 0;
            for (int i = relyViewIndex - 1; i >= 0; i--) {
                DaySlotView view = mDaySlotViewManager.getChildAt(i);
                nextBottom -= mDividerHeight;
                view.layout(view.getLeft(), nextBottom - view.getHeight());
                nextBottom = view.getTop();
                if (view.getBottom() < -mHeight) {
                    mDaySlotViewManager.removeDayViewFrom(i);
                    count++;
                }
            }
            if (count > 0) {
                mFirstPosition += count;
            }
        }
    }

    /**
     * Adds or places children downward from pos at nextTop until two view heights are covered or
     * positions run out. Positions without data are skipped without moving nextTop.
     */
    private void fillDown(int pos, int nextTop) {
        int end = (mBottom - mTop) * 2;
        // The limit is recomputed after each add because the loop can attach children.
        int limit = Math.max(mItemCount, mDaySlotViewManager.getChildCount());
        while (nextTop < end && pos < limit) {
            DaySlotView view = makeAndAddView(pos, nextTop, true);
            if (view != null) {
                nextTop = view.getBottom() + mDividerHeight;
            }
            pos++;
            limit = Math.max(mItemCount, mDaySlotViewManager.getChildCount());
        }

        // When the band overflows, children after the last position placed are removed. Example:
        // mFirstPosition 3 and the loop stopping at pos 8 remove everything from child index 5.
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
        // The visibility update and repaint are skipped while pre-animating.
        if (!mPreAnimating) {
            updateVisibility();
            invalidate();
        }
    }

    /**
     * Adds or places children upward from pos, each ending at nextBottom, until the top reaches
     * -mHeight or position 0 is placed. The next position after the stop becomes the first
     * position.
     */
    private void fillUp(int pos, int nextBottom) {
        int end = mTop - mBottom;
        while (nextBottom > end && pos >= 0) {
            DaySlotView view = makeAndAddView(pos, nextBottom, false);
            if (view != null) {
                nextBottom = view.getTop() - mDividerHeight;
            }
            pos--;
        }
        // When the loop stopped above the old first position, the children in between are dropped
        // from the front. Example: first 2, fillUp(5) placing 5 and 4 then stopping at 3 removes 2
        // children, and 4 becomes first.
        if (mFirstPosition < pos + 1) {
            int delta = pos + 1 - mFirstPosition;
            for (int i = 0; i < delta; i++) {
                mDaySlotViewManager.removeDayViewAt(0);
            }
        }
        mFirstPosition = pos + 1;
        updateVisibility();
        invalidate();
    }

    private DaySlotView makeAndAddView(int pos, int nextTop, boolean down) {
        return makeAndAddView(pos, nextTop, down, -1);
    }

    /**
     * Returns null when pos has no day. The view is taken from the manager's cached views for that
     * day, or created, wired to the shared makers and listeners, and cached.
     */
    private DaySlotView makeAndAddView(int pos, int nextTop, boolean down, int index) {
        DaySlotView daySlotView = null;
        DayTimerShaft dayshaft = (DayTimerShaft) mMonth.getSubMediaSet(pos);
        if (dayshaft == null) {
            return null;
        }

        dumpAllDayShaft();

        daySlotView = mDaySlotViewManager.getScrapView(dayshaft);
        if (daySlotView == null) {
            daySlotView = new DaySlotView(mActivity, dayshaft, this, mSelectionManager, mSpec,
                    mCommonTexture);
            daySlotView.setMaker(mDayTitleLabelMaker, mMapTitleMaker);
            daySlotView.setListener(mListener);
            daySlotView.setStateListener(mStateListener);
            mDaySlotViewManager.addScrapView(daySlotView, dayshaft);
        }
        // An unattached view is appended (down), prepended (up) or inserted at the given child
        // index.
        if (daySlotView != null && daySlotView.mParentGLView == null) {
            if (index == -1) {
                if (down) {
                    mDaySlotViewManager.addDayView(daySlotView, -1);
                } else {
                    mDaySlotViewManager.addDayView(daySlotView, 0);
                }
            } else {
                mDaySlotViewManager.addDayView(daySlotView, index);
            }
        }
        // Called before the null check below, so it relies on the view never being null at this
        // point.
        daySlotView.setNonVisibleActive(mNonVisibleActive);

        if (daySlotView != null) {
            boolean preAnimatingVisible = mPreAnimating && pos < mVisibleStart && pos > mVisibleEnd;
            if (!preAnimatingVisible) {
                // Measured with the view size and placed by its top when filling down or its
                // bottom when filling up, then resumed when active.
                daySlotView.onMeasure(mWidth, mHeight);
    
                if (down) {
                    daySlotView.layout(0, nextTop);
                } else {
                    daySlotView.layout(0, nextTop - daySlotView.getHeight());
                }
                if (mIsActive) {
                    daySlotView.resume(true);
                }
            }
        }
        return daySlotView;
    }

    /**
     * Clears children and restarts positions at 0; used before rebuilding from scratch.
     */
    private void removeAllChildren() {
        if (mDaySlotViewManager != null) {
            mDaySlotViewManager.removeAllChildren();
        }
        mFirstPosition = 0;
    }

    // Marks children inside the view bounds visible and tracks the first and last visible index
    private void updateVisibility() {
        // A child is visible when it overlaps the range 0 to mHeight. Visible children are
        // resumed, the one straddling the top becomes mVisibleStart, and the one crossing the
        // bottom becomes mVisibleEnd, or the last child when none does.
        boolean fullScreen = false;
        for (int i = 0; i < mDaySlotViewManager.getChildCount(); i++) {
            DaySlotView child = mDaySlotViewManager.getChildAt(i);
            if (child.getBottom() >= 0 && child.getTop() <= mHeight) {
                child.setVisibility(0);
                if (!child.isActive()) {
                    child.resume(true);
                }
                // mVisibleStart keeps its old value if no child straddles the top.
                if (child.getTop() <= 0 && child.getBottom() > 0) {
                    mVisibleStart = i;
                    if (mShowScrollBar) {
                        setTouchScrollPosition(mFirstPosition + mVisibleStart);
                    }
                }
                if (child.getTop() < mHeight && child.getBottom() >= mHeight) {
                    fullScreen = true;
                    mVisibleEnd = i;
                }
            } else {
                child.setVisibility(4);
            }
        }
        if (!fullScreen) {
            mVisibleEnd = mDaySlotViewManager.getChildCount() - 1;
        }
    }

    /**
     * Reacts to loader size changes by patching the child window for single insertions or removals
     * where it can, and otherwise posting a full relayout.
     */
    private class MyDataListener implements AlbumSetDataLoader.DataListener {
        @Override
        public void onContentChanged(int index) {
        }

        /**
         * Compares the old mItemCount with the new size. One removed item, one added item and any
         * other change each take a separate path; with no children a rebuild is always posted.
         */
        @Override
        public void onSizeChanged(int size) {
            boolean needRebuild = false;
            int count = mDaySlotViewManager.getChildCount();

            if (!mFirst && count == 0) {
                mFirst = true;
            }

            if (count > 0) {
                ArrayList<DayTimerShaft> days = mMonth.getSubMediaSet();
                // One day removed: the first child whose day is no longer in the data is removed,
                // and layout continues from the first visible child. If no attached child lost its
                // day, nothing is rebuilt.
                if (mItemCount - size == 1) {
                    DaySlotView delChild = null;
                    int removedPos = -1;
                    for (int i = 0; i < count; i++) {
                        DaySlotView child = mDaySlotViewManager.getChildAt(i);
                        if (days.indexOf(child.getDayTimerShaft()) == -1) {
                            removedPos = i;
                            delChild = child;
                            break;
                        }
                    }
                    if (removedPos == -1) {
                        needRebuild = false;
                    } else {
                        needRebuild = true;
                        // When the removed child was the first visible one, a neighbour is moved
                        // to top 0: the next child if more are visible, otherwise the previous one
                        // (which becomes the visible start), or the next one when it was child 0.
                        if (removedPos == mVisibleStart) {
                            if (mVisibleStart < mVisibleEnd) {
                                DaySlotView child = mDaySlotViewManager.getChildAt(mVisibleStart + 1);

                                child.layout(child.getLeft(), 0);
                            } else {
                                if (mVisibleStart > 0) {
                                    DaySlotView child = mDaySlotViewManager.getChildAt(mVisibleStart - 1);
                                    child.layout(child.getLeft(), 0);
                                    mVisibleStart--;
                                } else if (mVisibleStart == 0) {
                                    DaySlotView child = mDaySlotViewManager.getChildAt(mVisibleStart + 1);
                                    child.layout(child.getLeft(), 0);
                                }
                            }
                        } else if (removedPos < mVisibleStart) {
                            // Removing a child above the visible start shifts that start back one
                            // index.
                            mVisibleStart--;
                        }
                        mDaySlotViewManager.removeDayView(delChild);
                        Debugger.d(TAG, "onSizeChanged: delChild = " + delChild);
                        mLayoutMode = LAYOUT_FROM_FIRST_VISIBLE;
                    }
                } else if (size - mItemCount == 1) {
                    // One day added. At the very top with the old first day moved to index 1 or
                    // later, the new day's view is inserted as child 0 at top 0.
                    DaySlotView firstChild = mDaySlotViewManager.getChildAt(0);
                    int firstPos = days.indexOf(firstChild.getDayTimerShaft());
                    int mFirstTop = firstChild.getTop();
                    if (mFirstPosition == 0 && mVisibleStart == 0 && firstPos > 0 && mFirstTop == 0) {
                        needRebuild = true;
                        makeAndAddView(mFirstPosition, 0, true, 0);
                        mLayoutMode = LAYOUT_FROM_FIRST_VISIBLE;
                    } else {
                        // Otherwise the insertion point is the first child whose data index is
                        // ahead of firstPos + i.
                        int addedPos = -1;
                        for (int i = 0; i < count; i++) {
                            DaySlotView child = mDaySlotViewManager.getChildAt(i);
                            int childPos = days.indexOf(child.getDayTimerShaft());
                            if (childPos > firstPos + i) {
                                addedPos = i;
                                break;
                            }
                        }
                        if (addedPos == -1) {
                            // Inserted before the window: positions shift by one, and a rebuild is
                            // needed only if the first child is still within the band.
                            if (firstPos > mFirstPosition) {
                                mFirstPosition++;
                                DaySlotView child = mDaySlotViewManager.getChildAt(0);
                                if (child.getBottom() < -mHeight) {
                                    needRebuild = false;
                                } else {
                                    needRebuild = true;
                                }
                            } else {
                                // Inserted after the window: a rebuild is needed only if the last
                                // child does not already reach past two view heights.
                                DaySlotView child = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1);
                                if (child.getBottom() > mHeight * 2) {
                                    needRebuild = false;
                                } else {
                                    needRebuild = true;
                                }
                            }
                        } else {
                            if (addedPos == 0) {
                                mFirstPosition++;
                                needRebuild = false;
                            } else {
                                needRebuild = true;
                                // Inserted inside the window: a view is added at that child index,
                                // and the visible start moves when the insertion is above it.
                                if (addedPos == mVisibleStart) {
                                    makeAndAddView(mFirstPosition + mVisibleStart, 0, true, mVisibleStart);
                                } else {
                                    if (addedPos < mVisibleStart) {
                                        mVisibleStart++;
                                    }
                                    makeAndAddView(mFirstPosition + addedPos, 0, true, addedPos);
                                }
                                mLayoutMode = LAYOUT_FROM_FIRST_VISIBLE;
                            }
                        }
                    }
                } else {
                    // Other changes: the children are rebuilt from scratch if the first child's
                    // day is gone or any visible child's index no longer matches firstPos + i.
                    DaySlotView firstChild = mDaySlotViewManager.getChildAt(0);
                    int firstPos = days.indexOf(firstChild.getDayTimerShaft());
                    if (firstPos != -1) {
                        for (int i = mVisibleStart + 1; i <= mVisibleEnd; i++) {
                            DaySlotView child = mDaySlotViewManager.getChildAt(i);
                            int childPos = days.indexOf(child.getDayTimerShaft());
                            if (childPos != firstPos + i) {
                                needRebuild = true;
                                break;
                            }
                        }
                    } else {
                        needRebuild = true;
                    }
                    if (needRebuild == true) {
                        removeAllChildren();
                    }
                }
            } else {
                needRebuild = true;
            }

            // The new count also decides scrollbar use: shown from SHOW_SCROLLBAR_MINIMUN_ITEM
            // items upward.
            mItemCount = size;
            if (mItemCount < SHOW_SCROLLBAR_MINIMUN_ITEM) {
                mShowScrollBar = false;
            } else {
                mShowScrollBar = true;
            }

            // mTouchScrollView is used without a null check, so setScrollBar must have been called
            // first.
            mTouchScrollView.setItemCount(mItemCount);
            if (needRebuild) {
                mHandler.sendEmptyMessage(MSG_LAYOUT_CHILDREN);
            }
        }
    }

    /**
     * Runs after the long-press timeout with the tap-down position and content coordinates. If
     * that day is still attached, the long press goes to it; handled returns to rest, unhandled
     * leaves DONE_WAITING so release still clicks.
     */
    private final class CheckForLongPress implements Runnable {
        int mClickMotionPosition;
        float mTapX;
        float mTapY;

        @Override
        public void run() {
            final DaySlotView child = mDaySlotViewManager.getChildAt(mClickMotionPosition - mFirstPosition);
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
     * Delivers the click recorded at release. mTapY is in content coordinates (screen y plus
     * mScrollY).
     */
    private class PerformClick implements Runnable {
        int mClickMotionPosition;
        float mTapX;
        float mTapY;

        @Override
        public void run() {
            // Clicks are dropped while a child expands and while content is partly pulled, except
            // when parked exactly at the open strip.
            if (!mDataChanged && !mIsExpanding &&
                    (mScrollY >= 0 || mScrollY == -ENTRY_POINT_HEIGHT)) {
                // mTapY minus mScrollY gives the screen y, so a tap on the strip goes to
                // onClickTagEntryPoint; otherwise the position must still be attached.
                if (mShowEntryPoint && mEntryPointAppeared &&
                        mTapY - mScrollY < ENTRY_POINT_HEIGHT) {
                    mListener.onClickTagEntryPoint();
                } else if (mClickMotionPosition >= mFirstPosition && 
                        mClickMotionPosition < mFirstPosition + 
                        mDaySlotViewManager.getChildCount()) {
                    performItemClick(mClickMotionPosition, mTapX, mTapY);
                }
            }
        }
    }

    /**
     * Runs after the tap timeout. If the finger is still down on an attached row, it relayouts for
     * the pressed state and schedules the long-press check with the down coordinates.
     */
    final class CheckForTap implements Runnable {
        @Override
        public void run() {
            if (mTouchMode == TOUCH_MODE_DOWN) {
                mTouchMode = TOUCH_MODE_TAP;
                final DaySlotView child = mDaySlotViewManager.getChildAt(mMotionPosition - mFirstPosition);
                if (child != null) {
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
     * Sends a tap to the day at position, or returns false if that day is not attached. y passes
     * through unchanged except for taps on the pinned header of the first visible day, where the
     * child's top is added. Example: child top -300 and y 50 give -250.
     */
    public boolean performItemClick(int position, float x, float y) {
        final DaySlotView child = mDaySlotViewManager.getChildAt(position - mFirstPosition);

        if (child == null) {
            return false;
        }

        final int absoluteX = Math.round(x);
        int absoluteY = Math.round(y);

        if (position == mFirstPosition + mVisibleStart &&
                y >= 0 && y < mHeaderHeight - mHeaderY) {
            absoluteY += child.getTop();
        }
        mClickPosition = position;
        child.onSingleTapUp(absoluteX, absoluteY);
        return true;
    }

    /**
     * Same coordinate rule as performItemClick, but the result is the child's onLongTap answer. It
     * expects the day to be attached.
     */
    private boolean performLongPress(int position, float x, float y) {
        final DaySlotView child = mDaySlotViewManager.getChildAt(position - mFirstPosition);
        final int absoluteX = Math.round(x);
        int absoluteY = Math.round(y);
        if (position == mFirstPosition + mVisibleStart &&
                y >= 0 && y < mHeaderHeight - mHeaderY) {
            absoluteY += child.getTop();
        }
        mClickPosition = position;

        return child.onLongTap(absoluteX, absoluteY);
    }

    /**
     * Rectangle of a slot in the last clicked day, moved into this view's drawn coordinates by the
     * day's origin minus mScrollY. Returns false when that day is not attached.
     */
    public boolean getSlotRect(int slotIndex, Rect rect) {
        DaySlotView daySlotView = mDaySlotViewManager.getChildAt(mClickPosition - mFirstPosition);
        if (daySlotView == null) {
            return false;
        }
        Rect r = daySlotView.getSlotRect(slotIndex);
        r.offset(daySlotView.getLeft(), daySlotView.getTop() - mScrollY);
        rect.set(r);
        return true;
    }

    /**
     * Like the boolean form, but returns an empty Rect when the clicked day is not attached.
     */
    public Rect getSlotRect(int slotIndex) {
        DaySlotView daySlotView = mDaySlotViewManager.getChildAt(mClickPosition - mFirstPosition);
        Rect r;
        if (daySlotView != null) {
            r = daySlotView.getSlotRect(slotIndex);
            r.offset(daySlotView.getLeft(), daySlotView.getTop() - mScrollY);
        } else {
            r = new Rect();
        }
        return r;
    }

    /**
     * Returns -1 when the clicked day is not attached, otherwise that day's answer for the path.
     */
    public int getClickItem(Path path) {
        int count;
        int index = mClickPosition - mFirstPosition;
        if (index >= 0 && index < mDaySlotViewManager.getChildCount()) {
            DaySlotView daySlotView = mDaySlotViewManager.getChildAt(index);
            count = daySlotView.getClickItem(path);
        } else {
            count = -1;
        }
        return count;
    }

    /**
     * The target child is remembered, so a later null filter clears the same child and then
     * forgets it. Nothing changes when the clicked day is not attached.
     */
    public void setSlotFilter(AlbumSlotRenderer.SlotFilter filter) {
        int index = mClickPosition - mFirstPosition;
        if (index >= 0 && index < mDaySlotViewManager.getChildCount()) {
            DaySlotView daySlotView = mDaySlotViewManager.getChildAt(index);
            if (daySlotView != null) {
                mSlotFilterTarget = daySlotView;
            }
            if (mSlotFilterTarget != null) {
                mSlotFilterTarget.setSlotFilter(filter);
                if (filter == null) {
                    mSlotFilterTarget = null;
                }
            }
        }
    }

    /**
     * Makes position the first visible day. It returns at once when it already is.
     */
    private void scrollToPosition(int position) {
        if (position == mFirstPosition + mVisibleStart) {
            return;
        }

        int distance;
        int i;
        DaySlotView child = mDaySlotViewManager.getChildAt(position - mFirstPosition);
        int childCount = mDaySlotViewManager.getChildCount();
        int count = 0;
        // If the target is attached, all children move so its top is 0; otherwise the window is
        // rebuilt with the target at top 0.
        if (child != null) {
            distance = 0;
            distance -= child.getTop();
            offsetChildrenTopAndBottom(distance);

            // Content moved down: children from the first one past two heights are removed, and
            // the band is filled above.
            if (distance > 0) {
                for (i = 0; i < childCount; i++) {
                    if (mDaySlotViewManager.getChildAt(i).getTop() > mHeight * 2) {
                        mDaySlotViewManager.removeDayViewFrom(i);
                        break;
                    }
                }
                int nextBottom = mDaySlotViewManager.getChildAt(0).getTop() - mDividerHeight;

                fillUp(mFirstPosition - 1, nextBottom);
            }

            // Content moved up: if the last day is now the visible end and ends within two
            // heights, content shifts so its bottom meets the view bottom. Example: end 1500,
            // mHeight 1000 shifts by -500.
            if (distance < 0) {
                updateVisibility();
                if (mFirstPosition + mVisibleEnd == mItemCount - 1) {
                    int end = mDaySlotViewManager.getChildAt(mVisibleEnd).getBottom();
                    if (end < mHeight * 2) {
                        distance = mHeight - end;
                        offsetChildrenTopAndBottom(distance);
                    }
                }
                // Children ending at or above -mHeight are dropped and mFirstPosition moves by
                // their count before refilling below.
                for (i = childCount - 1; i >= 0; i--) {
                    if (mDaySlotViewManager.getChildAt(i).getBottom() <= -mHeight) {
                        count++;
                        mDaySlotViewManager.removeDayViewAt(i);
                    }
                }
                if (count > 0) {
                    mFirstPosition += count;
                }
                int nextTop = mDaySlotViewManager.getChildAt(mDaySlotViewManager.getChildCount() - 1).getBottom() + mDividerHeight;
                fillDown(mFirstPosition + mDaySlotViewManager.getChildCount(), nextTop);
            }
            invalidate();
        } else {
            removeAllChildren();
            fillFromPosition(position, 0);
        }
    }

    /**
     * Collapses any expanded child first, then marks expanding so touches are held and the next
     * layout uses LAYOUT_SPECIFIC.
     */
    private void doExpanding(DaySlotView view) {
        if (mExpandView != null) {
            doUnExpanding(mExpandView);
        }

        mExpandView = view;
        mIsExpanding = true;
        mLayoutMode = LAYOUT_SPECIFIC;

        if (mFlingRunnable == null) {
            mFlingRunnable = new FlingRunnable(mContext);
        }

        // Unless the entry strip is open, the content scrolls over EXPAND_DURATION so the
        // expanding child's top reaches 0. Example: top 400 moves content up 400.
        if (mScrollY != -ENTRY_POINT_HEIGHT) {
            int distance = mExpandView.getTop();
            if (distance != 0) {
                mFlingRunnable.startScroll(distance, EXPAND_DURATION);
            }
        }
        mExpandView.startExpanding();
    }

    /**
     * Marks the view with state 1 and starts its collapse. A view that is no longer attached is
     * only forgotten.
     */
    private void doUnExpanding(DaySlotView view) {
        if (view != null) {
            mUnExpandView = view;
            mUnExpandView.setState(1);
            if (mDaySlotViewManager.indexOfChild(view) == -1) {
                mUnExpandView = null;
            } else {
                mIsExpanding = true;
                mLayoutMode = LAYOUT_SPECIFIC;
                int distance = mUnExpandView.getTop();
                // The special collapse is used when the view straddles the top and nothing is
                // expanding, so the children above it are restacked too.
                if (distance < 0 && mUnExpandView.getBottom() > 0
                        && mExpandView == null) {
                    mSpecialAnimate = true;
                    mUnExpandView.startUnExpanding(true);
                } else {
                    mUnExpandView.startUnExpanding(false);
                }
            }
        }
    }

    /**
     * Runs the final layout only after the expansion scroll ended and the expanding or collapsing
     * child reports it is no longer expanding. It then returns to normal layout and touch
     * handling.
     */
    public void endExpanding() {
        if (!mIsFling && ((mExpandView != null && !mExpandView.isExpanding())
                || (mUnExpandView != null && !mUnExpandView.isExpanding()))) {
            mIsExpanding = false;
            fillSpecific();
            invalidate();
            mSpecialAnimate = false;
            mLayoutMode = LAYOUT_NORMAL;
            if (mUnExpandView != null) {
                mUnExpandView = null;
            }

            // If the last child is visible, the first is scrolled off the top and the content ends
            // above the bottom, the next drag step closes the gap.
            if (mVisibleEnd == mDaySlotViewManager.getChildCount() - 1) {
                int firstTop = mDaySlotViewManager.getChildAt(0).getTop();
                int lastBottom = mDaySlotViewManager.getChildAt(
                        mDaySlotViewManager.getChildCount() - 1).getBottom();
                if (firstTop < 0 && lastBottom < getHeight()) {
                    mShouldAdjust = true;
                }
            }
        }
    }

    /**
     * Animates content flings, expansion scrolls and mScrollY overflings. Each step posts itself
     * again through postOnAnimation, so the next step runs after the next render drains the run
     * queue. The branch is chosen by mTouchMode.
     */
    private class FlingRunnable implements Runnable {
        private static final int FLYWHEEL_TIMEOUT = 40; // milliseconds
        private final OppoOverScroller mScroller;
        private int mLastFlingY;
        /**
         * Posted when the finger touches a running fling. If the tracker is gone or no pointer is
         * active it does nothing. Otherwise it ends the fling, unless the finger keeps moving fast
         * in the fling's direction.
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
                final float yvel = -vt.getYVelocity(activeId);

                if (Math.abs(yvel) >= mMinimumVelocity && scroller.isScrollingInDirection(0, yvel)) {
                    // Keep the fling alive a little longer
                    mHandler.postDelayed(this, FLYWHEEL_TIMEOUT);
                } else {
                    // Once ended, the gesture carries on as a drag, or as an overscroll drag if
                    // overscroll was active.
                    final int orgTouchMode = mTouchMode;
                    endFling();
                    if (orgTouchMode != TOUCH_MODE_OVERSCROLL && orgTouchMode != TOUCH_MODE_OVERFLING) {
                        mTouchMode = TOUCH_MODE_SCROLL;
                    } else {
                        mTouchMode = TOUCH_MODE_OVERSCROLL;
                    }
                }
            }
        };

        FlingRunnable(Context context) {
            mScroller = new OppoOverScroller(context);
        }

        /**
         * Scroller y runs from MAX_VALUE down for negative velocity and from 0 up otherwise, so it
         * stays within 0 to MAX_VALUE.
         */
        void start(int initialVelocity) {
            int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingY = initialY;
            mScroller.fling(0, initialY, 0, initialVelocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            mTouchMode = TOUCH_MODE_FLING;
            postOnAnimation(this);
        }

        public boolean isFinished() {
            return mScroller.isFinished();
        }

        public void run() {
            switch (mTouchMode) {
            // Each frame turns the scroller step into a content scroll. delta = last y minus
            // current y, so positive moves content down.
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

                // Flip sign to convert finger direction to list items direction
                // (e.g. finger moving down means list is moving towards the top)
                int delta = mLastFlingY - y;

                // Pretend that each frame of a fling scroll is a touch scroll
                if (delta > 0) {
                    // List is moving towards the top. Use first view as mMotionPosition
                    mMotionPosition = mFirstPosition;
                    
                    // Steps are clamped to one view height, like drag steps.
                    delta = Math.min(mHeight, delta);
                } else {
                    // List is moving towards the bottom. Use last view as mMotionPosition
                    int offsetToLast = mDaySlotViewManager.getChildCount() - 1;
                    mMotionPosition = mFirstPosition + offsetToLast;
                    
                    delta = Math.max(-mHeight, delta);
                }

                // The edge child is watched to measure how much of the step the content absorbed.
                final DaySlotView motionView = mDaySlotViewManager.getChildAt(mMotionPosition - mFirstPosition);
                int oldTop = 0;
                if (motionView != null) {
                    oldTop = motionView.getTop();
                }

                // Track the motion
                final boolean atEdge = trackMotionScroll(delta, delta);
                
                // At an edge, the unabsorbed part of the step becomes overscroll, and any
                // remaining scroller motion continues as an overfling bounce.
                final boolean atEnd = atEdge && (delta != 0);
                if (atEnd) {
                    if (motionView != null) {
                        // Tweak the scroll for how far we overshot
                        int overshoot = -(delta - (motionView.getTop() - oldTop));
                        // Example: step 50 with the content moving 20 gives -30, so mScrollY moves
                        // 30 further into pull-down.
                        overScrollBy(overshoot, mScrollY, mOverscrollDistance);
                    }

                    if (more) {
                        edgeReached(delta);
                    }
                    break;
                }

                // Posting again continues the fling; an edge hit also forces a repaint.
                if (more && !atEnd) {
                    if (atEdge) {
                        invalidate();
                    }

                    mLastFlingY = y;
                    postOnAnimation(this);

                    if (mTouchMode == TOUCH_MODE_EXPAND) {
                        invalidate();
                    }
                } else {
                    endFling();
                }
                break;
            }

            // SCROLL arrives here after a touch caught a fling. While the scroller still runs, the
            // content keeps moving through the EXPAND branch.
            case TOUCH_MODE_SCROLL:
                if (mScroller.isFinished()) {
                    return;
                }
                // fall through
            case TOUCH_MODE_EXPAND:
                if (mItemCount == 0 || mDaySlotViewManager.getChildCount() == 0) {
                    endFling();
                    return;
                }
                
                // Expansion scrolls move content with scrollBy directly, without edge trimming or
                // overscroll.
                final OverScroller scroller = mScroller;
                boolean more = scroller.computeScrollOffset();

                final int y = scroller.getCurrY();

                // Flip sign to convert finger direction to list items direction
                // (e.g. finger moving down means list is moving towards the top)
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
                break;

            // Moves mScrollY toward the scroller's y. A step that would cross zero only returns
            // mScrollY to 0.
            case TOUCH_MODE_OVERFLING:
                final OverScroller overScroller = mScroller;
                if (overScroller.computeScrollOffset()) {
                    final int scrollY = mScrollY;
                    final int currY = overScroller.getCurrY();

                    boolean passHeader = false; 
                    if ((mScrollY >= 0 && currY <= 0) || (mScrollY <= 0 && currY >= 0)) {
                        passHeader = true;
                    }

                    final int deltaY = passHeader ? (-mScrollY) : (currY - scrollY);
                    // A step clamped at the overscroll limit without crossing zero springs back. A
                    // crossing restarts a content fling with the scroller's remaining speed.
                    if (overScrollBy(deltaY, scrollY, mOverscrollDistance)) {
                        final boolean crossDown = scrollY <= 0 && currY > 0;
                        final boolean crossUp = scrollY >= 0 && currY < 0;

                        if (!crossDown && !crossUp) {
                            startSpringback();
                            break;
                        }

                        final int velocity = (int) overScroller.getCurrVelocity();
                        int edgeVel = crossUp ? -velocity : velocity;

                        overScroller.abortAnimation();
                        start(edgeVel);

                        break;
                    }

                    invalidate();
                    postOnAnimation(this);
                } else {
                    // When the scroller finishes, a leftover offset springs back; otherwise the
                    // fling ends.
                    if (mScrollY != 0) {
                        startSpringback();
                    } else {
                        endFling();
                    }
                }
                break;
            // Other modes end only when mScrollY is 0; otherwise the case is logged and no further
            // frame is posted.
            default:
                if (mScrollY != 0) {
                    Log.i(TAG, "FlingRunnable run into abnormal wrong case: touch mode = " + mTouchMode + ",mScrollY = " + mScrollY);
                } else {
                    endFling();
                }
                break;
            }
        }

        /**
         * Chooses where mScrollY settles: at the open strip when pulled to or past its height, or
         * past half its height without a final upward motion; otherwise at 0.
         */
        void startSpringback() {
            boolean more = false;
            int distance = 0;

            // Pulled at or past the strip height, the springback range becomes -H to 0, so
            // mScrollY settles at -H instead of 0.
            if (mShowEntryPoint && mEntryPointAppeared) {
                if (mScrollY <= -ENTRY_POINT_HEIGHT) {
                    distance = -ENTRY_POINT_HEIGHT;
                } else if (mScrollY < -ENTRY_POINT_HEIGHT * 0.5 && !mScrollDirection.isUp()) {
                    // The animated open scroll takes EXPAND_DURATION scaled by the fraction still
                    // to travel. Example: H 200 and mScrollY -150 give 50 px in 200 ms.
                    more = true;
                    distance = -ENTRY_POINT_HEIGHT - mScrollY;
                }
            }
            // The direction history is cleared for the next gesture.
            mScrollDirection.clean();
            if (more == true) {
                float ratio = -distance * 1.0f / ENTRY_POINT_HEIGHT;
                mScroller.startScroll(0, mScrollY, 0, distance, (int)(EXPAND_DURATION * ratio));
                mTouchMode = TOUCH_MODE_OVERFLING;
                invalidate();
                postOnAnimation(this);
            } else {
                // springBack returns false when mScrollY already lies within the range, and the
                // view then rests where it is.
                if (mScroller.springBack(0, mScrollY, 0, 0, distance, 0)) {
                    mTouchMode = TOUCH_MODE_OVERFLING;
                    invalidate();
                    postOnAnimation(this);
                } else {
                    mTouchMode = TOUCH_MODE_REST;
                }
            }
        }

        /**
         * Stops all fling work and schedules the scrollbar hide. If an expansion was in progress,
         * its final layout runs now that the scroll is over.
         */
        void endFling() {
            mTouchMode = TOUCH_MODE_REST;

            // Only handler-posted copies are removed here.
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
         * Starts the expansion scroll in EXPAND mode. mIsFling stays true until endFling, holding
         * back endExpanding.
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
         * Passes the remaining fling to the scroller as a bounce past the edge, limited by
         * mOverscrollDistance, and continues it as an overfling.
         */
        void edgeReached(int delta) {
            mScroller.notifyVerticalEdgeReached(mScrollY, 0, mOverscrollDistance);
            mTouchMode = TOUCH_MODE_OVERFLING;
            invalidate();
            postOnAnimation(this);
        }

        /**
         * The check runs after FLYWHEEL_TIMEOUT, so the finger has time to show its direction and
         * speed.
         */
        void flywheelTouch() {
            mHandler.postDelayed(mCheckFlywheel, FLYWHEEL_TIMEOUT);
        }
    }

    /**
     * Callbacks to the owner for taps, long taps and map clicks on days, and for clicks on the
     * entry strip.
     */
    public static interface Listener {
        public void onSingleTapUp(DayTimerShaft list, MediaItem item, int index);

        public void onLongTap(DayTimerShaft list, MediaItem item);

        public void onClickMap(DayTimerShaft list);

        public void onClickTagEntryPoint();
    }

    /**
     * Receives expand and collapse state changes from children; the constructor's implementation
     * starts or ends an expansion.
     */
    public static interface StateListener {
        public void OnStateChange(DaySlotView view, int state);
    }

    /**
     * Shows position and that day's start time on the scrollbar; positions without a day are
     * ignored.
     */
    private void setTouchScrollPosition(int position) {
        DayTimerShaft dayTimerShaft = (DayTimerShaft) mMonth.getSubMediaSet(position);
        if (dayTimerShaft != null) {
            mTouchScrollView.setCurrentPosition(position, dayTimerShaft.getStartTime());
        }
    }

    /**
     * Scrollbar touch callbacks: hold, release and drag to a position.
     */
    public interface onScrollBarActionListener {

        void onTouchStart();

        void onTouchFinish();

        void onPositionChange(int position);
    }

    /**
     * Renders the whole view into an offscreen texture of its bounds and returns it as the
     * background of a spread effect. The assertion requires root to contain this view.
     */
    public PhotoSpreadEffect buildSpreadEffect(final GLView root, final GLCanvas canvas) {
        final Rect location = new Rect();
        Utils.assertTrue(root.getBoundsOf(this, location));
        Rect fullRect = bounds();
        PhotoSpreadEffect result = new PhotoSpreadEffect();
        RawTexture texture = new RawTexture(fullRect.width(), fullRect.height(), true);
        canvas.beginRenderTarget(texture);
        render(canvas);
        canvas.endRenderTarget();
        result.setBackground(fullRect, texture);
        return result;
    }

    /**
     * Created on first use and kept for the view's life.
     */
    private RunQueue getRunQueue() {
        if (rq != null) {
            return rq;
        }

        rq = new RunQueue();
        return rq;
    }

    /**
     * Holds runnables until render forwards them to the handler, so each queued animation step
     * runs at most once per drained frame.
     */
    public static final class RunQueue {
        private final ArrayList<HandlerAction> mActions = new ArrayList<HandlerAction>();

        void post(Runnable action) {
            postDelayed(action, 0);
        }

        /**
         * Each post adds an entry, so a runnable posted twice before a render runs twice.
         */
        void postDelayed(Runnable action, long delayMillis) {
            final HandlerAction handlerAction = new HandlerAction();
            handlerAction.action = action;
            handlerAction.delay = delayMillis;

            synchronized (mActions) {
                mActions.add(handlerAction);
            }
        }

        /**
         * Entries are equal by action alone, so every queued copy of the runnable is removed
         * whatever its delay.
         */
        void removeCallbacks(Runnable action) {
            final HandlerAction handlerAction = new HandlerAction();
            handlerAction.action = action;

            synchronized (mActions) {
                final ArrayList<HandlerAction> actions = mActions;

                while (actions.remove(handlerAction));
            }
        }

        /**
         * Forwards every queued action with its delay to the handler and empties the queue, all
         * under the queue's lock.
         */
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
         * Queue entry pairing a runnable with its delay.
         */
        private static class HandlerAction {
            Runnable action;
            long delay;

            /**
             * Equality ignores the delay, which lets removeCallbacks match entries by runnable
             * alone.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }

                if ((o == null) || (getClass() != o.getClass())) {
                    return false;
                }

                HandlerAction that = (HandlerAction) o;

                return ((action != null) ? action.equals(that.action) : that.action == null);

            }

            @Override
            public int hashCode() {
                int result = (action != null) ? action.hashCode() : 0;
                result = 31 * result + (int) (delay ^ (delay >>> 32));
                return result;
            }
        }
    }

    /**
     * Steps posted here wait until render drains the queue.
     */
    private void postOnAnimation(Runnable action) {
        getRunQueue().post(action);
    }

    /**
     * True only while an enter animation exists and is active; renderItem and renderHeader apply
     * it only then.
     */
    private boolean isEnterAnimationRunning() {
        return mEnterAnimation != null && mEnterAnimation.isActive();
    }

    private void dumpDaySlotView(String tag) {
    }

    private void dumpAllDayShaft() {
    }
}
