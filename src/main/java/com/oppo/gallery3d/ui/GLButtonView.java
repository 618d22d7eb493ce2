/*
 * A GL button that draws its normal texture, or its pressed texture while it is touched or
 * highlighted. It is measured as the larger of the two textures, and it calls its click listener
 * when a touch is released inside its bounds.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.view.MotionEvent;

public class GLButtonView extends GLView {
	@SuppressWarnings("unused")
	private static final String TAG = "GLButtonView";
	
	private ResourceTexture mNormal;
	private ResourceTexture mPress;
	private GLView.OnClickListener mOnClickListener;
	
	/**
	 * Set by touch down and cleared by up or cancel. render reads it along with isHighlight.
	 */
	private boolean isPress;
	private boolean isHighlight;
	
	public GLButtonView(Context context, int normalResId, int pressResId) {
		this(new ResourceTexture(context, normalResId), new ResourceTexture(context, pressResId));
	}
	
	public GLButtonView(ResourceTexture normal, ResourceTexture press) {
		mNormal = normal;
		mPress = press;
	}
	
	public void setOnClickListener(GLView.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}
	
	public void setHighlight(boolean highlight) {
		isHighlight = highlight;
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The measure specs are ignored. For a 40x30 normal texture and a 48x24 pressed texture,
		// the measured size is 48x30.
		int width = 0;
		int height = 0;
		
		if (mNormal != null) {
			width = Math.max(width, mNormal.getWidth());
			height = Math.max(height, mNormal.getHeight());
		}
		
		if (mPress != null) {
			width = Math.max(width, mPress.getWidth());
			height = Math.max(height, mPress.getHeight());
		}
		
		setMeasuredSize(width, height);
	}
	@Override
	protected void render(GLCanvas canvas) {
		super.render(canvas);
		// Highlight shows the pressed texture even without a touch. If there is no pressed
		// texture, the normal one is drawn.
		if ((isHighlight || isPress) && mPress != null) {
			mPress.draw(canvas, 0, 0);
		} else if (mNormal != null){
			mNormal.draw(canvas, 0, 0);
		}
	}
	
	@Override
	protected boolean onTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isPress = true;
			break;
		case MotionEvent.ACTION_UP:
			if (mOnClickListener != null && inBounds(event)) {
				mOnClickListener.onClick(this);
			}
		// ACTION_UP has no break, so a release also clears the pressed state here.
		case MotionEvent.ACTION_CANCEL:
			isPress = false;
			break;
		}
		
		// A redraw is requested after every event, and returning true keeps the following events
		// of the gesture coming to this view.
		invalidate();
		
		return true;
	}
	
	private boolean inBounds(MotionEvent event) {
		// The touch point is offset by the view's left and top edges before it is tested against
		// mBounds.
		int x = (int)event.getX() + mBounds.left;
		int y = (int)event.getY() + mBounds.top;
		
		return mBounds.contains(x, y);
	}
}
