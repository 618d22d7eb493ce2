/*
 * Plain holder for the values parseDepthMapFile reads: the depth-map trailer, the photo size and
 * the per-pixel region index bytes. focusStateFlag defaults to UBIFOCUS_FAILED, so an unfilled
 * object reports failure. Any flag other than 0x00 or 0xFF makes both checks false.
 */
package com.oppo.qcom.ubifocus;

public class UbiFocusMeta {
	public static final int UBIFOCUS_SUCCESSED = 0x00;
	public static final int UBIFOCUS_FAILED = 0xFF;
	public byte[] pixelFocusIndex = null;
	public int focusStateFlag = UBIFOCUS_FAILED;
	public int depthImageWidth = 0;
	public int depthImageHeight = 0;
	public int ROIx = 0;
	public int ROIy = 0;
	public int ROIWidth = 0;
	public int ROIHeight = 0;
	public int imageWidth = 0;
	public int imageHeight = 0;
	
    public boolean isUbiFocusSuccessed(){
        return focusStateFlag==UBIFOCUS_SUCCESSED;
    }
    
    public boolean isUbiFocusFailed(){
        return focusStateFlag==UBIFOCUS_FAILED;
    }
}
