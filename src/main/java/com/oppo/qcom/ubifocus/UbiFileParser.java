/*
 * Reads companion data for an all-focus photo. A folder named after the photo under
 * DCIM/.ubifocus/ holds region images "<name>_0.jpg" to "<name>_4.jpg" and a depth map
 * "<name>_5.y". The constructor splits the photo path into that folder and the name prefix.
 * parseDepthMapFile then reads the photo size and the depth map into a UbiFocusMeta, caching the
 * outcome in mIsPrepared and mIsUbiFocusSuccessed. Afterwards getRegionImageIndex and
 * getRegionImagePath map a point in photo coordinates to a depth-map byte that selects a region
 * image, and recycle frees that data so the next getUbiFocusMeta parses again.
 */
package com.oppo.qcom.ubifocus;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UbiFileParser {
	/**
	 * Highest index in UBIFOCUS_POSTFIXS, so isIntegrality checks indexes 0 through 5, all six
	 * entries.
	 */
	private static final int UBIFOCUS_MAX_COUNT = 5;
	private static final String DEPTH_MAP_POSTFIX = "_5.y";
	public static final int UBIFOCUS_SUCCESSED = 0x00;
	public static final int UBIFOCUS_FAILED = 0xFF;
	public static final String UBIFOCUS_FILE_FLAG = "_UBIFOCUS";
	private static final String TAG = "UbiFileParser";
	
	public static final String DCIM_NAME = "DCIM";
	public static final String UBIFOCUS_FOLDER = "/.ubifocus/";
	
	private static final String UBIFOCUS_HOME = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM).toString() + UBIFOCUS_FOLDER;

	private static final String[] UBIFOCUS_POSTFIXS = { "_0.jpg", "_1.jpg",
			"_2.jpg", "_3.jpg", "_4.jpg", "_5.y" };

	private String mFilePath = null;
	private String mFileParentPath = null;
	private String mFileNamePrefix = null;
	private String mFileName = null;
	private String mCurrentUbiFocusHome = null;
	
	private boolean mIsPrepared = false;
	private boolean mIsUbiFocusSuccessed = false;
	private boolean mIsRecycled = false;

	private UbiFocusMeta mUbiFocusMeta = null;
	
	/**
	 * Trailer size: one unsigned flag byte plus six 4-byte ints makes 25 bytes.
	 */
	private static final long META_NODE_LENGTH = 25;

	public UbiFileParser(String ubifocusFilePath) {
		mUbiFocusMeta = new UbiFocusMeta();
		mFilePath = ubifocusFilePath;
		splitFilePath();
	}

	/**
	 * Static lookup that needs no parsing. A negative index returns the photo path itself;
	 * otherwise the region image path is returned only if that file exists. Example:
	 * "/sdcard/DCIM/Camera/IMG_1.jpg" with index 2 gives
	 * "/sdcard/DCIM/.ubifocus/IMG_1/IMG_1_2.jpg".
	 */
	public static String getRegionImagePath(
			String allFocusImagePath, int index)
	{
		if(allFocusImagePath == null)
		{
			return null;
		}
		
		File allFocusImageFile = new File(allFocusImagePath);
		if(!allFocusImageFile.exists() || !allFocusImageFile.isFile())
		{
			return null;
		}
		
		if(index < 0)
		{
			return allFocusImagePath;
		}
		
		String ubifocusHome = null;
		// Uses the first "DCIM" in the path, whereas splitFilePath uses the last. With no "DCIM"
		// at all, the public DCIM directory is used.
		int homeIdx = allFocusImagePath.indexOf(UbiFileParser.DCIM_NAME);
		if(homeIdx < 0)
		{
			ubifocusHome = UBIFOCUS_HOME;
		}
		else
		{
			ubifocusHome = 
					allFocusImagePath.substring(0, homeIdx + UbiFileParser.DCIM_NAME.length()) 
					+ UBIFOCUS_FOLDER;
		}
		// Drops only the last extension: "a.b.jpg" splits into a, b and jpg and rejoins as "a.b".
		// A name with no dot gives one part and returns null.
		String[] fileNames = allFocusImageFile.getName().split("[.]");
		if(fileNames == null || fileNames.length < 2)
		{
			return null;
		}
		StringBuilder mainFileName = new StringBuilder();
		for (int i = 0; i < fileNames.length - 1; i++) {
			if (i > 0) {
				mainFileName.append('.');
			}
			mainFileName.append(fileNames[i]);
		}
		String regionImagePath = ubifocusHome 
				+ mainFileName.toString()
				+ File.separator
				+ mainFileName.toString()
				+ "_" + index + ".jpg";
		File regionImageFile = new File(regionImagePath);
		if(regionImageFile.exists())
		{
			return regionImageFile.getAbsolutePath();
		}
		return null;
	}
	/**
	 * Leaves all derived fields null for a null or empty path, and leaves mFileNamePrefix null
	 * when the name has no dot.
	 */
	private void splitFilePath() {
		if(mFilePath == null || mFilePath.isEmpty())
		{
			return;
		}
		File file = new File(mFilePath);
		mFileName = file.getName();
		mFileParentPath = file.getParent();
		int homeIdx = mFilePath.lastIndexOf(DCIM_NAME);
		if(homeIdx < 0) {
			mCurrentUbiFocusHome = UBIFOCUS_HOME;
		} else {
			mCurrentUbiFocusHome = mFilePath.substring(0, homeIdx + DCIM_NAME.length()) + UBIFOCUS_FOLDER;
		}
		int pointIndex = mFileName.lastIndexOf(".");
		if (pointIndex >= 0) {
			mFileNamePrefix = mFileName.substring(0, pointIndex);
		}
	}

	/**
	 * Builds the path without checking that the file exists. Returns null when the parent or
	 * prefix could not be derived.
	 */
	private String joinRegionImagePath(int index) {
		if (mFileParentPath == null || mFileParentPath.isEmpty()
				|| mFileNamePrefix == null || mFileNamePrefix.isEmpty()) {
			return null;
		}
		return mCurrentUbiFocusHome + mFileNamePrefix + "/"
				+ mFileNamePrefix + "_" + index + ".jpg";
	}
	
	public boolean isUbiFocusSuccessed() {
		return mIsUbiFocusSuccessed;
	}	

	/**
	 * True only if the photo and all six companion files have nonzero length. File.length returns
	 * 0 for a missing file, so absence fails too, and the loop stops at the first failure.
	 */
	public boolean isIntegrality() {
		boolean result = true;
		
		File file = new File(mFilePath);
		result &= (file.length() > 0);
		
		String depthMapPath = mCurrentUbiFocusHome + mFileNamePrefix + "/"+ mFileNamePrefix;
		for (int i = 0; i <= UBIFOCUS_MAX_COUNT; i++) {
			File depthFile = new File(depthMapPath + UBIFOCUS_POSTFIXS[i]);
			result &= (depthFile.length() > 0);
			if(!result)
			{
				break;
			}
		}
		
		return result;
	}
	
	public boolean isPrepared()
	{
		return mIsPrepared;
	}

	/**
	 * Returns the cached result on repeat calls. The depth map holds width × height index bytes
	 * from offset 0, followed by the 25-byte trailer at the end of the file.
	 */
	public boolean parseDepthMapFile() {
		if (mIsPrepared) {
			return mIsUbiFocusSuccessed;
		}
		
		boolean result = true;
		boolean isFoundFile = true;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes only the header, so the photo's width and height are filled without loading its
		// pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mFilePath, opts);
		mUbiFocusMeta.imageWidth = opts.outWidth;
		mUbiFocusMeta.imageHeight = opts.outHeight;
						
		RandomAccessFile rfile = null;
		try {
			rfile = new RandomAccessFile(mCurrentUbiFocusHome + mFileNamePrefix + "/"+ mFileNamePrefix + DEPTH_MAP_POSTFIX, "r");
		} catch (FileNotFoundException e) {
			Log.e(TAG, "[parseDepthMapFile] open Depth Map File failed", e);
			e.printStackTrace();
			isFoundFile = false;
			result = false;
		}
		if(isFoundFile)
		{
			try 
			{
				long fileLen = rfile.length();
				// A file shorter than the trailer is not read. pixelFocusIndex then stays null and
				// the check below reports failure.
				if(fileLen >= META_NODE_LENGTH)
				{
					// metadata block sits at the end of the depth map file
					rfile.seek(fileLen - META_NODE_LENGTH);
					// RandomAccessFile reads the ints big-endian, in this order: flag, depth
					// width, depth height, then ROI x, y, width and height.
					mUbiFocusMeta.focusStateFlag = rfile.readUnsignedByte();
					mUbiFocusMeta.depthImageWidth = rfile.readInt();
					mUbiFocusMeta.depthImageHeight = rfile.readInt();
					mUbiFocusMeta.ROIx = rfile.readInt();
					mUbiFocusMeta.ROIy = rfile.readInt();
					mUbiFocusMeta.ROIWidth = rfile.readInt();
					mUbiFocusMeta.ROIHeight = rfile.readInt();
	                
					int depthLen = mUbiFocusMeta.depthImageWidth * mUbiFocusMeta.depthImageHeight;
	                // The file must hold every index byte plus the trailer; for example, a 4 × 3
	                // depth map needs at least 12 + 25 = 37 bytes. This early return skips setting
	                // mIsPrepared, so a later call parses again.
	                if(fileLen < depthLen + META_NODE_LENGTH)
	                {
	                	rfile.close();
	                	return false;
	                }
					mUbiFocusMeta.pixelFocusIndex = new byte[depthLen];
					rfile.seek(0);
					rfile.read(mUbiFocusMeta.pixelFocusIndex);
				}				
			} catch (Exception e) {
				Log.e(TAG, "[parseDepthMapFile] read Depth Map File failed", e);
				e.printStackTrace();
				result = false;
			} 
		}
		try 
		{
			if (rfile != null) {				
				rfile.close();				
			}
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "[parseDepthMapFile] close Depth Map File failed", e);
			e.printStackTrace();
		}		
						
		// Any zero dimension, a failed focus flag or missing index data marks the parse as failed
		// even if reading succeeded.
		if(mUbiFocusMeta.imageWidth==0 || mUbiFocusMeta.imageHeight==0 
		|| mUbiFocusMeta.depthImageWidth==0 || mUbiFocusMeta.depthImageHeight==0
				|| mUbiFocusMeta.focusStateFlag==UbiFocusMeta.UBIFOCUS_FAILED
				|| mUbiFocusMeta.pixelFocusIndex==null)
		{
			result = false;
		}
			
		
		Log.i(TAG, String.format("[parseDepthMapFile] UbiFocus.file = %s %s",mCurrentUbiFocusHome + mFileNamePrefix + "/"+ mFileNamePrefix + DEPTH_MAP_POSTFIX, isFoundFile?"":"(No Found!)"));
		Log.i(TAG, String.format("[parseDepthMapFile] mUbiFocusMeta.focusStateFlag = %s",mUbiFocusMeta.focusStateFlag==UbiFocusMeta.UBIFOCUS_SUCCESSED?"UBIFOCUS_SUCCESSED":"UBIFOCUS_FAILED"));
		Log.i(TAG, String.format("[parseDepthMapFile] mUbiFocusMeta.imageSize = (%d, %d)", mUbiFocusMeta.imageWidth,mUbiFocusMeta.imageHeight));
		Log.i(TAG, String.format("[parseDepthMapFile] mUbiFocusMeta.depthImageSize = (%d, %d)",mUbiFocusMeta.depthImageWidth,mUbiFocusMeta.depthImageHeight));
		Log.i(TAG, String.format("[parseDepthMapFile] mUbiFocusMeta.pixelFocusIndex = %s", mUbiFocusMeta.pixelFocusIndex==null?"null" : mUbiFocusMeta.pixelFocusIndex.length+""));
		
		// Reached on every path except the early return, so failures are cached as well as
		// successes.
		mIsPrepared = true;
		mIsUbiFocusSuccessed = result;

		return result;
	}

	/**
	 * Needs a parsed depth map, otherwise returns -1. It scales the point to depth-map
	 * coordinates. Example: with a 4000 × 3000 photo and a 400 × 300 depth map, (1000, 1500) gives
	 * dx 100, dy 150 and index 150 × 400 + 100 = 60100. An out-of-range index gives -1.
	 */
	public int getRegionImageIndex(float x, float y) {
		int depthPixelIndex = 0;
		int index = 0;
		int dx, dy;

		if (mUbiFocusMeta.pixelFocusIndex == null) {
			Log.w(TAG, "[getRegionImagePath] mUbiFocusMeta.pixelFocusIndex == null");
			return -1;
		}

		dx = (int) (x * mUbiFocusMeta.depthImageWidth / mUbiFocusMeta.imageWidth);
		dy = (int) (y * mUbiFocusMeta.depthImageHeight / mUbiFocusMeta.imageHeight);
		depthPixelIndex = dy * mUbiFocusMeta.depthImageWidth + dx;
		Log.w(TAG, String.format("[getRegionImagePath] input(%f, %f, %d, %d), output(%d, %d, %d, %d)",
				
				x, y, mUbiFocusMeta.imageWidth, mUbiFocusMeta.imageHeight,
				dx, dy, mUbiFocusMeta.depthImageWidth, mUbiFocusMeta.depthImageHeight));
		if(depthPixelIndex < 0 || depthPixelIndex >= mUbiFocusMeta.pixelFocusIndex.length)
		{
			return -1;
		}
		// The byte is sign-extended, so stored values above 127 come back negative.
		index = mUbiFocusMeta.pixelFocusIndex[depthPixelIndex];
		return index;
	}

	public String getRegionImagePath(int index) {
		return joinRegionImagePath(index);
	}

	/**
	 * Same mapping as getRegionImageIndex, but returns the joined region image path, or null
	 * wherever that method returns -1.
	 */
	public String getRegionImagePath(float x, float y) {
		int depthPixelIndex = 0;
		int index = 0;
		int dx, dy;

		if (mUbiFocusMeta.pixelFocusIndex == null) {
			Log.w(TAG, "[getRegionImagePath] mUbiFocusMeta.pixelFocusIndex == null");
			return null;
		}

		dx = (int) (x * mUbiFocusMeta.depthImageWidth / mUbiFocusMeta.imageWidth);
		dy = (int) (y * mUbiFocusMeta.depthImageHeight / mUbiFocusMeta.imageHeight);
		depthPixelIndex = dy * mUbiFocusMeta.depthImageWidth + dx;
		Log.w(TAG, String.format("[getRegionImagePath] input(%f, %f, %d, %d), output(%d, %d, %d, %d)",
				
				x, y, mUbiFocusMeta.imageWidth, mUbiFocusMeta.imageHeight,
				dx, dy, mUbiFocusMeta.depthImageWidth, mUbiFocusMeta.depthImageHeight));
		if(depthPixelIndex < 0 || depthPixelIndex >= mUbiFocusMeta.pixelFocusIndex.length)
		{
			return null;
		}
		index = (int) mUbiFocusMeta.pixelFocusIndex[depthPixelIndex];

		return joinRegionImagePath(index);
	}

	public String getAllFocusImagePath() {
		return mFilePath;
	}
	
	/**
	 * Parses lazily on first access, and again after recycle.
	 */
	public UbiFocusMeta getUbiFocusMeta()
	{
		if(!isPrepared())
		{
			parseDepthMapFile();
		}
		return mUbiFocusMeta;
	}
	
	/**
	 * mIsRecycled is never cleared, so it stays true after a later reparse.
	 */
	public void recycle()
	{
		mUbiFocusMeta.pixelFocusIndex = null;
		mIsRecycled = true;
		mIsPrepared = false;
	}
	
	public boolean isRecycled()
	{
		return mIsRecycled;
	}
}
