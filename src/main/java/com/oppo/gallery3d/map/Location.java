/*
 * Holds one place as a GeoPoint, its reverse-geocoded address and an integer load state.
 * Subclasses are told of each accepted state change through notifyStatechanged.
 */
package com.oppo.gallery3d.map;

import com.baidu.mapapi.search.MKGeocoderAddressComponent;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Location {
	public static final int STATE_UNKNOWN       = 0;
	public static final int STATE_NONSUPPORT   = 1;
	public static final int STATE_LOADING     = 2;
	public static final int STATE_LOADED        = 3;
	public static final int STATE_LOAD_ERROR        = 4;
	public static final int STATE_RECYCLE        = 5;
	public int state       = STATE_NONSUPPORT;
	public long version;
	public GeoPoint geoPoint;
	public MKGeocoderAddressComponent mAddress;

	protected abstract void notifyStatechanged();

	public void setState(int state) {
		// STATE_LOADED notifies even when the state has not changed, so a subclass can react to a
		// newly set address.
		if (this.state != state || state == STATE_LOADED) {
			this.state = state;
			notifyStatechanged();
		}
	}
	
		
	public  interface StateListener {
		public void OnStateChange();
	}
}
