/*
 * Shows the user's chosen photos placed into a collage template, with a grid of template choices,
 * arrow buttons that cycle through templates, and a scrolling "join" view as a second layout.
 * onCreate builds the views and starts a LoadBitmapThread for template 0. That thread parses the
 * template XML, fills photoList and posts MSG_OK or MSG_ERR to handler, which on the main thread
 * hands the data to operateView and sets photoLoadFinish. Every template change shows the progress
 * dialog, clears photoLoadFinish and starts a new load thread; the flag blocks further changes
 * until the result arrives. SHOW_NEW_TOGETHER_JOIN_UI decides whether save and share export the
 * template view or the join view.
 */
package com.oppo.jigsaw.togetherTemplate;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.activity.BaseActivity;
import com.oppo.jigsaw.defAdapter.GalleryAdapter;
import com.oppo.jigsaw.forActivity.MyBitmapApplication;
import com.oppo.jigsaw.model.CollageList;
import com.oppo.jigsaw.model.TemplatePaths;
import com.oppo.jigsaw.togetherfree.TogetherFreeActivity;
import com.oppo.jigsaw.togetherjoin.JoinUnit;
import com.oppo.jigsaw.togetherjoin.NewJoinView;
import com.oppo.jigsaw.util.Debugger;
import com.oppo.jigsaw.utils.BitmapUtil;
import com.oppo.jigsaw.utils.SaveFile;
import com.oppo.jigsaw.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 处理模板拼接图
 */
