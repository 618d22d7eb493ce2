/*
 * Records itself in the static instance field, starts an activity with a new Intent, and finishes
 * at once so it does not stay on the back stack.
 */
package com.oppo.jigsaw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.oppo.jigsaw.forActivity.MyBitmapApplication;

public class StartActivity extends BaseActivity {
	public static StartActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		instance = this;
		Intent intent = new Intent();
		if (MyBitmapApplication.camera_switch) {
		}
		startActivity(intent);
		finish();
	}

}
