/*
 * Lays out, draws and handles touches for one day's block in a timeline. The block is a title row,
 * a grid of square thumbnails and a comment area below the grid. The title row holds the date
 * label, an optional map title with a swinging icon, a count text, an expand button and, in
 * selection mode, a select-all button. Items flow from AlbumDataLoader through AlbumSlidingWindow
 * into TimerShaftSlotRenderer, which draws each slot at a rectangle from the inner Layout. The
 * parent calls onMeasure, layout and render, and is told through onChildHeightChange when the
 * height changes. Expand and collapse are animated by ScrollRunnable, which reposts itself on the
 * run queue that render runs each frame, grows the Layout's clip height and re-lays out until its
 * OverScroller finishes.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.widget.OverScroller;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.AlbumDataLoader;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.LoadingListener;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.map.MapTitleMaker;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.UpdateHelper;

public class DaySlotView {
    /**
     * These hold the same values as android.view.View's VISIBLE, INVISIBLE and GONE. mVisiblity
     * starts at 0, so a new view is VISIBLE.
     */
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 4;
    public static final int GONE = 8;
    /**
     * Returned by hit tests when a point misses every slot, and by getClickItem when no item
     * matches.
     */
    private static final int INDEX_NONE = -1;
    private static final String TAG = "DaySlotView";
    private static final boolean DBG_ANIMATION = false;
    private static final boolean DBG = false;
    private static final boolean DBG_EVENT = false;
    private static final boolean DBG_LAYOUT = false;
    private static final boolean DBG_DRAW = false;
    /**
     * The constructor sets STATE_UNEXPAND. In that state only the first two rows of slots are
     * shown, and the expand button toggles between the two states.
     */
    public static final int STATE_UNEXPAND = 1;
    public static final int STATE_EXPAND = 2;
    /**
     * The edges below are in the parent's coordinates. mRight is always mLeft + mWidth, and
     * mBottom is recomputed as mTop + mHeight after each measure.
     */
    private Spec mSpec;
    private int mHeight;
    private int mWidth;
    private int mTop;
    private int mLeft;
    private int mRight;
    private int mBottom;

    /**
     * True only when mCount is larger than two rows of slots (mLayout.getUnitCount() * 2).
     * Otherwise there is nothing hidden to expand, and the button is neither drawn nor hit-tested.
     */
    private boolean mShowButton = false;
    private final GalleryActivity mActivity;
    /**
     * Created lazily by getRunQueue. render passes it to mHandler every frame, and ScrollRunnable
     * posts its steps here.
     */
    private MonthSlotView.RunQueue rq;
    private Handler mHandler;
    private AlbumDataLoader mAlbumDataAdapter;
    private TimerShaftSlotRenderer mRenderer;
    private String mName;
    private SwingAnmaition mSwingAnimation = null;
    private final Layout mLayout;
    private AlbumSlidingWindow mDataWindow;
    private DayTimerShaft mDay;
    /**
     * Holds one of VISIBLE, INVISIBLE or GONE. Moving into or out of GONE frees or requests the
     * renderer's textures in setVisibility.
     */
    private int mVisiblity = 0;
    private int mState;
    private TextureButton mButton;
    private SelectButton mSelectButton;
    private CommentView mCommentView;
    /**
     * Each Location below is relative to this view's top-left corner. onMeasure sets them, and
     * setSlotCount also moves mCountLocation.
     */
    private Location mTitleLocation = new Location();
    private Location mCountLocation = new Location();
    private int mCount = -1;
    private StringTexture mCountTexture;
    private Rect mTmpRenderRect = new Rect();
    private Rect mTmpBounds = new Rect();
    private Rect mMapTitlebounds = new Rect();
    /**
     * Rebuilt on every renderMapTitle call and emptied when no map title is drawn. onSingleTapUp
     * compares view-local tap points against it, so it reflects the last frame drawn.
     */
    private Rect mMapTitleClickbounds = new Rect();
    private MapTitleMaker mMapTitleMaker;
    private Location mButtonLocation = new Location();
    private Location mCommentLocation = new Location();
    private Location mSelectButtonLocation = new Location();
    /**
     * The signed total distance of the running expand or collapse scroll. It is positive when
     * growing, negative when shrinking and 0 when idle. renderButton and ScrollRunnable.run divide
     * by it.
     */
    private int mScrollDistance = 0;
    private ScrollRunnable mScrollRunnable;
    private Context mContext;
    /**
     * Set by startExpanding or startUnExpanding for both directions. It is cleared only by
     * ScrollRunnable.endFling or forceFinishAnimation.
     */
    private boolean mIsExpanding = false;
    /**
     * The following fields serve the collapse started by startUnExpanding(true), which also moves
     * mTop during the animation. mSpcialMoveDelta carries the integer remainder between animation
     * frames.
     */
    private boolean mSpecialAnimating = false;
    private int mSpcialBottom = 0;
    private int mSpcialMoveTop = 0;
    private int mSpcialMoveDelta = 0;
    /*
     * A flag to distinguish from to be scrolled out or in, to control
     * "fast load"
     */
    private boolean mNonVisibleActive;
    private MonthSlotView.Listener mListener;
    private MyLoadingListener mLoadingListener = new MyLoadingListener();
    /**
     * Remembers the inputs of the last measure so onMeasure can return early when nothing relevant
     * changed.
     */
    private LayoutKeeper mLayoutKeeper = new LayoutKeeper();
    protected SelectionManager mSelectionManager;
    /**
     * Guards pause and resume so each runs once per transition. render draws nothing while it is
     * false.
     */
    private boolean isActive;
    private DayTitleLabelMaker mTitleLabelMaker;
    /**
     * Must be set before the expand button is clicked, an expand or collapse starts, or the map
     * icon swings, because those paths call it directly.
     */
    public Parent mParentGLView;
    private TimerShaftCommonTexture mCommonTexture;
    private MonthSlotView.StateListener mStateListener;

    /**
     * The Layout receives the spec before anything is measured, so its per-row slot count is
     * known. The count starts at 1 and setSlotCount replaces it with the real number of items. The
     * expand button is decided against that count.
     */
    public DaySlotView(GalleryActivity activity, DayTimerShaft day, GLView view,
            TimerShaftSelectionManager selectionManager, Spec spec, TimerShaftCommonTexture render) {
        mActivity = activity;
        mSpec = spec;
        mDay = day;
        mCommonTexture = render;
        mSwingAnimation = new SwingAnmaition();
        mLayout = new Layout(mActivity);
        mLayout.setSlotSpec(spec);
        mContext = mActivity.getAndroidContext();
        mCommentView = new CommentView(mActivity, mDay, mSpec.commentViewSpec, view, render);
        // A comment edit changes this view's total height, so the parent is asked to re-place its
        // children.
        mCommentView.setOnCommentChangeListener(new CommentView.onCommentChangeListener() {

            @Override
            public void onCommentChange() {
                if (mParentGLView != null) {
                    mParentGLView.onChildHeightChange(DaySlotView.this);
                }
            }
        });
        mButton = new TextureButton(mActivity, render);
        // Toggles between the two states, then reports the new state to mStateListener and
        // requests a parent layout. Both of those listeners must already be set.
        mButton.setOnClickListener(new TextureButton.OnClickListener() {

            @Override
            public void onClick() {
                if (mState == STATE_UNEXPAND) {
                    setState(STATE_EXPAND);
                } else if (mState == STATE_EXPAND) {
                    setState(STATE_UNEXPAND);
                }
                mStateListener.OnStateChange(DaySlotView.this, mState);
                mParentGLView.requestLayout();
            }
        });
        initSelectButton();
        // Bound to the GL root. render executes the run queue with it, and ScrollRunnable removes
        // its pending callbacks through it.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot());
        // Each day gets its own selection manager from the shared one. Select-all and deselect-all
        // therefore act only on this day's items.
        mSelectionManager = selectionManager.getSelectionManager(mDay);
        mAlbumDataAdapter = new AlbumDataLoader(mActivity, mDay);
        mAlbumDataAdapter.setLoadingListener(mLoadingListener);
        mDataWindow = new AlbumSlidingWindow(mActivity, mAlbumDataAdapter,
                96);
        // A new window is told to reset its fallback animation status before the renderer starts
        // drawing from it.
        if (mDataWindow != null) {
            mDataWindow.resetFallbackAnimStatus(true);
        }
        mRenderer = new TimerShaftSlotRenderer(mActivity, this, mSelectionManager);
        mRenderer.setModel(mDataWindow);
        int state = STATE_UNEXPAND;
        setState(state);
        int count = 1;
        updateCountTexture(count);
        mLayout.setSlotCount(count);
        // With a count of 1 this is normally false. setSlotCount repeats the same test once the
        // real count arrives.
        if (mCount > mLayout.getUnitCount() * 2) {
            mShowButton = true;
        } else {
            mShowButton = false;
        }
    }

    /**
     * renderTitle and recycle use mTitleLabelMaker without a check, so this must be called before
     * the first render. mMapTitleMaker may be null: renderMapTitle then logs and returns, and
     * recycle skips it.
     */
    public void setMaker(DayTitleLabelMaker titleMaker, MapTitleMaker mapTitleMaker) {
        mTitleLabelMaker = titleMaker;
        mMapTitleMaker = mapTitleMaker;
    }

    /**
     * The two textures are the icons for the "all selected" and "not all selected" states.
     * Clicking selects every item of the day unless all are already selected, in which case it
     * clears them.
     */
    private void initSelectButton() {
        mSelectButton = new SelectButton(
                mCommonTexture.getResourceTexture(R.drawable.ic_timer_select_all),
                mCommonTexture.getResourceTexture(R.drawable.ic_timer_select_none));
        mSelectButton.setOnClickListener(new SelectButton.OnClickListener() {

            @Override
            public void onClick() {
                if (mSelectionManager.isSelectedAll()) {
                    mSelectionManager.deSelectAll();
                } else {
                    mSelectionManager.selectAll();
                }
            }
        });
    }

    /**
     * Any running expand or collapse is finished first, so the view is not left between states
     * while paused. isFreeTexture decides whether the renderer also releases its textures.
     */
    public void pause(boolean isFreeTexture) {
        if (!isActive) {
            return;
        }
        if (mIsExpanding) {
            mScrollRunnable.forceFinishAnimation();
        }
        isActive = false;
        mAlbumDataAdapter.pause();
        if (isFreeTexture) {
            mRenderer.pauseAndFreeTexture();
        } else {
            mRenderer.pause();
        }
    }

    /**
     * The loading listener is attached again here because destroy detaches it.
     */
    public void resume(boolean isRequestTexture) {
        if (isActive) {
            return;
        }
        isActive = true;
        mAlbumDataAdapter.setLoadingListener(mLoadingListener);
        mAlbumDataAdapter.resume();
        if (isRequestTexture) {
            mRenderer.resumeAndRequestsTexture();
        } else {
            mRenderer.resume();
        }
    }

    /**
     * Detaching the listener stops later loader callbacks from invalidating the parent.
     */
    public void destroy() {
        mRenderer.destroy();
        mAlbumDataAdapter.setLoadingListener(null);
    }

    public int getVisibility() {
        return mVisiblity;
    }

    /**
     * The animation is finished before the equality check, so even a repeated non-visible call
     * stops a running expand. Textures are freed only when entering GONE and requested only when
     * leaving it. For example, VISIBLE to GONE frees them, GONE to INVISIBLE requests them, and
     * VISIBLE to INVISIBLE keeps them.
     */
    public void setVisibility(int visibility) {
        if (visibility != VISIBLE && mIsExpanding) {
            mScrollRunnable.forceFinishAnimation();
        }
        if (mVisiblity == visibility) {
            return;
        }
        if (visibility == GONE) {
            mRenderer.pauseAndFreeTexture();
        }
        if (mVisiblity == GONE) {
            mRenderer.resumeAndRequestsTexture();
        }
        mVisiblity = visibility;
    }

    public void setListener(MonthSlotView.Listener listener) {
        mListener = listener;
    }

    /**
     * Covers the whole title-row height, from the count text's left edge to the right edge of the
     * view. A tap on either the count or the button therefore toggles expansion.
     */
    private void getButtonBounds(Rect bounds) {
        int x = mCountLocation.x;
        int y = 0;
        int right = mWidth;
        int bottom = mSpec.slotTopMargin;
        bounds.set(x, y, right, bottom);
    }

    private void getCommentBounds(Rect bounds) {
        int x = mCommentLocation.x;
        int y = mCommentLocation.y;
        int right = x + mCommentView.getWidth();
        int bottom = y + mCommentView.getHeight();
        bounds.set(x, y, right, bottom);
    }

    /**
     * The hit area is widened by selectRightPadding on the right and bottom, which makes the small
     * icon easier to hit.
     */
    private void getSelectButtonBounds(Rect bounds) {
        int x = mSelectButtonLocation.x;
        int y = mSelectButtonLocation.y;
        int right = x + mSelectButton.getWidth() + mSpec.selectRightPadding;
        int bottom = y + mSelectButton.getHeight() + mSpec.selectRightPadding;
        bounds.set(x, y, right, bottom);
    }

    /**
     * Combines width, height, slot count, expand state, comment version and selection mode.
     * LayoutKeeper keeps the values from the previous call to compare against.
     */
    private boolean isNeedReMeasure(int width, int height) {
        return mLayoutKeeper.isUpdated(width, height, mCount, mState,
                mCommentView.getCommentVersion(), mSelectionManager.inSelectionMode());
    }

    /**
     * Re-measures only when the position moved or an animation runs. While expanding, the height
     * changes every frame even when the top stays put.
     */
    public void layout(int left, int top) {
        if (mTop != top || mLeft != left || mIsExpanding) {
            mLeft = left;
            mTop = top;
            mRight = mLeft + mWidth;
            /*
             * While the day is expanding, layout is frequently invoked with a changed height.
             * To make click events hit the correct bounds, mHeight is updated before the
             * layout is completely scrolled to its end
             */
            measureSlotAndComment();
            mBottom = mTop + mHeight;
        }
    }

    /**
     * Positions the title-row elements, places the count text beside the button when it is shown,
     * and measures the comment at the inner width. It then gives the grid the height below the
     * title row and derives mHeight. Example: width 720, button 48, buttonRightMargin 16 and count
     * width 100 put the count at x = 720 - 48 - 16 - 100 = 556.
     */
    protected synchronized void onMeasure(int width, int height) {
        if (!isNeedReMeasure(width, height)) {
            return;
        }
        mWidth = width;
        mSelectButtonLocation.x = mSpec.selectLeftPadding;
        mSelectButtonLocation.y = mSpec.selectTopPadding;
        mTitleLocation.x = mSpec.titleLeftMargin;
        mTitleLocation.y = mSpec.titleTopMargin;
        /** Button is put in the maximum right */
        int w = mButton.getWidth();
        mButtonLocation.x = mWidth - mSpec.buttonRightMargin - w;
        mButtonLocation.y = mSpec.buttonTopMargin;
        /** First, measure count text, then according it to decide the position */
        if (mCountTexture == null) {
            updateCountTexture(mCount);
        }
        int cw = mCountTexture == null ? 0 : mCountTexture.getWidth();
        if (mShowButton) {
            mCountLocation.x = mWidth - mButton.getWidth() - mSpec.buttonRightMargin - cw;
        } else {
            mCountLocation.x = mWidth - cw - mSpec.titleLeftMargin;
        }
        mCountLocation.y = mButtonLocation.y + mSpec.countTopMargin;
        mCommentView.onMeasure(width - mSpec.horizontalPadding * 2, height);
        // The grid is given the height without the title row, because Layout's vertical padding
        // already offsets the slots by slotTopMargin.
        mLayout.setSize(width, height - mSpec.slotTopMargin);
        measureSlotAndComment();
        mBottom = mTop + mHeight;
    }

    /**
     * The comment sits below the current slot area, whose height is animated while expanding. The
     * view's height ends at the comment's bottom margin, and a day with no items takes no space at
     * all. Example: slotTopMargin 60, slot area 240 and commentIconTopMargin 10 put the comment at
     * y 310. With a comment of 40 and a bottom margin of 20, mHeight is 370.
     */
    private void measureSlotAndComment() {
        mLayout.measureLayoutParameters();
        mCommentLocation.x = mSpec.horizontalPadding;
        mCommentLocation.y = mSpec.slotTopMargin + getSlotsRectHeight() + mSpec.commentIconTopMargin;
        if (mCount > 0) {
            mHeight = mCommentLocation.y + mCommentView.getHeight() + mSpec.commentBottomMargin;
        } else {
            mHeight = 0;
        }
    }

    /**
     * The text is rebuilt only when the count changed or no texture exists yet. It comes from the
     * album_size_hint string formatted with mCount.
     */
    private void updateCountTexture(int count) {
        if (mCount == count && mCountTexture != null) {
            return;
        }
        mCount = count;
        String str = mActivity.getResources().getString(R.string.album_size_hint, mCount);
        mCountTexture = StringTexture.newInstance(str, mSpec.countSize, mSpec.countColor);
    }

    public DayTimerShaft getDayTimerShaft() {
        return mDay;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getTop() {
        return mTop;
    }

    public int getBottom() {
        return mBottom;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getRight() {
        return mRight;
    }

    /**
     * Releases everything this view holds. That includes the title label texture, which is keyed
     * by the day's start time, and the map title kept for this day.
     */
    public void recycle() {
        pause(true);
        destroy();
        mTitleLabelMaker.recycle(mDay.getStartTime());
        if (mMapTitleMaker != null) {
            mMapTitleMaker.recycle(mDay);
        }
    }

    /**
     * Acts only for INVISIBLE views with data, because render sets the window for visible ones.
     * The last argument is true unless the day is expanded.
     */
    public void updateActiveWindow() {
        if (mVisiblity != INVISIBLE || mAlbumDataAdapter.size() == 0) {
            return;
        }
        int start = mLayout.getActiveStart();
        int end = mLayout.getActiveEnd();
        mDataWindow.setActiveWindow(start, end, mState != STATE_EXPAND);
    }

    /**
     * Returns true when another frame is needed: either the title texture is not ready or a slot
     * reports it is still loading. Inactive or GONE views draw nothing. A VISIBLE day without data
     * draws only its title and comment. isTopItem leaves the title row out of this pass.
     */
    public boolean render(GLCanvas canvas, boolean isTopItem) {
        boolean more = false;
        if (!isActive || mVisiblity == GONE) {
            return more;
        } else if (mAlbumDataAdapter.size() == 0 && mVisiblity == VISIBLE) {
            if (!isTopItem) {
                more |= renderTitle(canvas);
            }
            renderCommentView(canvas);
            return more;
        }
        // The queued ScrollRunnable step runs here, so each frame advances the expand animation
        // and layout before the slots are drawn.
        mRenderer.prepareDrawing();
        getRunQueue().executeActions(mHandler);
        if (!isTopItem) {
            more |= renderTitle(canvas);
        }
        // While animating, the grid is clipped to the current animated slot height. Rows outside
        // the partly expanded or collapsed area stay hidden instead of overlapping the comment.
        if (mIsExpanding) {
            canvas.save(4);
            mLayout.getSlotRect(0, mTmpRenderRect);
            /* Limit the drawing region of the slots */
            canvas.clipRect(0, mTmpRenderRect.top, mWidth, mTmpRenderRect.top + getSlotsRectHeight());
        }
        if (mDataWindow != null) {
            int start = mLayout.getActiveStart();
            int end = mLayout.getActiveEnd();
            int endForSetActiveWindow = end;
            // When mNonVisibleActive is set on a visible view, the data window prefetches up to 8
            // items past the drawn range, capped at mCount. For example, with end 8 it becomes 16
            // for 30 items but 12 for 12 items. Only [start, end) is drawn.
            if (mNonVisibleActive && mVisiblity == VISIBLE) {
                endForSetActiveWindow = Math.min(mCount, end + 8);
            }
            mDataWindow.setActiveWindow(start, endForSetActiveWindow, mState != STATE_EXPAND);
            for (int i = start; i < end; ++i) {
                int r = renderItem(canvas, i);
                // A slot whose result has bit 2 set makes render return true.
                more |= (r & 2) != 0;
            }
        }
        if (mIsExpanding) {
            canvas.restore();
        }
        renderCommentView(canvas);
        return more;
    }

    /**
     * In selection mode the select button takes the left edge and the date label shifts right by
     * the button's width plus padding. A missing label texture returns true before the button and
     * count are drawn, so the title row is retried on the next frame. textBottom is taken at two
     * thirds of the label's height and aligns the map icon and text.
     */
    public boolean renderTitle(GLCanvas canvas) {
        if (mSelectionManager.inSelectionMode()) {
            mSelectButton.render(canvas, mSelectionManager.isSelectedAll(),
                    mSelectButtonLocation.x, mSelectButtonLocation.y);
            BitmapTexture tex = mTitleLabelMaker.getTexture(mDay.getStartTime());
            if (tex == null) {
                return true;
            }
            int tmpX = mSelectButtonLocation.x + mSelectButton.getWidth()
                    + mSpec.selectRightPadding;
            tex.draw(canvas, tmpX, mTitleLocation.y);
            int textRight = tmpX
                    + mTitleLabelMaker.getContentWidth(mDay.getStartTime());
            int textBottom = (int) (mTitleLocation.y + tex.getHeight() * 0.6667);
            renderMapTitle(canvas, textRight, mCountLocation.x, textBottom);
        } else {
            BitmapTexture tex = mTitleLabelMaker.getTexture(mDay.getStartTime());
            if (tex == null) {
                return true;
            }
            tex.draw(canvas, mTitleLocation.x, mTitleLocation.y);
            int textRight = mTitleLocation.x
                    + mTitleLabelMaker.getContentWidth(mDay.getStartTime());
            int textBottom = (int) (mTitleLocation.y + tex.getHeight() * 0.6667);
            renderMapTitle(canvas, textRight, mCountLocation.x, textBottom);
        }
        if (mShowButton) {
            renderButton(canvas);
        }
        if (mCountTexture != null) {
            mCountTexture.draw(canvas, mCountLocation.x, mCountLocation.y);
        }
        return false;
    }

    /**
     * The map title starts after the date label and must end before maxRight, the count text's x,
     * minus padding. The click bounds keep top 0 and span the title row's height. Example: left
     * 200, maxRight 500 and padding 8 give maxWidth 292. A 24-wide icon plus 8 plus 300 of text
     * gives w 332, so the clickable width is min(292, 332) = 292.
     */
    private void renderMapTitle(GLCanvas canvas, int left, int maxRight, int textBottom) {
        if (mMapTitleMaker == null) {
            Debugger.w(TAG, "renderMapTitle, Map Title is null!");
            return;
        }
        // start maptitle part
        MapTitleMaker.MapTitle title = mMapTitleMaker.getMapTitle(mDay);
        // Emptied before the early return so a stale area stays unclickable when the title is
        // missing, is in state 1 or has an unknown result.
        mMapTitleClickbounds.setEmpty();
        if (title == null || title.state == 1
                || title.isUnknownResult()) {
            return;
        }
        mMapTitleClickbounds.left = left + mSpec.mapTitleLeftMargin
                + mSpec.mapTitlePadding;
        mMapTitleClickbounds.bottom = mSpec.slotTopMargin;
        int maxWidth = maxRight - mMapTitleClickbounds.left
                - mSpec.mapTitlePadding;
        ResourceTexture icon = title.getIcon();
        int y = textBottom - icon.getHeight();
        int w = icon.getWidth();
        canvas.save(-1);
        canvas.translate(mMapTitleClickbounds.left, 0);
        // The clip reaches one icon width to the left of the translated origin and maxWidth to the
        // right, limited to the title row's height. Long place names are therefore cut before they
        // reach the count text.
        canvas.clipRect(0 - w, 0, maxWidth, mSpec.slotTopMargin);
        // apply returns true while the swing runs, so another render is requested for each swing
        // step.
        if (mSwingAnimation.apply(canvas, icon, 0, y)) {
            mParentGLView.getGLRoot().requestRender();
        }
        StringTexture str = title.getStringTexture();
        if (str != null) {
            // The text is placed relative to the icon's vertical middle so the two share roughly
            // one line. Its width is then added into w for the click bounds.
            y = textBottom - icon.getHeight() / 2 - str.getHeight() / 3;
            w = icon.getWidth() + mSpec.mapTitlePadding + str.getWidth();
            str.draw(canvas, icon.getWidth() + mSpec.mapTitlePadding, y);
        }
        mMapTitleClickbounds.right = mMapTitleClickbounds.left
                + Math.min(maxWidth, w);
        canvas.restore();
        // end of maptitle part
    }

    private void renderCommentView(GLCanvas canvas) {
        canvas.save(2);
        canvas.translate(mCommentLocation.x, mCommentLocation.y);
        // The comment is drawn in its own coordinates after translating to mCommentLocation. The
        // flag passed is true only outside selection mode.
        mCommentView.render(canvas, !mSelectionManager.inSelectionMode());
        canvas.restore();
    }

    /**
     * The collapsed button is at 0 degrees and the expanded one at 180. During an animation the
     * angle follows clipHeight / scrollDistance, which runs from 0 to 1 in both directions because
     * both signs match. Example: expanding with distance 300 and clip 150 gives 0 + 180 * 150 /
     * 300 = 90 degrees. A collapse uses 180 minus that share. The rotation pivots on the button's
     * centre.
     */
    private int renderButton(GLCanvas canvas) {
        canvas.save(2);
        canvas.translate(mButtonLocation.x, mButtonLocation.y);
        float degree;
        if (mIsExpanding && mScrollDistance != 0) {
            float rotationDegree = (float) BUTTON_EXPAND_DEGREE * mLayout.getClipHeight() / mScrollDistance;
            if (mState == STATE_EXPAND) {
                degree = BUTTON_UNEXPAND_DEGREE + rotationDegree;
            } else {
                degree = BUTTON_EXPAND_DEGREE - rotationDegree;
            }
        } else {
            if (mState == STATE_EXPAND) {
                degree = BUTTON_EXPAND_DEGREE;
            } else {
                degree = BUTTON_UNEXPAND_DEGREE;
            }
        }
        if (degree != 0) {
            canvas.translate(mButton.getWidth() / 2, mButton.getHeight() / 2);
            canvas.rotate(degree, 0f, 0f, 1f);
            canvas.translate(-mButton.getWidth() / 2, -mButton.getHeight() / 2);
        }
        int more = mButton.render(canvas);
        canvas.restore();
        return more;
    }

    /**
     * The canvas is moved to the slot's top-left so the renderer draws at the origin with the
     * slot's width and height. Slots whose item the window has not loaded are skipped and return
     * 0.
     */
    private int renderItem(GLCanvas canvas, int index) {
        int more = 0;
        if (mDataWindow.get(index) != null) {
            Rect rect = mTmpRenderRect;
            mLayout.getSlotRect(index, rect);
            canvas.save(2);
            canvas.translate(rect.left, rect.top);
            int w = mLayout.getSlotWidth();
            int h = mLayout.getSlotHeight();
            more = mRenderer.renderSlot(canvas, index, 0, w, h);
            canvas.restore();
        }
        return more;
    }

    /**
     * True both while expanded and while any expand or collapse animation runs, including one that
     * is collapsing.
     */
    public boolean isInExpand() {
        return mState == STATE_EXPAND || mIsExpanding;
    }

    /**
     * Only stores the state. Callers notify mStateListener and request layout themselves.
     */
    public void setState(int state) {
        if (mState != state) {
            mState = state;
        }
    }

    public void setStateListener(MonthSlotView.StateListener listener) {
        mStateListener = listener;
    }

    public void invalidate() {
        if (mParentGLView != null) {
            mParentGLView.invalidate();
        }
    }

    /**
     * Recomputes the count text, button visibility, count position and height, then tells the
     * parent. mBottom is updated after that callback, so inside onChildHeightChange getHeight is
     * already new while getBottom is not. If the new count no longer needs a button while
     * expanded, the view collapses and reports the change, so mStateListener must be set.
     */
    public void setSlotCount(int count) {
        if (count != mCount) {
            updateCountTexture(count);
            mLayout.setSlotCount(count);
            if (mCount > mLayout.getUnitCount() * 2) {
                mShowButton = true;
            } else {
                mShowButton = false;
            }
            if (mShowButton) {
                mCountLocation.x = mWidth - mButton.getWidth() - mSpec.buttonRightMargin
                        - mCountTexture.getWidth();
            } else {
                mCountLocation.x = mWidth - mCountTexture.getWidth() - mSpec.titleLeftMargin;
            }
            measureSlotAndComment();
            if (mParentGLView != null) {
                mParentGLView.onChildHeightChange(this);
            }
            mBottom = mTop + mHeight;
            if (!mShowButton && mState == STATE_EXPAND) {
                setState(STATE_UNEXPAND);
                mStateListener.OnStateChange(this, mState);
            }
        }
    }

    /**
     * Converts to view-local coordinates and tries targets in priority order. The expand button
     * comes first when shown. In selection mode only the select button is checked next. Otherwise
     * the comment is checked, then the map title area from the last frame. Anything else falls
     * through to the slot grid.
     */
    public void onSingleTapUp(int x, int y) {
        x -= mLeft;
        y -= mTop;
        getButtonBounds(mTmpBounds);
        if (mShowButton && mTmpBounds.contains(x, y)) {
            mButton.onClick();
            return;
        }
        getCommentBounds(mTmpBounds);
        if (mSelectionManager.inSelectionMode()) {
            getSelectButtonBounds(mTmpBounds);
            if (mTmpBounds.contains(x, y)) {
                mSelectButton.onClick();
                return;
            }
        } else {
            if (mTmpBounds.contains(x, y)) {
                mCommentView.onClick();
                return;
            } else if (mMapTitleClickbounds.contains(x, y)) {
                mListener.onClickMap(mDay);
                return;
            }
        }
        int index = mLayout.getSlotIndexByPosition(x, y);
        if (index != INDEX_NONE) {
            onItemClick(index);
        }
    }

    /**
     * Always returns true, which consumes the long press even when no slot is hit. The index is
     * checked against the loader's size before the item is read.
     */
    public boolean onLongTap(int x, int y) {
        x -= mLeft;
        y -= mTop;
        int index = mLayout.getSlotIndexByPosition(x, y);
        if (index >= 0 && index < mAlbumDataAdapter.size() && mAlbumDataAdapter.get(index) != null) {
            mListener.onLongTap(mDay, mAlbumDataAdapter.get(index));
        }
        return true;
    }

    /**
     * Forwards the tap only for items the loader marks active and has loaded.
     */
    public void onItemClick(int index) {
        if (mAlbumDataAdapter.isActive(index) && mAlbumDataAdapter.get(index) != null) {
            mListener.onSingleTapUp(mDay, mAlbumDataAdapter.get(index), index);
        }
    }

    /**
     * Clamps the index into the visible range [visibleStart, visibleEnd - 1]. A rectangle for an
     * off-screen item therefore falls back to the nearest visible slot; for example, index 12 with
     * visible range 0..8 yields slot 7.
     */
    public Rect getSlotRect(int index) {
        int touchRange = mLayout.getVisibleStart();
        int effectTerm = mLayout.getVisibleEnd();
        index = Math.min(Math.max(index, touchRange), effectTerm - 1);
        return mLayout.getSlotRect(index);
    }

    /**
     * Paths are compared by reference. The active range is scanned only when the loader reports
     * its start or end index as active.
     */
    public int getClickItem(Path path) {
        int start = mLayout.getActiveStart();
        int end = mLayout.getActiveEnd();
        if (mAlbumDataAdapter.isActive(start)
                || mAlbumDataAdapter.isActive(end)) {
            for (int i = start; i < end; ++i) {
                if (mAlbumDataAdapter.isActive(i)) {
                    MediaItem item = mAlbumDataAdapter.get(i);
                    if (item == null) {
                        continue;
                    }
                    if (item.getPath() == path) {
                        return i;
                    }
                }
            }
            return INDEX_NONE;
        }
        return INDEX_NONE;
    }

    public void setSlotFilter(AlbumSlotRenderer.SlotFilter slotFilter) {
        mRenderer.setSlotFilter(slotFilter);
    }

    /**
     * The animation distance is the extra height of the full grid, capped at the room left below
     * the collapsed grid plus the parent's scroll bar bottom padding. Example: expand 900,
     * collapsed 250, layout height 600 and gap 20 give 650. That exceeds 600 - 250 + 20 = 370, so
     * the scroll covers 370.
     */
    public void startExpanding() {
        mIsExpanding = true;
        mLayout.measureLayoutParameters();
        mScrollDistance = mLayout.getExpandHeight() - mLayout.getUnExpandHeight();
        int gap = mParentGLView.getScrollBarBottomPadding();
        if (mScrollDistance > gap + mLayout.getLayoutHeight() - mLayout.getUnExpandHeight()) {
            mScrollDistance = mLayout.getLayoutHeight() - mLayout.getUnExpandHeight() + gap;
        }
        startScroll(mScrollDistance);
    }

    /**
     * A normal collapse scrolls by the negative extra height, capped so the shrink is at most
     * layout height minus collapsed height. This matches the starting height getSlotsRectHeight
     * uses. Example: expand 900, collapsed 250 and layout 600 give -650; since -650 + 600 < 250,
     * the distance becomes 250 - 600 = -350.
     */
    public void startUnExpanding(boolean specialSlot) {
        mIsExpanding = true;
        mLayout.measureLayoutParameters();
        // The special collapse also moves the view's top. A top further up than minus the
        // collapsed height is first pulled down to that value, and mSpcialMoveTop records the top
        // the animation starts from. Each frame of ScrollRunnable.run moves mTop by a share of
        // mSpcialMoveTop proportional to its delta. The shares add up to mSpcialMoveTop over the
        // whole scroll, so mTop ends at 0 unless something else moves it.
        if (specialSlot) {
            mSpecialAnimating = true;
            int top = 0 - mLayout.getUnExpandHeight();
            mSpcialBottom = mBottom;
            int commentHeight = mSpec.commentIconTopMargin + mSpec.commentBottomMargin
                    + mCommentView.getHeight();
            // The bottom used for the target is capped at the title row plus the layout height,
            // i.e. at most what can be on screen.
            if (mSpcialBottom > mLayout.getLayoutHeight() + mSpec.slotTopMargin) {
                mSpcialBottom = mLayout.getLayoutHeight() + mSpec.slotTopMargin;
            }
            mScrollDistance = mSpec.slotTopMargin + mLayout.getUnExpandHeight() + commentHeight
                    - mSpcialBottom;
            Debugger.i(TAG, "startUnExpanding mScrollDistance="
                    + mScrollDistance + ", mTop=" + mTop + ", mBottom=" + mBottom + ", top="
                    + top + ", mSpcialBottom=" + mSpcialBottom + ", title=" + mSpec.slotTopMargin
                    + ", commentHeight=" + commentHeight);
            int distance = mTop - top;
            if (distance < 0) {
                mSpcialMoveTop = top;
                layout(mLeft, top);
            } else {
                mSpcialMoveTop = mTop;
            }
            if (mScrollDistance < 0) {
                mScrollDistance += mSpcialMoveTop;
            } else {
                mScrollDistance -= mSpcialMoveTop;
            }
            Debugger.i(TAG, "startUnExpanding mScrollDistance=" + mScrollDistance + ", mSpcialMoveTop=" + mSpcialMoveTop);
        } else {
            mScrollDistance = mLayout.getUnExpandHeight() - mLayout.getExpandHeight();
            if (mScrollDistance + mLayout.getLayoutHeight() < mLayout.getUnExpandHeight()) {
                mScrollDistance = mLayout.getUnExpandHeight() - mLayout.getLayoutHeight();
            }
        }
        startScroll(mScrollDistance);
    }

    /**
     * The runnable is created once and reused, so a new scroll replaces the previous one's
     * scroller state. The duration is 800 ms.
     */
    private void startScroll(int dy) {
        if (mScrollRunnable == null) {
            mScrollRunnable = new ScrollRunnable(mContext);
        }
        mScrollRunnable.startScroll(dy, SCROLL_DURATION);
    }

    public int getUnExpandHeight() {
        return mLayout.getUnExpandHeight();
    }

    public boolean isExpanding() {
        return mIsExpanding;
    }

    /**
     * Gives the height of the slot area used for the comment position and the drawing clip. At
     * rest it is the content length for the current state. When expanding from the collapsed
     * height, the clip grows. When collapsing, the clip shrinks from either the full grid or, when
     * that is taller than the layout, from the layout height.
     */
    private int getSlotsRectHeight() {
        int expandLength = mLayout.getExpandHeight();
        int unExpandLength = mLayout.getUnExpandHeight();
        int animationLength = expandLength - unExpandLength;
        int clipLength = 0;
        if (mIsExpanding) {
            if (mSpecialAnimating) {
                int commentHeight = mCommentView.getHeight() + mSpec.commentIconTopMargin
                        + mSpec.commentBottomMargin;
                clipLength = mSpcialBottom - mSpcialMoveTop + mLayout.getClipHeight()
                        - mSpec.slotTopMargin - commentHeight;
            } else if (mState == STATE_EXPAND) {
                clipLength = unExpandLength + mLayout.getClipHeight();
            } else if (animationLength > mLayout.getLayoutHeight()
                    - mLayout.getUnExpandHeight()) {
                clipLength = mLayout.getLayoutHeight() + unExpandLength
                        - mLayout.getUnExpandHeight() + mLayout.getClipHeight();
            } else {
                clipLength = expandLength + mLayout.getClipHeight();
            }
        } else {
            clipLength = mLayout.getContentLength();
        }
        return clipLength;
    }

    /**
     * The queue is created on first use and kept for the view's lifetime.
     */
    public MonthSlotView.RunQueue getRunQueue() {
        if (rq != null) {
            return rq;
        }
        rq = new MonthSlotView.RunQueue();
        return rq;
    }

    private void postOnAnimation(Runnable it) {
        getRunQueue().post(it);
    }

    private static final int BUTTON_EXPAND_DEGREE = 180;
    private static final int BUTTON_UNEXPAND_DEGREE = 0;

    private static final int SCROLL_DURATION = 800;

    // The view that lays out and draws the day views: the timeline or the tag view.
    public interface Parent {
        void onChildHeightChange(DaySlotView child);

        void requestLayout();

        void invalidate();

        GLRoot getGLRoot();

        int getScrollBarBottomPadding();

        /**
         * Called by ScrollRunnable when an expand or collapse animation ends or is forced to
         * finish.
         */
        void endExpanding();
    }

    public static class Spec {
        public int background;
        public int countColor;
        public int countSize;
        public int countTopMargin;
        public int titleColor;
        public int titleSize;
        public int subTitleSize;
        public int subTitleColor;
        public int mapTitleSize;
        public int mapTitleColor;
        public int mapTitlePadding;
        public int mapTitleLeftMargin;
        public int titleLeftMargin;
        public int titleTopMargin;
        public int buttonRightMargin;
        public int buttonTopMargin;
        public int commentIconTopMargin;
        public int commentBottomMargin;
        public int horizontalPadding;
        public int slotTopMargin;
        /**
         * When slotWidth is -1, slot size is derived from the layout width. Otherwise slotHeight
         * is used as is, and slots are always square either way.
         */
        public int slotWidth = -1;
        public int slotHeight = -1;
        /**
         * Read into Layout's mUnitCount, the number of slots in each grid row, for the current
         * orientation.
         */
        public int rowsLand = -1;
        public int rowsPort = -1;
        public int slotGap = -1;
        /*
         * The view that comment area including the comment icon and comments
         */
        public CommentView.Spec commentViewSpec;
        public int selectLeftPadding;
        public int selectTopPadding;
        public int selectRightPadding;
        public int dividerMargin;
    }

    public static class Location {
        public int x;
        public int y;
    }

    /**
     * An inner class that reads the outer view's mState, mTop and mIsExpanding. Slot geometry,
     * content heights and the active and visible index ranges therefore follow the view's current
     * position and state. Slots are laid out row by row, mUnitCount per row, below a top padding
     * equal to the title row's height.
     */
    public class Layout {
        private final GalleryActivity mActivity;
        private int mSlotGap;
        private int mSlotWidth;
        private int mSlotHeight;
        private int mActiveStart;
        private int mActiveEnd;
        private int mVisibleStart;
        private int mVisibleEnd;
        private int mSlotCount;
        private int mWidth;
        private int mHeight;
        private int mHorizontalPadding;
        private int mVerticalPadding;
        private int mContentLength;
        private int mExpandContentLength;
        private int mUnExpandContentLength;
        private int mUnitCount;
        /* Cache for Animation */
        private int mClipHeight = 0;
        private Spec mSpec;

        public Layout(GalleryActivity activity) {
            mActivity = activity;
        }

        /**
         * The vertical padding is the title row's height, so every slot rectangle and hit test is
         * in view-local coordinates.
         */
        public void setPadding(int padding, int topMargin) {
            mHorizontalPadding = padding;
            mVerticalPadding = topMargin;
        }

        public void setSlotSpec(Spec spec) {
            mSpec = spec;
            setPadding(mSpec.horizontalPadding, mSpec.slotTopMargin);
            mSlotGap = mSpec.slotGap;
            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mUnitCount = mSpec.rowsLand;
            } else {
                mUnitCount = mSpec.rowsPort;
            }
        }

        public void setSlotCount(int slotCount) {
            mSlotCount = slotCount;
        }

        /**
         * Rows are filled left to right. Example: mUnitCount 4 and index 6 give row 1, column 2.
         * With padding 16, slot 160, gap 4 and top padding 60, the rect starts at (16 + 164 * 2,
         * 60 + 164) = (344, 224).
         */
        public void getSlotRect(int index, Rect rect) {
            int row = index / mUnitCount;
            int col = index - mUnitCount * row;
            int x = mHorizontalPadding + (mSlotWidth + mSlotGap) * col;
            int y = mVerticalPadding + (mSlotHeight + mSlotGap) * row;
            rect.set(x, y, x + mSlotWidth, y + mSlotHeight);
        }

        public Rect getSlotRect(int index) {
            int row = index / mUnitCount;
            int col = index - mUnitCount * row;
            int x = mHorizontalPadding + (mSlotWidth + mSlotGap) * col;
            int y = mVerticalPadding + (mSlotHeight + mSlotGap) * row;
            return new Rect(x, y, x + mSlotWidth, y + mSlotHeight);
        }

        public int getUnitCount() {
            return mUnitCount;
        }

        public int getSlotWidth() {
            return mSlotWidth;
        }

        public int getSlotHeight() {
            return mSlotHeight;
        }

        public int getClipHeight() {
            return mClipHeight;
        }

        public int getContentLength() {
            return mContentLength;
        }

        public int getExpandHeight() {
            return mExpandContentLength;
        }

        public int getUnExpandHeight() {
            return mUnExpandContentLength;
        }

        /**
         * Example: width 720, padding 16, 4 per row and gap 4 give an available width of 720 - 32
         * - 12 = 676, so slots are 169 square. For 10 items the collapsed height is 2 rows, 169 *
         * 2 + 4 = 342. The full grid is 3 rows, 507 + 8 + 10 = 525, including 10 extra pixels.
         * Counts up to one row collapse to a single slot height.
         */
        public void measureLayoutParameters() {
            int count = mSlotCount;
            mExpandContentLength = 0;
            mUnExpandContentLength = 0;
            if (mSpec.slotWidth != -1) {
                mSlotHeight = mSpec.slotHeight;
            } else {
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mUnitCount = mSpec.rowsLand;
                } else {
                    mUnitCount = mSpec.rowsPort;
                }
                int availableWidth = mWidth - mHorizontalPadding * 2 - (mUnitCount - 1) * mSlotGap;
                mSlotHeight = Math.max(1, availableWidth / mUnitCount);
            }
            mSlotWidth = mSlotHeight;
            if (count <= mUnitCount) {
                mUnExpandContentLength = mSlotHeight;
            } else {
                mUnExpandContentLength = mSlotHeight * 2 + mSlotGap;
            }
            int lines = (count + mUnitCount - 1) / mUnitCount;
            mExpandContentLength = mSlotHeight * lines + (lines - 1) * mSlotGap + 10;
            // The content length follows the settled state only. During an animation the animated
            // height comes from getSlotsRectHeight instead.
            if (mState == STATE_UNEXPAND) {
                mContentLength = mUnExpandContentLength;
            } else {
                mContentLength = mExpandContentLength;
            }
            updateActiveSlotRange();
            updateVisibleSlotRange();
        }

        /**
         * Accumulates the scroll deltas, which are negative during a collapse. getSlotsRectHeight
         * and renderButton read the total until clearAnimation resets it.
         */
        public void smoothScrollBy(int dy) {
            mClipHeight += dy;
        }

        private void clearAnimation() {
            mClipHeight = 0;
        }

        public void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        private int getLayoutHeight() {
            return mHeight;
        }

        /**
         * Loading reaches above the visible part and up to two layout heights below the view's
         * top. Example: layout 600, top padding 60, mTop -1000 and row pitch 173 give a start row
         * of (-120 + 1000 - 600) / 173 = 1, i.e. index 4 with 4 per row. The end row is (1200 + 60
         * + 1000 + 172) / 173 = 14, i.e. index 56, capped at the slot count. A collapsed view at
         * rest covers only its first two rows.
         */
        private void updateActiveSlotRange() {
            int lastStartIndex = 0 - mVerticalPadding * 2 - mTop - getLayoutHeight();
            lastStartIndex /= mSlotHeight + mSlotGap;
            int start = Math.max(0, mUnitCount * lastStartIndex);
            int lastEndIndex = 0;
            if (mState == STATE_UNEXPAND && !mIsExpanding) {
                lastEndIndex = 2;
            } else {
                lastEndIndex = (getLayoutHeight() * 2 + mVerticalPadding - mTop + mSlotHeight
                        + mSlotGap - 1) / (mSlotHeight + mSlotGap);
            }
            int endRow = lastEndIndex;
            int end = Math.min(mSlotCount, mUnitCount * endRow);
            setActiveRange(start, end);
        }

        /**
         * An empty or inverted range is stored as 0..0, so loops over the range then do nothing.
         */
        private void setActiveRange(int start, int end) {
            if (start == mActiveStart && end == mActiveEnd) {
                return;
            }
            if (start < end) {
                mActiveStart = start;
                mActiveEnd = end;
            } else {
                mActiveStart = mActiveEnd = 0;
            }
        }

        public int getActiveStart() {
            return mActiveStart;
        }

        public int getActiveEnd() {
            return mActiveEnd;
        }

        /**
         * Counts the rows scrolled above the screen top and the rows reaching one layout height
         * below. Example: mTop -400 and pitch 173 give start row 2, i.e. index 8. The end row is
         * (600 + 400 + 172) / 173 = 6, i.e. index 24, capped at the slot count.
         */
        private void updateVisibleSlotRange() {
            int lastStartIndex = 0 - mTop;
            lastStartIndex /= mSlotHeight + mSlotGap;
            int start = Math.max(0, mUnitCount * lastStartIndex);
            int lastEndIndex = 0;
            if (mState == STATE_UNEXPAND && !mIsExpanding) {
                lastEndIndex = 2;
            } else {
                lastEndIndex = (getLayoutHeight() - mTop + mSlotHeight + mSlotGap - 1)
                        / (mSlotHeight + mSlotGap);
            }
            int endRow = lastEndIndex;
            int end = Math.min(mSlotCount, mUnitCount * endRow);
            setVisibleRange(start, end);
        }

        private void setVisibleRange(int start, int end) {
            if (start == mVisibleStart && end == mVisibleEnd) {
                return;
            }
            if (start < end) {
                mVisibleStart = start;
                mVisibleEnd = end;
            } else {
                mVisibleStart = mVisibleEnd = 0;
            }
        }

        public int getVisibleStart() {
            return mVisibleStart;
        }

        public int getVisibleEnd() {
            return mVisibleEnd;
        }

        /**
         * Points in the gaps, left of or above the padding, or past the last column miss. A
         * collapsed view accepts only its first two rows. Example: tap (200, 250), padding 16, top
         * 60, slot 169, gap 4 gives x 184, column 1 and y 190, row 1, so the index is 5.
         */
        public int getSlotIndexByPosition(int x, int y) {
            int row = 0;
            int col = 0;
            x -= mHorizontalPadding;
            y -= mVerticalPadding;
            if (x < 0 || y < 0) {
                return INDEX_NONE;
            }
            col = x / (mSlotWidth + mSlotGap);
            row = y / (mSlotHeight + mSlotGap);
            if (!(col < mUnitCount && x % (mSlotWidth + mSlotGap) < mSlotWidth && y
                    % (mSlotHeight + mSlotGap) < mSlotHeight)) {
                return INDEX_NONE;
            }
            int index = mUnitCount * row + col;
            if (mState == STATE_UNEXPAND) {
                return index < mUnitCount * 2 ? index : INDEX_NONE;
            } else {
                return index < mSlotCount ? index : INDEX_NONE;
            }
        }
    }

    /**
     * Restarts the swing counter. The icon keeps whatever angle it already had.
     */
    public void swingGeoIcon() {
        mSwingAnimation.start();
    }

    /**
     * Each apply call is one frame: the icon angle moves 2.5 degrees, turning back after passing
     * 15 or -15. Every change of the angle's sign is counted. After five counted changes the angle
     * is held at zero. The sixth change ends the swing and returns false, so render stops asking
     * for frames.
     */
    private class SwingAnmaition {
        private int mRepeatCounter = 0;
        private int mRepeatCount = 6;

        private float mHistoricalSign = 1f;
        private float mIconRat = 0f;
        /*
         * Change of degree on each step
         */
        private float mIconRatStep = 2.5f;
        private float mIconMin = -15f;
        private float mIconMax = 15f;
        private boolean mIconRatDirection = true;
        private boolean mIsStarted = false;

        public SwingAnmaition() {
        }

        public void start() {
            mIsStarted = true;
            mRepeatCounter = 0;
        }

        public boolean apply(GLCanvas canvas, Texture tex, int x, int y) {
            if (!mIsStarted) {
                tex.draw(canvas, x, y);
                return false;
            }
            boolean result = true;
            if (mIconRatDirection) {
                mIconRat += mIconRatStep;
                if (mIconRat > mIconMax) {
                    mIconRatDirection = false;
                }
            } else {
                mIconRat -= mIconRatStep;
                if (mIconRat < mIconMin) {
                    mIconRatDirection = true;
                }
            }
            float currentSign = Math.signum(mIconRat);
            if (currentSign != mHistoricalSign) {
                mHistoricalSign = currentSign;
                mRepeatCounter += 1;
            }
            if (mRepeatCounter >= mRepeatCount) {
                mIconRat = 0;
                result = false;
                mIsStarted = false;
            } else if (mRepeatCounter >= mRepeatCount - 1) {
                mIconRat = 0;
            }
            canvas.save();
            // The icon rotates about a point half its width across and twice its height down from
            // the current origin.
            canvas.translate(tex.getWidth() / 2f, tex.getHeight() * 2f);
            canvas.rotate(mIconRat, 0f, 0f, 1f);
            canvas.translate(-tex.getWidth() / 2f, -tex.getHeight() * 2f);
            tex.draw(canvas, x, y);
            canvas.rotate(-mIconRat, 0f, 0f, 1f);
            canvas.restore();
            return result;
        }
    }

    /**
     * The parent is invalidated only when a finished load changed the loader's size. size starts
     * at -1, so the first finished load always redraws.
     */
    private class MyLoadingListener implements LoadingListener {
        private int size = -1;

        @Override
        public void onLoadingStarted() {
        }

        @Override
        public void onLoadingFinished() {
            if (size != mAlbumDataAdapter.size()) {
                size = mAlbumDataAdapter.size();
                invalidate();
            }
        }
    }

    /**
     * The name is read from the day once and cached. The bracketed fields are top, bottom, height,
     * count, visibility and active.
     */
    public String toString() {
        if (mName == null) {
            mName = mDay.getName();
        }
        return getClass().getSimpleName()
                + "@"
                + Integer.toHexString(hashCode())
                + "[" + mName + "], T,B,H,C,V,A[" + mTop + "," + mBottom + "," + mHeight + "," + mCount
                + "," + mVisiblity + "," + isActive + "]";
    }

    /**
     * Each run step reads the OverScroller's position, turns the change since the last step into a
     * clip-height delta and re-lays out the view. It reposts itself until the scroller finishes.
     */
    private class ScrollRunnable implements Runnable {
        private final OverScroller mScroller;
        private int mLastFlingY;

        ScrollRunnable(Context context) {
            mScroller = new OverScroller(context);
        }

        /**
         * A negative distance starts at Integer.MAX_VALUE and a positive one at 0. Only the
         * difference between steps is used, so the start value cancels out. Hidden or empty views
         * skip the animation and finish at once, which still resets the flags and calls
         * endExpanding.
         */
        void startScroll(int distance, int duration) {
            int initialX = 0;
            mLastFlingY = distance < 0 ? Integer.MAX_VALUE : 0;
            mScroller.startScroll(initialX, mLastFlingY, 0, distance, duration);
            if (mCount > 0 && mVisiblity == VISIBLE) {
                postOnAnimation(this);
            } else {
                forceFinishAnimation();
            }
        }

        /**
         * Stops pending steps, clears the animated clip and resets all animation fields. It then
         * re-measures and updates mBottom before telling the parent.
         */
        void endFling() {
            mHandler.removeCallbacks(this);
            mScroller.abortAnimation();
            mLayout.clearAnimation();
            mIsExpanding = false;
            mScrollDistance = 0;
            mSpcialBottom = 0;
            mSpcialMoveDelta = 0;
            mSpecialAnimating = false;
            measureSlotAndComment();
            mBottom = mTop + mHeight;
            mParentGLView.endExpanding();
        }

        /**
         * The same reset as endFling, except mBottom is left unchanged.
         */
        void forceFinishAnimation() {
            mHandler.removeCallbacks(this);
            mScroller.abortAnimation();
            mLayout.clearAnimation();
            mIsExpanding = false;
            mScrollDistance = 0;
            mSpcialBottom = 0;
            mSpcialMoveDelta = 0;
            mSpecialAnimating = false;
            measureSlotAndComment();
            mParentGLView.endExpanding();
        }

        @Override
        public void run() {
            int delta = 0;
            final OverScroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int y = scroller.getCurrY();
            delta = y - mLastFlingY;
            int factor = 0;
            if (mSpecialAnimating) {
                // The share of mSpcialMoveTop for this frame is moveTop * delta / distance. The
                // division remainder is carried to the next frame so truncation does not build up.
                // Example: moveTop -200, distance 500 and delta 37 give -7400 / 500 = -14, so mTop
                // grows by 14 and -400 is carried.
                factor = (mSpcialMoveTop * delta + mSpcialMoveDelta) / mScrollDistance;
                mTop -= factor;
                mSpcialMoveDelta = (mSpcialMoveTop * delta + mSpcialMoveDelta) % mScrollDistance;
            }
            // For a growing special scroll, the clip also absorbs twice the top movement of this
            // frame.
            if (mSpecialAnimating && mScrollDistance > 0) {
                mLayout.smoothScrollBy(delta + factor * 2);
            } else {
                mLayout.smoothScrollBy(delta);
            }
            layout(mLeft, mTop);
            if (more) {
                mLastFlingY = y;
                postOnAnimation(this);
                if (mParentGLView != null) {
                    mParentGLView.requestLayout();
                }
            } else {
                endFling();
            }
        }
    }

    /**
     * Holds the inputs of the previous measure. Fields start at -1, and selection starts at false.
     */
    private class LayoutKeeper {
        private int parentWidth = -1;
        private int parentHeight = -1;
        private int count = -1;
        private int state = -1;
        private long commentVersion = -1;
        private boolean selection;

        /**
         * A fresh UpdateHelper per call collects whether any of the six values changed. Each field
         * is replaced with the value update returns.
         */
        public boolean isUpdated(int parentWidth, int parentHeight, int count, int state,
                long commentVersion, boolean selection) {
            UpdateHelper uh = new UpdateHelper();
            this.parentWidth = uh.update(this.parentWidth, parentWidth);
            this.parentHeight = uh.update(this.parentHeight, parentHeight);
            this.count = uh.update(this.count, count);
            this.state = uh.update(this.state, state);
            this.commentVersion = uh.update(this.commentVersion, commentVersion);
            this.selection = uh.update(this.selection, selection);
            return uh.isUpdated();
        }
    }

    /**
     * Does nothing when the flag is unchanged. For an active, non-GONE view with data, the active
     * window is reapplied with the same 8-item prefetch extension as in render before the window
     * receives the flag. The second argument is true unless the day is expanded.
     */
    public void setNonVisibleActive(boolean active) {
        if (mNonVisibleActive == active) {
            return;
        }
        mNonVisibleActive = active;
        if (isActive && mAlbumDataAdapter.size() > 0) {
            if (mVisiblity != GONE) {
                int start = mLayout.getActiveStart();
                int end = mLayout.getActiveEnd();
                int endForSetActiveWindow = end;
                if (mNonVisibleActive && mVisiblity == VISIBLE) {
                    endForSetActiveWindow = Math.min(mCount, end + 8);
                }
                if (mDataWindow != null) {
                    mDataWindow.setActiveWindow(start, endForSetActiveWindow, mState != STATE_EXPAND);
                    mDataWindow.setNonVisibleActive(active, mState == STATE_EXPAND ? false : true);
                }
            }
        } else {
            if (mDataWindow != null) {
                mDataWindow.setNonVisibleActive(active, mState == STATE_EXPAND ? false : true);
            }
        }
    }

    public boolean isActive() {
        return isActive;
    }
}
