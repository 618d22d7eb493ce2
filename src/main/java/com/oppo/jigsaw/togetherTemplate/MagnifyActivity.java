/*
 * Shows an enlarged copy of one picture so the user can move and zoom it inside a centred crop
 * block, then returns the chosen position and ratio. onCreate hides the window, reads the size and
 * path extras, shows a progress dialog and decodes the bitmap on a background thread. That thread
 * signals the handler, which dismisses the dialog, shows the window and builds the layout from the
 * bitmap and the shared TemplatePaths point list. The back key, or a touch outside the crop
 * rectangle, returns picX, picY and ratio with RESULT_OK. onDestroy sets a flag so a late handler
 * message is ignored, then recycles the bitmaps.
 */
package com.oppo.jigsaw.togetherTemplate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.activity.BaseActivity;
import com.oppo.jigsaw.model.TemplatePaths;
import com.oppo.jigsaw.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MagnifyActivity extends BaseActivity {
	private ProgressDialog dialog;
	private MagnifyView magnifyView;
	private ImageView blockView;
	private int screenWidth, screenHeight;
	private int orgPicSize, orgCropWidth, orgCropHeight;
	private Rect cropRect;
	private String path;
	private Bitmap bitmap;
	private Thread loadThread;
	public static MagnifyActivity instance=null;
	private boolean destroyed = false;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The load thread can finish after onDestroy; building the layout then would use a
			// recycled bitmap.
			if (destroyed) {
				return;
			}
			if (dialog != null) {
				dialog.dismiss();
			}
			setVisible(true);
			setLayout();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//模糊背景 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
		WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// The window stays hidden until the bitmap is decoded and the layout is built.
		setVisible(false);
		getScreenParams();
		getIntentParams();
		initDialog();
		// A static handle to the live activity; onDestroy clears it only if it still points to
		// this instance.
		instance=this;
		// 在子线程中加载图片
		loadThread = new Thread(new LoadBitmapThread());
		loadThread.start();
	}

	/**
	 * 初始化dialog
	 */
	private void initDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loadPhoto));
		dialog.setIndeterminate(false);
		dialog.show();
	}

	/**
	 * 获取屏幕参数
	 */
	private void getScreenParams() {
		WindowManager wm = (WindowManager) getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
	}

	/**
	 * 获取传递的参数
	 */
	private void getIntentParams() {
		Intent intent = getIntent();
		// Each size extra defaults to -1 when it is missing.
		orgPicSize = intent.getIntExtra("orgPicSize", -1);
		orgCropWidth = intent.getIntExtra("orgCropWidth", -1);
		orgCropHeight = intent.getIntExtra("orgCropHeight", -1);
		path = intent.getStringExtra("filepath");
	}

	/**
	 * 设置布局
	 */
	private void setLayout() {
		setContentView(R.layout.magnify);
		ArrayList<HashMap<String, Integer>> pointList = TemplatePaths
				.getPointList();
		magnifyView = (MagnifyView) findViewById(R.id.magnify);
		blockView = (ImageView) findViewById(R.id.block);
		magnifyView.initView(orgPicSize, orgCropWidth, orgCropHeight, bitmap,
				pointList);
		// The block view is sized to the crop dimensions that magnifyView computes in initView, so
		// initView must run first.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(magnifyView.getCropWidth(),
				magnifyView.getCropHeight());
		blockView.setLayoutParams(lp);
		blockView.setImageBitmap(magnifyView.getBlockBitmap());
		cropRect = getCropRect();
	}

	/**
	 * 获取截取的矩阵大小
	 */
	private Rect getCropRect() {
		int cropWidth = magnifyView.getCropWidth();
		int cropHeight = magnifyView.getCropHeight();
		// Centres the crop on the screen; a 720x1280 screen with a 400x300 crop gives the
		// rectangle 160,490 to 560,790.
		int cropLeft = (screenWidth - cropWidth) / 2;
		int cropTop = (screenHeight - cropHeight) / 2;
		int cropRight = (screenWidth + cropWidth) / 2;
		int cropBottom = (screenHeight + cropHeight) / 2;
		Rect rect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
		return rect;
	}

	/**
	 * MagnifyActivity回传参数
	 */
	private void returnParams() {
		Intent intent = new Intent();
		intent.putExtra("picX", magnifyView.getPicX());
		intent.putExtra("picY", magnifyView.getPicY());
		intent.putExtra("ratio", magnifyView.getRatio());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A null magnifyView means the layout is not built yet, so back keeps its default
		// behaviour until then.
		if (keyCode == KeyEvent.KEYCODE_BACK && magnifyView != null) {
			returnParams();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		if (cropRect != null) {
			// Raw screen coordinates are compared with the rectangle, which is also in screen
			// coordinates; cropRect is null until the layout exists.
			if (!cropRect.contains(x, y)) {
				returnParams();
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 内部类，加载Bitmap线程
	 */
	class LoadBitmapThread implements Runnable {
		@Override
		public void run() {
			// Decodes at least at screen width: with orgPicSize 1000 on a 720-wide screen it
			// decodes at 1000x1000, and with orgPicSize 500 it decodes at 720x720.
			int picSize = screenWidth;
			if (orgPicSize >= picSize) {
				bitmap = BitmapUtil.getBitmap(path, orgPicSize, orgPicSize);
			} else {
				bitmap = BitmapUtil.getBitmap(path, picSize, picSize);
			}
			// Hands control back to the main thread, where the handler builds the layout.
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// A newer instance may already have replaced the static handle, and this check leaves it
		// untouched.
		if (instance == this) {
			instance = null;
		}
		BitmapUtil.recycleBitmap(bitmap);
		if (magnifyView != null) {
			magnifyView.recycle();
		}
	}
}
