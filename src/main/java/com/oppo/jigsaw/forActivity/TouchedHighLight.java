/*
 * Swaps a view's background resource to the pressed id on touch-down and back to the normal id on
 * release or cancel.
 */
package com.oppo.jigsaw.forActivity;

import android.view.MotionEvent;
import android.view.View;

public class TouchedHighLight {
	private int upResId;
	private int downResId;

	public TouchedHighLight(int upResId, int downResId) {
		this.upResId = upResId;
		this.downResId = downResId;
	}

	public View.OnTouchListener TouchLight = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			// Masking drops the pointer-index bits, so the down, up and cancel cases match.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundResource(downResId);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundResource(upResId);
				break;
			}
			// Returning false lets the view go on with its own click handling.
			return false;
		}
	};

}
