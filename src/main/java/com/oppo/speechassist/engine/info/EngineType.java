/*
 * Lists the engine kinds, with ALL kept by EngineTypeSet as its own boolean rather than a bit.
 * Each constant parcels itself through Java serialization, which carries an enum by its constant
 * name.
 */
package com.oppo.speechassist.engine.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 引擎类型的枚举
 */
public enum EngineType implements Parcelable{
	ALL, SIMPLE, DICTIONARY, VOICE_PRINT, TTS;

	public static final Parcelable.Creator<EngineType> CREATOR = new Parcelable.Creator<EngineType>() {

		public EngineType createFromParcel(Parcel in) {
			return (EngineType) in.readSerializable();
		}

		public EngineType[] newArray(int size) {
			return new EngineType[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}
}
