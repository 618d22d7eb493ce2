/*
 * Carries a place as string fields plus a long update time, and moves it across a Parcel field by
 * field. New instances start with every string empty and updateTime 0, so toString prints no nulls
 * for them.
 */
package com.oppo.speechassist.engine.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 地理经纬度信息封装类。
 */
public class Location implements Parcelable {
    private static final String EMPTY = "";
    
	public String city = EMPTY;
	public String district = EMPTY;
	public String province = EMPTY;
	public String street = EMPTY;
	public String address = EMPTY;
	public String longitude = EMPTY;
	public String latitude = EMPTY;
	public long updateTime = 0;

	
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		
		// Reads in exactly the order writeToParcel writes, seven strings and then the long;
		// reordering either side shifts every later field. A string written as null reads back as
		// null, not as empty.
		public Location createFromParcel(Parcel in) {
			
			Location loc = new Location();
			
			loc.city         = in.readString();
			loc.district     = in.readString();
			loc.province     = in.readString();
			loc.street       = in.readString();
			loc.address      = in.readString();
			loc.longitude    = in.readString();
			loc.latitude     = in.readString();
			loc.updateTime   = in.readLong();
			
			return loc;
		}
		
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
	
	/**
	 * updateTime is left out of this text.
	 */
	public String toString(){
		return "city: " + city + "\n" +
				" district: " + district + "\n" +
				" province: " + province + "\n" + 
				" street: " + street + "\n" + 
				" address: " + address + "\n" +
				" longitude: " + longitude + "\n" +
				" latitude: " + latitude;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(city);
		dest.writeString(district);
		dest.writeString(province);
		dest.writeString(street);
		dest.writeString(address);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeLong(updateTime);
	}
}
