/*
 * Shows a vertically scrolling grid inside the GL view tree. SlotViewLayout owns the geometry and
 * is given the spec, size, slot count and scroll position. This view keeps its own clamped scroll
 * position and, in render, advances any fling and the layout's animation, then asks the
 * SlotRenderer to draw each visible slot translated to its place. Touches go through a
 * GestureDetector: drags move the position at once, flings run an OverScroller, and taps and long
 * presses are mapped to a slot index for the Listener. render asks for another frame while a
 * fling, the layout animation or any slot needs one.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.common.Utils;

// A vertically scrolling grid of slots. A SlotViewLayout places the slots, a SlotRenderer draws
// the visible ones; taps and long presses on a slot go to the Listener with the slot's index.
public class SlotView extends GLView {
    private static final String TAG = "SlotView";
    // renderSlot's result bit asking for another frame
    private static final int RENDER_MORE_FRAME = 2;

    public static class Spec {
        /**
         * When enabled, the layout's count text is drawn centred one slot gap below the last slot.
         */
        public boolean enableCountShow = false;
        public int countStringResId = -1;
        public int countStringTextSize;
        public int countStringColor;
        public int rowsLand = -1;
        public int rowsPort = -1;
        public int slotGap = -1;
        // -1: the padding follows from the slots and gaps
        public int horizontalPadding = -1;
        public boolean bNeedSideGap = true;
        // -1: the slots are as wide as the rows allow, and square
        public int slotWidth = -1;
        public int slotHeight = -1;
        public int topPadding = 0;
    }

    public interface Listener {
        public void onSingleTapUp(int index);

        public void onLongTap(int index);
    }

    public interface SlotRenderer {
        public void prepareDrawing();

        public void onVisibleRangeChanged(int visibleStart, int visibleEnd);

        public void onSlotSizeChanged(int width, int height);

        public int renderSlot(GLCanvas canvas, int index, int pass, int width, int height);
    }

    // An int moving to its target in a short time once enabled; disabled, it jumps there.
    public static class IntegerAnimation {
        private static final int DURATION = 180;
        private int mTarget;
        private int mCurrent = 0;
        private int mFrom = 0;
        /**
         * -1 means idle; 0 means a start is pending, to be stamped by the next calculate.
         */
        private long mStartTime = -1;
        private boolean mEnabled = false;

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        public void startAnimateTo(int target) {
            if (!mEnabled) {
                mTarget = mCurrent = target;
                return;
            }
            // Only when enabled: asking for the same target again does not restart the move.
            if (target == mTarget) return;
            mFrom = mCurrent;
            mTarget = target;
            mStartTime = 0;
        }

        // Moves to the value at the time; true while it is still moving.
        public boolean calculate(long currentTimeMillis) {
            if (mStartTime == -1) return false;
            // The first calculate after startAnimateTo fixes the start time, so the move counts
            // from its first frame.
            if (mStartTime == 0) mStartTime = currentTimeMillis;
            float progress = Utils.clamp((float) (currentTimeMillis - mStartTime) / DURATION, 0f, 1f);
            // Example: from 0 to 90, 90 ms in gives progress 0.5 and a value of 45.
            mCurrent = Math.round(mFrom + progress * (mTarget - mFrom));
            // Reaching the target also disables the animation, so the next startAnimateTo jumps
            // unless setEnabled(true) is called again.
            if (progress == 1f) {
                mStartTime = -1;
                mEnabled = false;
            }
            return true;
        }

        public int get() {
            return mCurrent;
        }

        public int getTarget() {
            return mTarget;
        }
    }

    private final SlotViewLayout mLayout;
    private final GestureDetector mGestureDetector;
    private final OverScroller mScroller;
    private final Rect mTempRect = new Rect();
    private SlotRenderer mRenderer;
    private Listener mListener;
    private int mScrollPosition = 0;

    public SlotView(GalleryActivity activity, SlotViewLayout layout, Spec spec) {
        mLayout = layout;
        mLayout.setSlotSpec(spec);
        mScroller = new OverScroller(activity.getAndroidContext());
        mGestureDetector = new GestureDetector(activity.getAndroidContext(),
                new MyGestureListener(), new SynchronizedHandler(activity.getGLRoot()));
    }

    public void setSlotRenderer(SlotRenderer renderer) {
        mRenderer = renderer;
        mLayout.setSlotRenderer(renderer);
        // Already laid out: the new renderer gets the slot size and visible range now rather than
        // waiting for another layout.
        if (getWidth() > 0) {
            renderer.onSlotSizeChanged(mLayout.getSlotWidth(), mLayout.getSlotHeight());
            renderer.onVisibleRangeChanged(getVisibleStart(), getVisibleEnd());
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setSlotCount(int slotCount) {
        mLayout.setSlotCount(slotCount);
        // Re-clamps the current position, as the scroll limit moves with the slot count.
        setScrollPosition(mScrollPosition);
        invalidate();
    }

    public int getSlotCount() {
        return mLayout.mSlotCount;
    }

    public int getVisibleStart() {
        return mLayout.getVisibleStart();
    }

    public int getVisibleEnd() {
        return mLayout.getVisibleEnd();
    }

    public int getScrollPosition() {
        return mScrollPosition;
    }

    public void setScrollPosition(int position) {
        // Kept between 0 and the layout's scroll limit, so drags and flings past either end stop
        // at the edge.
        mScrollPosition = Utils.clamp(position, 0, mLayout.getScrollLimit());
        mLayout.setScrollPosition(mScrollPosition);
        invalidate();
    }

    // The slot's rectangle in this view, after scrolling.
    public Rect getSlotRect(int index) {
        Rect rect = mLayout.getSlotRect(index, new Rect());
        // The layout works in content coordinates; subtracting the scroll position gives view
        // coordinates.
        rect.offset(0, -mScrollPosition);
        return rect;
    }

    @Override
    protected void onLayout(boolean changeSize, int l, int t, int r, int b) {
        // Only a size change reaches the layout, and the position is then re-clamped to the new
        // limit.
        if (!changeSize) return;
        mLayout.setSize(r - l, b - t);
        setScrollPosition(mScrollPosition);
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch stops any running fling where it is.
            mScroller.forceFinished(true);
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);
        if (mRenderer == null) return;
        boolean more = false;
        // Advances the fling and takes its y as the scroll position, which is clamped like any
        // other move.
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            setScrollPosition(mScroller.getCurrY());
            more = !mScroller.isFinished();
        }
        more |= mLayout.advanceAnimation(AnimationTime.get());
        mRenderer.prepareDrawing();
        // Each slot is drawn with the canvas moved to its top-left corner, so the renderer draws
        // at 0, 0 with the slot's width and height.
        for (int i = getVisibleStart(), n = getVisibleEnd(); i < n; ++i) {
            Rect rect = mLayout.getSlotRect(i, mTempRect);
            int x = rect.left;
            int y = rect.top - mScrollPosition;
            canvas.translate(x, y);
            int flags = mRenderer.renderSlot(canvas, i, 0, rect.width(), rect.height());
            canvas.translate(-x, -y);
            more |= (flags & RENDER_MORE_FRAME) != 0;
        }
        // The count text is drawn only when enabled, set and at least one slot exists.
        if (mLayout.mEnableCountShow && mLayout.mCountTexture != null && getSlotCount() > 0) {
            Rect last = mLayout.getSlotRect(getSlotCount() - 1, mTempRect);
            StringTexture count = mLayout.mCountTexture;
            count.draw(canvas, (getWidth() - count.getWidth()) / 2,
                    last.bottom - mScrollPosition + mLayout.mSlotGap);
        }
        if (more) invalidate();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY());
            if (index != SlotViewLayout.INDEX_NONE && mListener != null) {
                mListener.onSingleTapUp(index);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int index = mLayout.getSlotIndexByPosition(e.getX(), e.getY());
            if (index != SlotViewLayout.INDEX_NONE && mListener != null) {
                mListener.onLongTap(index);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // dy is the step from the previous move to this one. It is positive when the finger
            // goes up, which moves the position forward.
            setScrollPosition(mScrollPosition + Math.round(dy));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // An upward fling has negative velocity but should increase the position, hence the
            // negation. On y the scroller runs between 0 and the scroll limit.
            mScroller.fling(0, mScrollPosition, 0, -Math.round(vy), 0, 0, 0,
                    mLayout.getScrollLimit());
            invalidate();
            return true;
        }
    }
}