public class TogetherTemplateActivity extends BaseActivity implements
		OperateView.DoubleClickListener {

	private String TAG = "TogetherTemplateActivity";

	/**
	 * Set in initParams and cleared in onDestroy only when it still points at this activity, so a
	 * later instance is not cleared by an earlier one being destroyed.
	 */
	public static TogetherTemplateActivity instance = null; // 当前对象
	private Context context;

	public static final String APP_FLAG = "DCIM";
	public static final File sdroot = Environment.getExternalStorageDirectory();
	/**
	 * External storage root followed by "/DCIM/"; the other path constants add subfolders to it.
	 */
	public static final String SD_PATH = sdroot + "/" + APP_FLAG + "/";
	public static final String NEW_PATH = SD_PATH;
	public static final String Caches_PATH = SD_PATH + "Original Photos/";
	public static final String OLD_Caches_PATH = SD_PATH + "caches/";
	/**
	 * insertJigsawImage stores IMG_PATH + title + ".jpg" as the media DATA path.
	 */
	public static final String IMG_PATH = SD_PATH + "Jigsaw/";

	private ImageButton togetherButton;
	private ImageButton preButton;
	private ImageButton saveButton;
	private ImageButton shareButton;

	private OperateView operateView;

	/**
	 * Files under SaveFile.BasePaper_PATH, indexed by grid position in selectOrClick2.
	 */
	private File[] fileList;
	private String[] pathList;
	private int[] imageIdList;
	/**
	 * Read from the "picNum" extra, default 0; initGalleryAdapter uses it to pick which template
	 * id set the grid shows.
	 */
	private int selectPicNum = 0;
	// 保存拼接所需的所有图片信息
	private ArrayList<SinglePhoto> photoList;
	// 保存模板文件信息
	private ParseXml parseXml;

	private Button templateButton;
	private Button freeButton;
	private Button joinButton;

	private Button prePicButton;
	private Button nextButton;
	private GridView gridView;

	private ProgressDialog dialog;
	private GalleryAdapter galleryAdapter;
	private ContentResolver mContentResolver;
	/**
	 * Number of template XML ids for the current photo count; shakeAction keeps templateIndex in
	 * the range 0 to maxIndex - 1.
	 */
	private int maxIndex;

	private RelativeLayout titleLayout;
	/**
	 * False while a load thread runs and set true by handler on either result; arrow and grid taps
	 * do nothing while it is false.
	 */
	private boolean photoLoadFinish = false;

	private Thread loadThread;

	private static final int MSG_OK = 1001;
	private static final int MSG_ERR = 1002;

	// 设置手机摇动的参数
	private long lastTime = 0;
	private long duration = 0;
	private long curTime = 0;
	private long lastShakeTime = 0;
	private float last_x = 0, last_y = 0, last_z = 0;

	/**
	 * Index of the template currently loaded, updated by applyClick and shakeAction.
	 */
	private int templateIndex; // change the templates

	/**
	 * onActivityResult does not compare requestCode with this value.
	 */
	private static int REQUEST_CODE = 1;
	/**
	 * Static, so it persists across instances; it stops a second double-click from opening another
	 * MagnifyActivity until onActivityResult resets it.
	 */
	private static boolean isAdjusting = false;

	/* new join stuff begin */
	private boolean SHOW_NEW_TOGETHER_JOIN_UI = false;
	private NewJoinView joinView;
	private ScrollView scroll;
	private ArrayList<Bitmap> photoListJoinPic;
	/**
	 * Reset to 0 in initParams, so each new activity loads the join bitmaps once, on the first
	 * switch to join mode.
	 */
	private static int showNewTogetherJoinPicCount = 0;
	/* new join stuff end */

	// 显示边框页面加载动画
	private Handler animHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Triggered by the delayed message sent in onCreate; the grid slides in from x =
			// display width to 0 over 500 ms, slowing down as it arrives.
			gridView.setVisibility(View.VISIBLE);

			Animation startAnimation = new TranslateAnimation(
					getWindowManager().getDefaultDisplay().getWidth(), 0, 0, 0);
			startAnimation.setInterpolator(new DecelerateInterpolator());
			startAnimation.setDuration(500);
			gridView.startAnimation(startAnimation);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_together_template);
		initParams();
		initDialog();
		findView();
		viewListener();
		clickHightLight();

		// The first load uses template 0, which matches orignal_pos = 0 set in initParams.
		loadThread = new Thread(new LoadBitmapThread(0));
		loadThread.start();
		animHandler.sendEmptyMessageDelayed(0, 500);
	}

	private void initParams() {
		instance = this;
		context = this;
		photoList = new ArrayList<SinglePhoto>();
		fileList = BitmapUtil.getImgPath(SaveFile.BasePaper_PATH, false);

		imageIdList = getIntent().getIntArrayExtra("imageIdList");
		pathList = getIntent().getStringArrayExtra("pathList");

		selectPicNum = getIntent().getIntExtra("picNum", 0);

		// Grid position whose template is loaded; tapping that position again only switches back
		// to the template view.
		orignal_pos = 0;

		/* new join stuff begin */
		showNewTogetherJoinPicCount = 0;
		/* new join stuff end */

		if (pathList == null) {
			// Fallback when the intent has no "pathList": use the "path" entries of CollageList's
			// selected list.
			pathList = getPathList(CollageList.getSelectedList());
		}
		if (pathList == null) {
			// An empty array keeps later pathList.length reads valid when both sources give null.
			pathList = new String[0];
		}
		// Must follow the fallbacks above, because getXmlId picks template ids by pathList.length.
		this.maxIndex = getXmlId().length;

	}

	/**
	 * Copies the "path" value of each map in list order; a map without that key leaves a null
	 * entry.
	 */
	private String[] getPathList(ArrayList<HashMap<String, String>> list) {
		String[] temp;
		temp = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			temp[i] = list.get(i).get("path");
		}
		return temp;
	}

	/**
	 * Each call creates and shows a new dialog and replaces the field; handler, handler2 and the
	 * arrow listener dismiss whichever dialog the field holds.
	 */
	private void initDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loadPhoto));
		dialog.setIndeterminate(false);
		dialog.show();
	}

	private int orignal_pos = 0;

	private void findView() {
		titleLayout = (RelativeLayout) findViewById(R.id.title);
		titleLayout.setVisibility(View.GONE);
		preButton = (ImageButton) findViewById(R.id.together_btn_pre);
		saveButton = (ImageButton) findViewById(R.id.together_btn_save);
		shareButton = (ImageButton) findViewById(R.id.together_btn_share);

		prePicButton = (Button) findViewById(R.id.pre_button);
		nextButton = (Button) findViewById(R.id.next_button);

		operateView = (OperateView) findViewById(R.id.operateview);
		joinView = (NewJoinView) findViewById(R.id.joinview);
		scroll = (ScrollView) findViewById(R.id.scroll);

		templateButton = (Button) findViewById(R.id.photo_template);
		freeButton = (Button) findViewById(R.id.photo_free);
		joinButton = (Button) findViewById(R.id.photo_join);

		gridView = (GridView) findViewById(R.id.border_gallery);
		joinView = (NewJoinView) findViewById(R.id.joinview);

		initGalleryAdapter();
		gridView.setAdapter(galleryAdapter);

		// Stays hidden until animHandler makes it visible and animates it in.
		gridView.setVisibility(View.INVISIBLE);
	}

	private void initGalleryAdapter() {
		Debugger.d(TAG, "selectPicNum=" + selectPicNum);
		// Only counts 2 to 6 create an adapter; any other value leaves galleryAdapter null for
		// setAdapter.
		if (selectPicNum == 2) {
			galleryAdapter = new GalleryAdapter(context,
					JoinUnit.hasTemplate2Ids, false);
		} else if (selectPicNum == 3) {
			galleryAdapter = new GalleryAdapter(context,
					JoinUnit.hasTemplate3Ids, false);
		} else if (selectPicNum == 4) {
			galleryAdapter = new GalleryAdapter(context,
					JoinUnit.hasTemplate4Ids, false);
		} else if (selectPicNum == 5) {
			galleryAdapter = new GalleryAdapter(context,
					JoinUnit.hasTemplate5Ids, false);
		} else if (selectPicNum == 6) {
			galleryAdapter = new GalleryAdapter(context,
					JoinUnit.hasTemplate6Ids, false);
		}
	}

	private void viewListener() {
		preButton.setOnClickListener(preClickListener);
		saveButton.setOnClickListener(submitClickListener);
		shareButton.setOnClickListener(shareButtonListener);

		templateButton.setOnClickListener(changeClickListener);
		freeButton.setOnClickListener(changeClickListener);
		joinButton.setOnClickListener(togetherButtonListener);
		gridView.setOnItemClickListener(gridViewClickListener);
		prePicButton.setOnClickListener(changeBorderListener);
		nextButton.setOnClickListener(changeBorderListener);

	}

	private OnClickListener shareButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Debugger.v(TAG, "shareButtonListener");
			String path = saveFile();
			if (path == null) {
				ToastUtil.showShortTime(context, R.string.create_bitmap_fail);
			} else {
				BitmapUtil.addFileInDB(context, path);
				File file = new File(path);
				Uri uri2 = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				Debugger.v(TAG, "shareButtonListener path=" + path);
				Debugger.v(TAG, "shareButtonListener uri  uri2=" + uri2);
				intent.putExtra(Intent.EXTRA_STREAM, uri2);
				startActivity(Intent.createChooser(intent, getResources()
						.getString(R.string.send_to)));
			}
		}
	};

	private OnClickListener togetherButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Does nothing when join mode is already showing.
			if (!SHOW_NEW_TOGETHER_JOIN_UI)
				showNewTogetherJoinPic();
		}

	};

	private OnClickListener preClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Join mode saves through saveNewJoinFile; template mode renders and saves through saveFile.
	 * Either way a null path shows a failure toast and a saved file is added to the media
	 * database.
	 */
	private OnClickListener submitClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (SHOW_NEW_TOGETHER_JOIN_UI) {
				saveNewJoinFile();
				return;
			}
			String path = saveFile();
			if (path == null) {
				ToastUtil.showShortTime(instance, R.string.create_bitmap_fail);
			} else {
				BitmapUtil.addFileInDB(instance, path);
			}
		}
	};

	private OnClickListener changeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();

			// Only templateButton and freeButton use this listener. The template button does
			// nothing because this screen already shows templates; the free button targets
			// TogetherFreeActivity and falls through to pass the photo data, start it and finish
			// this activity.
			switch (v.getId()) {
			case R.id.photo_template:
				break;
			case R.id.photo_free:
				intent.setClass(TogetherTemplateActivity.this,
						TogetherFreeActivity.class);
				// falls through
			default:
				intent.putExtra("pathList", pathList);
				intent.putExtra("imageIdList", imageIdList);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

	/**
	 * 点击左右箭头进行图片切换
	 */
	private OnClickListener changeBorderListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The open dialog is dismissed first; the template only changes when no load is
			// running.
			if (TogetherTemplateActivity.this.dialog != null) {
				TogetherTemplateActivity.this.dialog.dismiss();
			}
			if (photoLoadFinish) {
				switch (v.getId()) {
				case R.id.pre_button:
					shakeAction(true);
					break;
				case R.id.next_button:
					shakeAction(false);
					break;
				}
			}

		}

	};

	private OnItemClickListener gridViewClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping the loaded position just returns to the template view, for example from join
			// mode, with no reload; other positions reload only after the previous load has
			// finished.
			if (orignal_pos == position) {
				showTogetherTemplateUI();
			} else if (photoLoadFinish) {
				selectOrClick(parent, view, position, id);
				orignal_pos = position;
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the main thread. Both results dismiss the dialog and re-enable template
			// changes, but only MSG_OK passes the parsed template and photoList to operateView.
			if (TogetherTemplateActivity.this.dialog != null) {
				TogetherTemplateActivity.this.dialog.dismiss();
			}
			switch (msg.what) {
			case MSG_OK:
				operateView.setPhoto(pathList, parseXml, photoList);
				photoLoadFinish = true;
				break;
			case MSG_ERR:
				photoLoadFinish = true;
				break;
			}

		}
	};

	Runnable loadBitmapRunnable = new Runnable() {

		@Override
		public void run() {
			// Target size is joinView's picture width times MyBitmapApplication.Ratio, truncated
			// to int; for example 540 × 0.5 gives 270. Bitmaps are added in pathList order.
			int size = (int) (joinView.getPicWidth() * MyBitmapApplication.Ratio);
			for (int i = 0; i < pathList.length; i++) {
				Bitmap b = BitmapUtil.getBitmap(pathList[i], size, -1);
				photoListJoinPic.add(b);
			}

			// Hands the loaded list back to the main thread through handler2.
			handler2.sendEmptyMessage(0);

		}
	};

	Handler handler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null)
				dialog.dismiss();
			// Dismisses the dialog created by initDialogNewTogetherJoin, then gives the bitmaps to
			// joinView.
			joinView.setPhoto(photoListJoinPic);
		}
	};

	class LoadBitmapThread implements Runnable {

		/**
		 * Index into getXmlId(), choosing which template XML to parse.
		 */
		private int position;

		public LoadBitmapThread(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			try {
				// Empties the shared photoList before refilling it. The ParseXml is built with the
				// value 540.
				photoList.clear();
				parseXml = new ParseXml(context, getXmlId()[position], 540);
				for (int i = 0; i < parseXml.getAreaCount(); i++) {
					ArrayList<HashMap<String, Integer>> pointList = parseXml
							.getPointList(i);

					// Area i takes photo i, so a template with more areas than pathList entries
					// throws here; the catch then reports MSG_ERR.
					SinglePhoto sp = new SinglePhoto(pathList[i], pointList);
					photoList.add(sp);
				}
				handler.sendEmptyMessage(MSG_OK);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_ERR);
			}
		}

	}

	/**
	 * Looks up the MediaStore row whose DATA column equals filepath and builds a content Uri from
	 * the first row's _ID; returns null when there is no match. The cursor is closed in finally on
	 * every path.
	 */
	private Uri getFilePathUri2(String filepath) {
		mContentResolver = this.getContentResolver();
		Cursor cursor = null;
		Uri uri = null;
		try {
			cursor = MediaStore.Images.Media.query(mContentResolver,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.ImageColumns._ID,
							MediaStore.Images.ImageColumns.BUCKET_ID },
					MediaStore.Images.ImageColumns.DATA + "=(?)",
					new String[] { filepath }, null);

			if (cursor != null && cursor.moveToNext()) {
				long id = cursor.getLong(0);
				uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						.toString() + "/" + id);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return uri;
	}

	public Uri insertJigsawImage(ContentResolver cr, long date, String title,
			int orientation, long length, int w, int h) {
		// w and h are not written into the values; the stored path is always inside IMG_PATH,
		// whatever folder the file is in.
		String path = IMG_PATH + title + ".jpg";

		ContentValues values = new ContentValues(9);
		values.put(ImageColumns.DATE_TAKEN, date);
		values.put(ImageColumns.DATA, path);
		values.put(ImageColumns.TITLE, title);
		values.put(ImageColumns.DISPLAY_NAME, title + ".jpg");
		values.put(ImageColumns.SIZE, length);
		values.put(ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(ImageColumns.ORIENTATION, orientation);

		Uri uri = null;
		try {
			uri = cr.insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Throwable th) {
			Debugger.v(TAG, "Failed to update burst image" + th);
		}
		return uri;
	}

	private Uri getFilePathUri(String filepath) {
		long size = 0;
		mContentResolver = this.getContentResolver();
		String displayName = "";
		File file = new File(filepath);
		// A missing file leaves size 0 and displayName "".
		if (file.exists()) {
			size = file.length();// 文件大小
			displayName = file.getName();// 文件全名
			// Cuts the name at its first dot, so "photo.jpg" becomes "photo" and "a.b.jpg" becomes
			// "a".
			displayName = displayName.substring(0,
					displayName.indexOf('.'));// 去掉扩展名
		}
		Options options = new Options();
		options.inSampleSize = 1;
		// Decodes only the header, so outWidth and outHeight are filled without loading pixels.
		options.inJustDecodeBounds = true;// 只是获取宽高值
		options.outHeight = 0;
		options.outWidth = 0;
		// 解析图片获取宽高值是非常快速的
		BitmapFactory.decodeFile(filepath, options);

		int width = options.outWidth;
		int height = options.outHeight;

		Debugger.v(TAG, "getFilePahtUri title = " + displayName + " width="
				+ width + "height=" + height);

		// The current time is used as the date taken, with orientation 0.
		Uri uri = insertJigsawImage(mContentResolver,
				System.currentTimeMillis(), displayName, 0, size, width, height);

		return uri;
	}

	private String saveFile() {
		Bitmap bitmap = null;
		String path = null;
		if (SHOW_NEW_TOGETHER_JOIN_UI) {
			// In join mode joinView writes the file itself, so bitmap stays null; in template mode
			// operateView's render is compressed to JPEG.
			path = joinView.getOutBitmapPath();
		} else {
			bitmap = operateView.getOutBitmap();
			path = SaveFile.saveBmpToFile(bitmap, CompressFormat.JPEG, false);
		}
		// Recycles the rendered bitmap after saving; in join mode it receives null.
		BitmapUtil.recycleBitmap(bitmap);
		return path;
	}

	private void saveNewJoinFile() {
		String path = joinView.getOutBitmapPath();
		if (path == null) {
			ToastUtil.showShortTime(instance, R.string.create_bitmap_fail);
		} else {
			BitmapUtil.addFileInDB(instance, path);
		}

	}

	private void showTogetherTemplateUI() {
		scroll.setVisibility(View.GONE);
		joinView.setVisibility(View.GONE);
		operateView.setVisibility(View.VISIBLE);
		// Clearing the flag makes save and share use operateView again.
		SHOW_NEW_TOGETHER_JOIN_UI = false;
	}

	private void selectOrClick(AdapterView<?> parent, View view, int position,
			long id) {
		showTogetherTemplateUI();
		applyClick(position);
	}

	private void applyClick(int position) {
		// Shows the dialog, blocks further changes and loads the template at the tapped position
		// on a new thread.
		initDialog();
		photoLoadFinish = false;
		templateIndex = position;
		loadThread = new Thread(new LoadBitmapThread(position));
		loadThread.start();
	}

	private void selectOrClick2(AdapterView<?> parent, View view, int position,
			long id) {
		Animation unselectedAnim = AnimationUtils.loadAnimation(
				instance, R.anim.scalereset);
		Animation selectedAnim = AnimationUtils.loadAnimation(
				instance, R.anim.scale);
		// Resets the background and runs the unselect animation on every visible child except the
		// one whose index equals position.
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (i >= 0 && i < parent.getCount()) {
				if (i != position) {
					parent.getChildAt(i).findViewById(R.id.sub_item_bg)
							.setBackgroundResource(R.drawable.item_gallery_bg);
					parent.getChildAt(i).findViewById(R.id.sub_item_bg)
							.startAnimation(unselectedAnim);
				}
			}
		}
		view.findViewById(R.id.sub_item_bg).startAnimation(selectedAnim);
		view.findViewById(R.id.sub_item_bg).bringToFront();

		view.findViewById(R.id.sub_item_bg).setBackgroundResource(
				R.drawable.item_gallery_bg_down);

		// Base paper comes from the file at the same index as the tapped grid item.
		Bitmap bitmap = BitmapFactory.decodeFile(fileList[position].getPath());
		operateView.setBasePaper(bitmap);

	}

	@Override
	public void onDoubleClick(SinglePhoto singlePhoto) {
		String filepath;
		int picSize;
		int orgCropWidth;
		int orgCropHeight;
		Debugger.v(TAG, "onDoubleClick");
		// Needs both that no adjustment is already open and a photo. The photo's size, crop size
		// and path go into the intent, while its point list goes to the static TemplatePaths.
		if (!isAdjusting && singlePhoto != null) {
			isAdjusting = true;
			filepath = singlePhoto.getFilePath();
			picSize = singlePhoto.getPicSize();
			orgCropWidth = singlePhoto.getSizeX();
			orgCropHeight = singlePhoto.getSizeY();
			Intent intent = new Intent(this, MagnifyActivity.class);
			intent.putExtra("orgPicSize", picSize);
			intent.putExtra("orgCropWidth", orgCropWidth);
			intent.putExtra("orgCropHeight", orgCropHeight);
			intent.putExtra("filepath", filepath);

			ArrayList<HashMap<String, Integer>> pointList = singlePhoto
					.getPointList();
			TemplatePaths.setPointList(pointList);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debugger.v(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// Cleared for every result, including cancel, so another double-click can open the editor.
		isAdjusting = false;

		if (resultCode == RESULT_OK) {
			// singlePhotoList 的内容在此未更新
			operateView.IsAdjust = true;
			// Missing extras default to -1, which is passed straight to operateView.
			operateView.setMovedX(data.getIntExtra("picX", -1));
			operateView.setMovedY(data.getIntExtra("picY", -1));
			operateView.setRatio(data.getFloatExtra("ratio", -1.0f));
			operateView.invalidate();
		}
	}

	public void clickHightLight() {

	}

	public void initShake() {
		// Zeroes the motion-tracking fields; lastShakeTime is left unchanged.
		lastTime = 0;
		duration = 0;
		curTime = 0;
		last_x = 0;
		last_y = 0;
		last_z = 0;
	}

	private void shakeAction(boolean isLeft) {
		initDialog();
		photoLoadFinish = false;
		// Wraps around both ends; with maxIndex 4, left from 0 gives 3 and right from 3 gives 0.
		if (isLeft) {
			templateIndex = templateIndex - 1;
			if (templateIndex < 0) {
				templateIndex = maxIndex - 1;
			}
		} else {
			templateIndex = templateIndex + 1;
			if (templateIndex == maxIndex) {
				templateIndex = 0;
			}
		}
		// Keeps the grid's selected position equal to the new template, so tapping it only shows
		// the template view.
		orignal_pos = templateIndex;
		loadThread = new Thread(new LoadBitmapThread(templateIndex));
		loadThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private int[] getXmlId() {
		getWindowManager().getDefaultDisplay().getWidth();
		// Template ids depend only on the number of photos.
		return TemplateUnits.getXmlResIds(pathList.length);
	}

	private void recycleSinglePhoto() {
		for (int i = 0; i < photoList.size(); i++) {
			SinglePhoto singlePhoto = photoList.get(i);
			// Frees each SinglePhoto still in photoList.
			singlePhoto.recycle();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}
		if (instance == this) {
			instance = null;
		}
		// Releases operateView's resources, then every SinglePhoto of the last loaded template.
		operateView.recycle();
		recycleSinglePhoto();
	}

	private void showNewTogetherJoinPic() {
		showNewTogetherJoinUI();

		// The first switch in this activity creates the list and dialog and starts the background
		// load; later switches reuse the loaded bitmaps.
		if (showNewTogetherJoinPicCount == 0) {
			initParamsNewTogetherJoin();
			initDialogNewTogetherJoin();
			viewListenerNewTogetherJoin();
			clickHightLightNewTogetherJoin();
			Thread thread = new Thread(loadBitmapRunnable);
			thread.start();
			showNewTogetherJoinPicCount++;
		}

		// Set after the views are switched, so save and share now export joinView.
		SHOW_NEW_TOGETHER_JOIN_UI = true;
	}

	private void showNewTogetherJoinUI() {
		operateView.setVisibility(View.GONE);
		scroll.setVisibility(View.VISIBLE);
		joinView.setVisibility(View.VISIBLE);
	}

	private void initParamsNewTogetherJoin() {
		photoListJoinPic = new ArrayList<Bitmap>();
	}

	private void initDialogNewTogetherJoin() {
		// Replaces the dialog field, so the dialog handler2 dismisses is this one.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loadPhoto));
		dialog.setIndeterminate(false);
		dialog.show();
	}

	private void clickHightLightNewTogetherJoin() {

	}

	private void viewListenerNewTogetherJoin() {

	}

}
