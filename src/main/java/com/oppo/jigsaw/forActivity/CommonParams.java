/*
 * Shared constants for the jigsaw screens: result codes, effect type ids, the fallback bitmap size
 * and the picture count limits.
 */
package com.oppo.jigsaw.forActivity;

public class CommonParams {

	public static final int FINISHCODE = 999;		//finish 返回码
	public static final int NOACC = 9999;
	public static final int NOFilterPARAMS = 99999;
	
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int Three = 3;
	public final static int picSize = 512;
	
	public final static int APPCODE = 1002;
	/**
	 * Request codes are offsets from this base; for example, FilterCode is 10020100 and BeautyCode
	 * is 10020500.
	 */
	public static final int ActionCode = 10020000;
	public static final int BeautyCode = ActionCode + 500;
	public static final int FilterCode = ActionCode + 100;
	public static final int BorderCode = ActionCode + 200;
	public static final int TogetherBGCode = ActionCode + 301;
	public static final int TogetherTemplateCode = ActionCode + 401;
	
	
	/**
	 * Unlike the codes above, these limits are not final and can be changed at run time.
	 */
	public static int PIC_MAX_NUM = 6;
	public static int PIC_MIN_NUM = 2;
}
