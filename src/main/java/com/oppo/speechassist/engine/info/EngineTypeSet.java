/*
 * Packs a set of engine types into an int bit mask, one bit per concrete type, with a separate
 * boolean for ALL. The static factories are the only way to build one: each calls setFlag once per
 * argument, and contain then tests the matching bit through hasFlag. Passing the same type twice
 * is harmless, because setting a bit again leaves it set. For parcelling, writeToParcel writes the
 * mask as a single int and the creator rebuilds a set from that int.
 */
package com.oppo.speechassist.engine.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 引擎类型的封装类
 */
public class EngineTypeSet implements Parcelable{
	@Override
	public String toString() {
		// Each of the four checks adds either a name and a space or a lone space, so the output
		// always has four parts; for example, TTS plus SIMPLE (mask 5) gives " TYPE_SIMPLE
		// TYPE_TTS  ".
		String ret = "";
		ret += ((flags & TYPE_DICTIONARY) > 0 ? "TYPE_DICTIONARY " : " ");
		ret += ((flags & TYPE_SIMPLE) > 0 ? "TYPE_SIMPLE " : " ");
		ret += ((flags & TYPE_TTS) > 0 ? "TYPE_TTS " : " ");
		ret += ((flags & TYPE_VOICE_PRINT) > 0 ? "TYPE_VOICE_PRINT " : " ");
		return ret;
	}

	/**
	 * Each concrete type owns one distinct low bit, so a `> 0` test on the masked value is enough
	 * to read it back.
	 */
	private static final int TYPE_TTS = 1 << 0;
	private static final int TYPE_VOICE_PRINT = 1 << 1;
	private static final int TYPE_SIMPLE = 1 << 2;
	private static final int TYPE_DICTIONARY = 1 << 3;

	private int flags;
	/**
	 * ALL has no bit in flags; only setFlag(ALL) sets this, and contain(ALL) reads it back.
	 */
	private boolean allType;

	private EngineTypeSet(){
		
	}
	
	public static EngineTypeSet noneOf(){
		EngineTypeSet ret = new EngineTypeSet();
		return ret;
	}
	
	public static EngineTypeSet of(EngineType type1){
		EngineTypeSet ret = new EngineTypeSet();
		ret.setFlag(type1);
		return ret;
	}
	
	public static EngineTypeSet of(EngineType type1, EngineType type2){
		EngineTypeSet ret = new EngineTypeSet();
		ret.setFlag(type1);
		ret.setFlag(type2);
		return ret;
	}
	
	public static EngineTypeSet of(EngineType type1, EngineType type2, EngineType type3){
		EngineTypeSet ret = new EngineTypeSet();
		ret.setFlag(type1);
		ret.setFlag(type2);
		ret.setFlag(type3);
		return ret;
	}
	
	/**
	 * An empty call yields the same empty set as noneOf().
	 */
	public static EngineTypeSet of(EngineType ...types){
		EngineTypeSet ret = new EngineTypeSet();
		for(EngineType type : types){
			ret.setFlag(type);
		}
		return ret;
	}
	
	public boolean contain(EngineType type){
		return hasFlag(type);
	}
	
	public boolean allType(){
		return allType;
	}
	
	private boolean hasFlag(EngineType type){
		boolean result = true;
		switch(type){
        case ALL:
        	result = allType;
            break;
        case DICTIONARY:
        	result = (flags & TYPE_DICTIONARY) > 0;
        	break;
        case SIMPLE:
        	result = (flags & TYPE_SIMPLE) > 0;
        	break;
        case TTS:
        	result = (flags & TYPE_TTS) > 0;
        	break;
        case VOICE_PRINT:
        	result = (flags & TYPE_VOICE_PRINT) > 0;
        	break;
        default:
        	result = false;
        	break;
		}
		return result;
	}
	
	private void setFlag(EngineType type){
		switch(type){
        case ALL:
        	allType = true;
            break;
        case DICTIONARY:
        	flags |= TYPE_DICTIONARY;
        	break;
        case SIMPLE:
        	flags |= TYPE_SIMPLE;
        	break;
        case TTS:
        	flags |= TYPE_TTS;
        	break;
        case VOICE_PRINT:
        	flags |= TYPE_VOICE_PRINT;
        	break;
        default:
        	break;
		}
	}
	
	public static final Parcelable.Creator<EngineTypeSet> CREATOR
    		= new Parcelable.Creator<EngineTypeSet>() {
        public EngineTypeSet createFromParcel(Parcel in) {
        	// Reads the single int that writeToParcel writes; the bit values above must match on
        	// both ends of the parcel.
        	int types = in.readInt();
        	EngineTypeSet ret = new EngineTypeSet();
        	ret.flags = types;
            return ret;
        }

        public EngineTypeSet[] newArray(int size) {
            return new EngineTypeSet[size];
        }
     };

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.flags);
	}
}
