/*
 * Builds and caches a location caption for each day of a timeline. Each new MapTitle takes the
 * first geocoded image of its day and submits a Loader job to the thread pool. The job either uses
 * an address the Geocoder already holds or marks the title loading and queues it with the
 * Geocoder. When a title reaches STATE_LOADED, it renders city plus district into a texture and
 * calls the single shared state listener. getMapTitle reloads cached titles whose day data version
 * has changed. pause cancels geocoding, and resume reinitialises it and retries unknown or failed
 * titles. After recycleAll, getMapTitle returns null.
 */
package com.oppo.gallery3d.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKGeocoderAddressComponent;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.ui.DaySlotView;
import com.oppo.gallery3d.ui.ResourceTexture;
import com.oppo.gallery3d.ui.StringTexture;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapTitleMaker {
	private static final String TAG = "MapTitleMaker";
	private final ThreadPool mThreadPool;
	private Geocoder mGeocoder;
	private ResourceTexture mMapIcon;
	/**
	 * A shared caption shown while a title is loading or has failed.
	 */
	private StringTexture mUnknown;
	private DaySlotView.Spec mSpec;
	/**
	 * One title per day. recycleAll sets this map to null.
	 */
	private HashMap<DayTimerShaft, MapTitle> mHashMap = new HashMap<DayTimerShaft, MapTitle>();
	/**
	 * A single listener notified by every title.
	 */
	private Location.StateListener mStateListener;

	public MapTitleMaker(GalleryActivity activity, DaySlotView.Spec spec) {
		Debugger.i(TAG, "MapTitleMaker");
		GalleryApp app = (GalleryApp) ((Activity) activity).getApplication();
		mGeocoder = app.getGeocoder();
		mSpec = spec;
		mThreadPool = activity.getThreadPool();
		mMapIcon = new ResourceTexture(activity.getAndroidContext(),
				R.drawable.map_tip);
		mUnknown = StringTexture.newInstance(activity.getResources().getString(R.string.map_unknown_locale), mSpec.mapTitleSize, mSpec.mapTitleColor);
	}
	
	public void setStateListener(Location.StateListener listener) {
		mStateListener = listener;
	}

	/**
	 * A cached title is reloaded, which resubmits work only if its day changed. Otherwise a new
	 * title is created, cached and submitted.
	 */
	public synchronized MapTitle getMapTitle(DayTimerShaft day) {
		if (mHashMap == null)
			return null;
		if (mHashMap.containsKey(day)) {
			MapTitle title = mHashMap.get(day);
			title.reload();
			return title;
		} else {
			MapTitle title = createMapTitle(day);
			mHashMap.put(day, title);
			return title;
		}
	}

	/**
	 * Releases the geocoder, recycles each title, then drops the map and the icon.
	 */
	public synchronized void recycleAll() {
		mGeocoder.recycle();
		Iterator<Map.Entry<DayTimerShaft, MapTitle>> iterator = mHashMap
				.entrySet().iterator();
		while (iterator.hasNext()) {
			MapTitle title = iterator.next().getValue();
			title.recycle();
		}
		mHashMap.clear();
		mHashMap = null;
		mMapIcon = null;
	}

	public synchronized void recycle(DayTimerShaft day) {
		if (mHashMap.containsKey(day)) {
			MapTitle title = mHashMap.remove(day);
			title.recycle();
			// The recycled title is also removed from the geocoder.
			mGeocoder.remove(title);
		}
	}


	/**
	 * The coordinates are set before submitting, because the Loader reads mNeedUpdate and the
	 * coordinates.
	 */
	private MapTitle createMapTitle(DayTimerShaft day) {
		MapTitle title = new MapTitle(day);
		title.updateLongitudeAndLatitude();
		mThreadPool.submit(title.mLoader);
		return title;
	}

	/**
	 * With a cached address, the title becomes LOADED at once on the pool thread. Otherwise it
	 * gets a GeoPoint, becomes LOADING and is added to the geocoder.
	 */
	private void reverseGeocode(int latitude, int longitude, MapTitle task) {
		MKGeocoderAddressComponent address = mGeocoder.readAddress(latitude,
				longitude);
		if (address != null) {
			Debugger.i(TAG, "reverseGeocode: use cache address[" + latitude
					+ "," + longitude + "] " + Util.logAddress(address));
			task.mAddress = address;
			task.setState(Location.STATE_LOADED);
		} else {
			task.geoPoint = new GeoPoint(latitude, longitude);
			task.setState(Location.STATE_LOADING);
			mGeocoder.add(task);
		}
	}

	public void pause() {
		mGeocoder.cancelAll();
	}
	
	public void resume() {
		if(!mGeocoder.isInitialized()) {
			mGeocoder.init();
		}
		Iterator<MapTitle> itr = mHashMap.values().iterator();
		while (itr.hasNext()) {
			MapTitle title = itr.next();
			// Only UNKNOWN and LOAD_ERROR titles are retried. LOADED, LOADING and NONSUPPORT
			// titles are left alone.
			if (title != null && (title.state == Location.STATE_UNKNOWN || title.state == Location.STATE_LOAD_ERROR)) {
				title.loadManual();
			}
		}
	}

	public class MapTitle extends Location {
		/**
		 * Set when the coordinates change, and cleared by the Loader after it reverse geocodes.
		 */
		private boolean mNeedUpdate;
		/**
		 * True when the day has no geocoded image.
		 */
		private boolean mNonSupport;
		public StringTexture mStringTexture;
		// coordinates in degrees * 10^6
		private int mLongitude = 0;
		private int mLatitude = 0;
		private Future<Void> mTask;
		private Loader mLoader;
		private final DayTimerShaft mDay;

		public MapTitle(DayTimerShaft d) {
			mDay = d;
			// A version snapshot that reload compares with the day's current version.
			this.version = mDay.getDataVersion();
			mLoader = new Loader(this);
		}
		
		private boolean updateLongitudeAndLatitude() {
			
			boolean longitudeAndLatitudeChanged = false;
			int latitude = 0;
			int longitude = 0;
			ArrayList<LocalImage> data = mDay.getGeocodeItem(0, 1);
			if (data.size() != 0) {
				LocalImage first = data.get(0);
				// For example, 31.5 degrees becomes 31500000; the int cast truncates toward zero.
				latitude = (int) (first.latitude * 1e6);
				longitude = (int) (first.longitude * 1e6);
				mNonSupport = false;
			} else {
				// With no image, the coordinates stay 0,0.
				mNonSupport = true;
			}
			// Because the fields start at 0,0, a day with no image reports no change, so
			// mNeedUpdate stays false and the Loader only marks the title NONSUPPORT.
			if ((mLongitude != longitude || mLatitude != latitude)) {
				mLongitude = longitude;
				mLatitude = latitude;
				mNeedUpdate = true;
				longitudeAndLatitudeChanged = true;
			}

			return longitudeAndLatitudeChanged;
		}

		public synchronized void recycle() {
			mAddress = null;
			if (mStringTexture != null) {
				mStringTexture.recycle();
				mStringTexture = null;
			}	
			// A null loader stops notifyStatechanged from building a texture, and STATE_RECYCLE
			// makes a queued Loader do nothing.
			mLoader = null;
			if (mTask != null) {
				mTask.cancel();
				mTask = null;
			}
			setState(STATE_RECYCLE);
			Debugger.d(TAG, "recycle: " + this);
		}

		/**
		 * Work is redone only when the version differs and the first image's coordinates have
		 * moved. The address and texture are then cleared, the state is set to NONSUPPORT if it
		 * already was and to UNKNOWN otherwise, and the job is resubmitted.
		 */
		public void reload() {
			if (version != mDay.getDataVersion()) {
				Debugger.d(TAG, "reload: " + this);
				version = mDay.getDataVersion();				
				if (updateLongitudeAndLatitude()) {
					mAddress = null;
					if (mStringTexture != null) {
						mStringTexture.recycle();
						mStringTexture = null;
					}				
					if (state == STATE_NONSUPPORT) {
						setState(STATE_NONSUPPORT);
					} else {
						setState(STATE_UNKNOWN);
					}
					mTask = mThreadPool.submit(mLoader);
				}
			}
		}
		
		public void loadManual() {
			if (mStringTexture != null) {
				mStringTexture.recycle();
				mStringTexture = null;
			}	
			// The state field is written directly, bypassing setState, so no listener call happens
			// here. The Loader then either geocodes or marks the title NONSUPPORT.
			state =  STATE_NONSUPPORT;
			mNeedUpdate = !mNonSupport;
			mTask = mThreadPool.submit(mLoader);
		}

		/**
		 * Every state other than LOADED counts as unknown, including LOADING and NONSUPPORT.
		 */
		public boolean isUnknownResult() {
			return state != Location.STATE_LOADED;
		}

		@Override
		protected void notifyStatechanged() {
			Debugger.d(TAG, "notifyStatechanged: " + this);
			// On LOADED, a texture is built from the title unless the title was recycled (mLoader
			// is null). An empty title sets UNKNOWN directly, so getStringTexture returns null.
			// The listener is called on every change.
			if (state == Location.STATE_LOADED) {
				synchronized (this) {
					if (mLoader != null) {
						String result = createTitle().trim();
						if (!result.isEmpty()) {
							mStringTexture = StringTexture.newInstance(result,
								mSpec.mapTitleSize, mSpec.mapTitleColor);
						} else {
							state = Location.STATE_UNKNOWN;
						}
					}
				}
			}
			if (mStateListener != null) {
				mStateListener.OnStateChange();
			}
		}

		/**
		 * City and district are joined with no separator: city "A" and district "B" give "AB".
		 * mAddress must not be null here.
		 */
		private String createTitle() {
			StringBuffer building = new StringBuffer();
			if (this.mAddress.city != null) {
				building.append(this.mAddress.city);
			}
			if (this.mAddress.district != null) {
				building.append(this.mAddress.district);
			}
			return building.toString();
		}

		/**
		 * LOADED returns this title's texture. UNKNOWN, NONSUPPORT and RECYCLE return null, so
		 * nothing is drawn. LOADING and LOAD_ERROR return the shared unknown-locale texture.
		 */
		public StringTexture getStringTexture() {
			StringTexture temp = null;
			switch (state) {
			case Location.STATE_LOADED:
				temp = mStringTexture;
				break;
			case Location.STATE_UNKNOWN:
			case Location.STATE_NONSUPPORT:
				break;
			case Location.STATE_LOADING:
			case Location.STATE_LOAD_ERROR:
				temp = mUnknown;
				break;
			}
			return temp;
		}

		public ResourceTexture getIcon() {
			return mMapIcon;
		}
		
		@Override
		public String toString() {
			StringBuffer temp = new StringBuffer();
			temp.append("Day=");
			temp.append(mDay.getName());
			temp.append("; Version=");
			temp.append(version);
			temp.append("; State=");
			temp.append(state);
			temp.append("; Address=");
			temp.append(Util.logAddress(mAddress));
			return temp.toString();
		}
	}

	/**
	 * A thread-pool job that does one round of work for a single title.
	 */
	private class Loader implements ThreadPool.Job<Void> {
		private final MapTitle mMapTitle;

		public Loader(MapTitle title) {
			mMapTitle = title;
		}

		@Override
		public Void run(ThreadPool.JobContext jc) {
			// A recycled title is skipped.
			if (mMapTitle.state != Location.STATE_RECYCLE) {
				if (mMapTitle.mNeedUpdate) {
					reverseGeocode(mMapTitle.mLatitude, mMapTitle.mLongitude, mMapTitle);
					// Cleared after queuing, so a resubmit without new coordinates does nothing
					// unless loadManual sets the flag again.
					mMapTitle.mNeedUpdate = false;
				} else if (mMapTitle.mNonSupport) {
					mMapTitle.setState(Location.STATE_NONSUPPORT);
				}
			}
			return null;
		}
	}
}
