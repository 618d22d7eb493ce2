/*
 * Exposes indexed strings of a focus; FOCUS is its only index.
 */
package com.oppo.speechassist.engine.info;

public interface Focus {
    /** 关注点在数组中的包含元素格式 */
	public static final int FOCUS = 1;
    
    String get(int index);
}
