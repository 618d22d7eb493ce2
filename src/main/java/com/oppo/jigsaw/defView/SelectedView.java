/*
 * Shows a horizontal strip of fixed-size image tiles that the user can drag or fling sideways. The
 * layout is set from XML attributes. Tiles are added through addImageView and removed by tapping
 * them, with a listener told the removed index. Dragging, flinging and the add/remove animations
 * all drive one Scroller, and computeScroll copies the Scroller's position into the view's scroll
 * X. The field move holds the target scroll X, and maxMoveDisX is its upper limit; both are
 * recomputed after every add or remove.
 */
package com.oppo.jigsaw.defView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.util.Debugger;

public class SelectedView extends ViewGroup implements GestureDetector.OnGestureListener,
		View.OnTouchListener {
	private String TAG = "SelectedView";
	private Scroller mScroller;
	private LayoutInflater mInflater;
	private int screenWidth;
	private int childWidth;
	private int childHeight;
	private int paddintLeft;
	private int spaceX;
	/**
	 * Number of whole tile slots (childWidth + spaceX) that fit across the display width.
	 */
	private int countInScreen;

	/**
	 * Largest allowed scroll X: the width of the slots that do not fit on screen, or 0 when all
	 * tiles fit.
	 */
	private int maxMoveDisX;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private int mTouchState = TOUCH_STATE_REST;
	private float rawX;
	private ClickEvent clickEvent;
	private GestureDetector gestureDetector;
	/**
	 * Target scroll X for drag and fling, kept between 0 and maxMoveDisX by onTouch and onFling.
	 */
	private int move;

	public interface ClickEvent {
		public void clickEvent(int entry);
	}

	public void setClickEvent(ClickEvent clickEvent) {
		this.clickEvent = clickEvent;
	}

	public SelectedView(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mInflater = LayoutInflater.from(context);

		screenWidth = manager.getDefaultDisplay().getWidth();
		mScroller = new Scroller(context);
		gestureDetector = new GestureDetector(this);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		this.setLongClickable(true);
		this.setOnTouchListener(this);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.SelectedView);
		// styleable indices: 0 paddintLeft, 1 spaceX, 2 width, 3 height
		childWidth = (int) array.getDimension(2, 0);
		// The height defaults to 100 px when the attribute is absent; the other dimensions default
		// to 0.
		childHeight = (int) array.getDimension(3, 100);
		spaceX = (int) array.getDimension(1, 0);
		paddintLeft = (int) array.getDimension(0, 0);
		Debugger.d(TAG, "childWidth = " + childWidth + "childHeight = "
				+ childHeight + "spaceX=" + spaceX + "paddintLeft = "
				+ paddintLeft);
		array.recycle();

		// For example, a 720 px display with 100 px tiles and 20 px spacing gives 120 px slots and
		// 6 tiles per screen.
		countInScreen = screenWidth / (childWidth + spaceX);

	}

	public SelectedView(Context context) {
		super(context);
	}

	/**
	 * Does nothing for a null bitmap. entry is both the child index passed to addView and the tag,
	 * so it must not exceed the current child count.
	 */
	public void addImageView(Bitmap bitmap, int entry) throws Exception {

		if (bitmap != null) {
			FrameLayout layout = (FrameLayout) mInflater.inflate(
					R.layout.item_select_gallery, null);
			ImageView selectedImageView = (ImageView) layout
					.findViewById(R.id.photo_selected);
			selectedImageView.setImageBitmap(bitmap);
			// Slides the new tile in from one screen width to the right of its laid-out slot.
			TranslateAnimation animation = new TranslateAnimation(screenWidth,
					0, 0, 0);

			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(500);
			animation.setFillAfter(true);
			layout.startAnimation(animation);
			layout.setTag(entry);
			this.addView(layout, entry);

			// Counted after the new child is added, so a positive value means the strip now
			// overflows the screen. The animation then scrolls it one slot to keep the new end in
			// view.
			final int dis = this.getChildCount() - screenWidth
					/ (childWidth + spaceX);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					if (dis > 0)
						smoothScroll(childWidth + spaceX, 1000);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			layout.setOnClickListener(clickListener);
			// Refreshes the scroll limit and resyncs move with the Scroller's target.
			setMaxMoveDisX();
		}
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Searches for the tapped child's index. If v is not found, entry stays equal to the
			// child count.
			int entry = SelectedView.this.getChildCount();
			for (int i = 0; i < SelectedView.this.getChildCount(); i++)
				if (v == SelectedView.this.getChildAt(i)) {
					entry = i;
				}

			// The 1-based on-screen position of the tile. For example, with a scroll X of 240 and
			// 120 px slots, entry 5 gives 5 - 2 + 1 = 4.
			int n = entry - getScrollX() / (childWidth + spaceX) + 1;
			int nowWidth = childWidth + spaceX;

			Animation disAni = getAnim(0, 0, 0, childHeight);
			// Children after the removed one start one slot to the right and slide back to 0.
			// Their new laid-out slots are one position left, so they appear to close the gap.
			Animation leftAni = getAnim(nowWidth, 0, 0, 0);
			v.startAnimation(disAni);
			SelectedView.this.removeView(v);
			// A tile past the middle of the screen only shifts its followers. A tile nearer the
			// left also scrolls the strip back one slot.
			if (n > countInScreen / 2) {
				for (int i = entry; i < SelectedView.this.getChildCount(); i++)
					SelectedView.this.getChildAt(i).startAnimation(leftAni);

			} else {
				SelectedView.this.smoothScroll(-childWidth - spaceX, 500);

				for (int i = entry; i < SelectedView.this.getChildCount(); i++)
					SelectedView.this.getChildAt(i).startAnimation(leftAni);
			}
			// Once everything fits on one screen, the strip returns to scroll X 0.
			if (getChildCount() <= countInScreen)
				SelectedView.this.smoothScroll(-getScrollX());
			if (clickEvent != null)
				clickEvent.clickEvent(entry);
			SelectedView.this.setMaxMoveDisX();

		}

	};

	private Animation getAnim(float X1, float X2, float Y1, float Y2) {
		Animation animation = new TranslateAnimation(X1, X2, Y1, Y2);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(500);
		animation.setFillAfter(true);
		return animation;
	}

	/**
	 * With 8 tiles and 6 per screen at 120 px slots, the limit becomes 2 × 120 = 240. Reading the
	 * Scroller's final X keeps move consistent with any scroll just started.
	 */
	private void setMaxMoveDisX() {
		int dis = this.getChildCount() - screenWidth / (childWidth + spaceX);
		if (dis > 0) {
			maxMoveDisX = (childWidth + spaceX) * dis;
		} else {
			maxMoveDisX = 0;
		}
		move = mScroller.getFinalX();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Tiles are placed left to right from paddintLeft, each childWidth by childHeight, spaced
		// by spaceX. GONE children take no slot.
		int left = 0 + paddintLeft;
		int top = 0;

		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.setVisibility(View.VISIBLE);
				child.measure(r - l, b - t);
				child.layout(left, top, left + childWidth, top + childHeight);
				left += childWidth + spaceX;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return True if this view intercepts the event to scroll itself, false
	 *         if the event is passed on to the child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			rawX = x;
			// A touch that lands while a scroll or fling is still running is taken by this view at
			// once.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - rawX);
			final boolean xMoved = xDiff > mTouchSlop;
			if (xMoved) {
				// Scroll if the user moved far enough along the X axis

				mTouchState = TOUCH_STATE_SCROLLING;
			}

			break;

		case MotionEvent.ACTION_UP:
			// Release the drag
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		// Once intercepted, the gesture is handled by onTouch below instead of by the tapped tile.
		return mTouchState != TOUCH_STATE_REST;

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stopping a running scroll makes move equal to where that scroll was heading, so the
			// next drag starts from a known position.
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
				move = mScroller.getFinalX();
			}
			rawX = x;

			break;
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1) {
				// Positive when the finger moves left, which scrolls the content toward higher X.
				int deltaX = (int) (rawX - x);

				rawX = x;

				if (getScrollX() >= 0 && getScrollX() <= maxMoveDisX) {
					int move_this;
					if (deltaX < 0) {
						if (move > 0) {
							// Clamped so move never drops below 0. For example, with move 30 and
							// deltaX -50, the step is -30.
							move_this = Math.max(-move, deltaX);
							move += move_this;
							smoothScroll(move_this);
						}
					} else {
						if (maxMoveDisX - move > 0) {
							// Clamped so move never passes maxMoveDisX. For example, with move
							// 200, a limit of 240 and deltaX 60, the step is 40.
							move_this = Math.min(maxMoveDisX - move, deltaX);
							move += move_this;
							smoothScroll(move_this);
						}
					}

				}
				// Pulls the strip back if scroll X has drifted past either end.
				if (getScrollX() < -1) {
					smoothScroll(-getScrollX());
					move += -getScrollX();
				}
				if (getScrollX() > maxMoveDisX) {
					smoothScroll(maxMoveDisX - getScrollX());
					move += maxMoveDisX - getScrollX();
				}

			}
			break;
		}
		// Passing every event on to the gesture detector is what lets onFling fire.
		return gestureDetector.onTouchEvent(event);

	}

	private void smoothScroll(int deltx) {
		// The duration in ms is twice the distance, so a 60 px step takes 120 ms.
		int t = Math.abs(deltx) * 2;
		smoothScroll(deltx, t);
	}

	private void smoothScroll(int deltX, int dur) {
		mScroller.startScroll(getScrollX(), 0, deltX, 0, dur);
		// Applies the first step at once. The postInvalidate inside computeScroll keeps later
		// frames coming.
		computeScroll();
	}

	/** Slop before starting a drag. */
	private int mTouchSlop;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// The velocity is negated because content scrolls opposite to the finger, then scaled by
		// 3/4. For example, a leftward fling at -2000 px/s gives 1500.
		int v = -(int) velocityX * 3 / 4;
		// The fling starts at move and is bounded to [0, maxMoveDisX], so its final X becomes the
		// new move.
		mScroller.fling(move, 0, v, 0, 0, maxMoveDisX, 0, 0);
		move = mScroller.getFinalX();

		computeScroll();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/* 根据Scroller计算出的当前位置滚动整个ViewGroup */
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);// 这里调用View的scrollTo()完成实际的滚动
			postInvalidate();
		}
	}

	public int getViewHeight() {
		return childHeight;
	}

	/**
	 * Returns the display width read at construction, not the measured width of this view.
	 */
	public int getViewWidth() {
		return screenWidth;
	}
}
