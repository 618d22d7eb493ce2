/*
 * Gives a Button a pressed look by swapping its background and text colour on touch-down, and
 * restoring both on release or cancel. The resource ids are stored at construction and read on
 * each event.
 */
package com.oppo.jigsaw.forActivity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ButtonHighLight {
	private int upResId;
	private int downResId;
	private int textColorId;
	private int downTextColorId;
	private Context mContext;

	public ButtonHighLight(Context context, int upResId, int downResId,int textColorId,int  downTextColorId) {
		this.upResId = upResId;
		this.downResId = downResId;
		this.textColorId = textColorId;
		this.downTextColorId = downTextColorId;
		this.mContext = context;
	}

	/**
	 * Attach to Button views only, since the view is cast to Button. Returning false leaves click
	 * handling to the button.
	 */
	public View.OnTouchListener TouchLight = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Colour ids are resolved through the stored Context on every touch.
				view.setBackgroundResource(downResId);
				((Button) view).setTextColor(mContext.getResources().getColor(downTextColorId));
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setBackgroundResource(upResId);
				((Button) view).setTextColor(mContext.getResources().getColor(textColorId));
			}
			return false;
		}
	};

}
