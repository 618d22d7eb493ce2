/*
 * Shows the photos of a DayTimerShaft media set on a map. If the map manager fails to initialise,
 * it shows a non-cancelable error dialog and nothing else is built. Otherwise it reads the media
 * set path from the intent extras and centres a MapViewController on the first geocoded image.
 * Region changes from the controller feed a GeocodeClustering, and cluster changes go to an
 * OverlayAdapter. When the user picks a cluster, its items are loaded into a map album and an
 * album page is started. Resume, pause and destroy are forwarded to these parts, and skipped when
 * setup never ran.
 */
package com.oppo.gallery3d.map;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.MapView;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.DataManager;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MapAlbum;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.ArrayList;

public class MapActivity extends Activity {
	private static final String TAG = "MapActivity";
	/**
	 * Extras key holding the path string of the DayTimerShaft to display.
	 */
	public static final String KEY_MEDIA_PATH = "media-set-path";
	private final Handler mHandler = new Handler();
	private String mMediaSetPath;
	private OverlayAdapter mAdapter;
	private GeocodeClustering mClustering;
	private MapViewController mViewController;
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = null;
	private DayTimerShaft mMediaSet;
	private MapAlbum mActivityAlbum;
	/**
	 * A static counter, so each activity instance that creates an album gets its own /local/map/N
	 * path.
	 */
	private static int sPathChildIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar overlays the content, which is why initView later shifts and shrinks the
		// map.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		long dugTime = System.currentTimeMillis();
		// Layout and map setup happen only when initialisation succeeds. Otherwise mViewController
		// stays null, and the lifecycle methods return early.
		if (checkMapManager()) {
			Debugger.i(TAG, "onCreate: getMapManager use dugTime=" + (System.currentTimeMillis() - dugTime));
			setContentView(R.layout.activity_map);
			Debugger.i(TAG, "onCreate: setContentView use dugTime=" + (System.currentTimeMillis() - dugTime));

			getActionBar().setDisplayOptions(
							ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setTitle(R.string.map_album_title);

			Bundle extra = getIntent().getExtras();
			// initData must run first, because initView reads mMediaSet.
			initData(extra);
			initView(extra);							
		} else {
			// The dialog cannot be cancelled, so the only way out is OK, which finishes the
			// activity.
			new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("MapManager initialize failed!")
				.setTitle("Error")
				.setNegativeButton("OK"
						, new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int b){
								  MapActivity.this.finish();
								    }
							}
				).create().show();
		}
	}
	
	private void initView(Bundle extra) {
		MapView map = (MapView) findViewById(R.id.bmapView);
		ViewTreeObserver vto = map.getViewTreeObserver();
		final MapView mapView = map;
		// After the first layout, shrinks the map by the action bar height and moves it down by
		// the same amount. For example, a 1920 px map under a 168 px bar becomes 1752 px tall at y
		// = 168. The listener removes itself, so this adjustment happens once.
		mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Posted to the handler so the layout params change after the current layout pass,
				// not during it.
				mHandler.post(new Runnable() {				
					@Override
					public void run() {
						int mapHeight = mapView.getHeight();
						//Note: map view's height must minus the action bar height.
						int actionBarHeight = getActionBar().getHeight();
						mapView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, mapHeight - actionBarHeight));
						mapView.setY(actionBarHeight);
						mapView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
						mHandler.removeCallbacks(this);
					}
				});
			}	
		};
		vto.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		
		// The first geocoded image sets the initial map centre and also serves as the clustering
		// hint image.
		LocalImage first = (LocalImage) mMediaSet.getGeocodeItem(0, 1).get(0);
		mViewController = new MapViewController(this, first.latitude,
				first.longitude);
		mClustering = new GeocodeClustering(this, mMediaSet);
		// Each change of the visible map region is passed to the clustering, so it can recompute
		// which clusters are shown.
		mViewController.setMapChangeListener(new MapViewController.MapChangeListener() {
			public void onChange(Rect region) {
				mClustering.updateVisibilityRegion(region);
			}
		});
		mAdapter = new OverlayAdapter(this, mViewController);
		mAdapter.setOnPickListener(mPickListener);
		// Clustering results go to the adapter, which reports picks back through mPickListener.
		mClustering.setOnChangeListener(mAdapter);
		mClustering.setHintImage(first);
	}
	
	/**
	 * Creates and initialises the shared map manager. It returns false when there is no manager or
	 * when init fails.
	 */
	private boolean checkMapManager() {
		boolean result = false;
		MapManager mMapManager = getMapManager();
		if (mMapManager != null) {
			mMapManager.onCreate();
			result = mMapManager.init();
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		}
		// Every item is reported as handled.
		return true;
	}
	
	public MapManager getMapManager() {
		return ((GalleryApp) getApplication()).getMapManager();
	}

	public ThreadPool getThreadPool() {
		return ((GalleryApp) getApplication()).getThreadPool();
	}

	public DataManager getDataManager() {
		return ((GalleryApp) getApplication()).getDataManager();
	}

	private OverlayAdapter.onPickListener mPickListener = new OverlayAdapter.onPickListener() {
		@Override
		public void onPick(ArrayList<Path> items, Point center) {
			// A null or empty pick is ignored.
			if(null != items && items.size() != 0)
			{
				Debugger.d(TAG, "onPick: " + items.size());
				jump2AlbumPage(createAlbum(items), center);
			}			
		}
	};

	/**
	 * Sends the picked album's path and the pick point, packed as {x, y}, to the map album page,
	 * using request code 20000.
	 */
	private void jump2AlbumPage(Path childPath, Point center) {
		int[]i = {center.x,center.y};
		Bundle data = new Bundle();
		data.putInt("action-flag", 0);
		data.putString("media-path", childPath.toString());
		data.putIntArray("set-center", i);
		Intent intent = new Intent("com.oppo.gallery3d.viewmapalbum");
		intent.putExtras(data);
		intent.setType("image/*");
		startActivityForResult(intent, 20000);
	}

	@Override
	public void finish() {
		// The result is always RESULT_OK, whether the activity closes through Up or Back.
		setResult(RESULT_OK);
		super.finish();
	}

	/**
	 * Reuses one MapAlbum per activity and replaces its items on each pick. Only the first pick
	 * allocates a path: the first instance gets /local/map/0, the next instance /local/map/1.
	 */
	private Path createAlbum(ArrayList<Path> pathList) {
		if (mActivityAlbum == null) {
			Path child = Path.fromString("/local/map/" + sPathChildIndex++);
			mActivityAlbum = (MapAlbum) getDataManager().getMediaSet(child);
		}
		mActivityAlbum.setMediaItems(pathList);
		return mActivityAlbum.getPath();
	}

	private void initData(Bundle extra) {
		mMediaSetPath = extra.getString(KEY_MEDIA_PATH);
		MediaSet mediaset = getDataManager().getMediaSet(mMediaSetPath);
		// The path must resolve to a DayTimerShaft. Otherwise Utils.fail is called with the path.
		if(mediaset == null){
			Utils.fail("MediaSet is null. Path = %s", mMediaSetPath);
		}
		if (!(mediaset instanceof DayTimerShaft )) {
			Utils.fail("MediaSet is not DayTimerShaft. Path = %s", mMediaSetPath);
		}
		mMediaSet = (DayTimerShaft) mediaset;
	}

	@Override
	protected  void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map was never set up when the map manager failed to initialize.
		if (mViewController == null) {
			return;
		}
		mViewController.onResume();
		mAdapter.resume();
		mClustering.resume();
	}

	@Override
	protected  void onPause() {
		super.onPause();
		if (mViewController == null) {
			return;
		}
		// The parts are paused in the reverse order of onResume.
		mClustering.pause();
		mAdapter.pause();
		mViewController.onPause();
	}

	@Override
	protected  void onStop() {
		super.onStop();
	}

	@Override
	protected  void onDestroy() {
		super.onDestroy();
		if (mViewController == null) {
			return;
		}
		mViewController.onDestroy();
		mAdapter.destroy();
	}
	
}
