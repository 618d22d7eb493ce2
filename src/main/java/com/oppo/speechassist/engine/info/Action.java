/*
 * Parcelable accessor for indexed strings of an action; OPERATION, CHANNEL and TIP are the indexes
 * it defines.
 */
package com.oppo.speechassist.engine.info;

import android.os.Parcelable;

public interface Action extends Parcelable {
    /** 操作在数组中的包含元素格式 */
	public static final int OPERATION = 1;
	/** 对象在数组中的包含元素格式 */
    public static final int CHANNEL = 2;
	/** 小贴士在数组中的包含元素格式 */
    public static final int TIP = 3;
    
    String get(int index);
}
