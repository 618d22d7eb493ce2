/*
 * Full-screen, title-less activity that shows the single image whose path comes in the "path"
 * extra through a BrowserView, and releases that view's resources when it is destroyed.
 */
package com.oppo.jigsaw.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.defView.BrowserView;

public class PhotoBrowseActivity extends BaseActivity{
	
	private BrowserView preView;
	public static PhotoBrowseActivity instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_browse);
		setView();
	}

	//View的控制在这里
	private void setView() {
		instance = this;
		preView = (BrowserView) findViewById(R.id.preview);
		preView.setPath(getPath());
	}

	//获取文件路径
	private String getPath() {
		return getIntent().getStringExtra("path");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// BrowserView.recycle is called on destroy so the view can release what it holds.
		preView.recycle();
	}
	
}
