/*
 * Decodes rectangles of a photo that may come as a set of focus images. The constructor parses the
 * depth map file at once. While the parser reports prepared, decodeRegion maps a focus index to
 * either the all-focus image or one region image, and keeps one BitmapRegionDecoder open on that
 * file until the index changes. When the parser is not prepared, it opens the file path given at
 * construction once and reuses that decoder for every index. Width and height come from the parsed
 * meta, and recycle releases the open decoder and the parser.
 */
package com.oppo.Decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import com.oppo.qcom.ubifocus.UbiFileParser;
import com.oppo.qcom.ubifocus.UbiFocusMeta;

import java.io.IOException;

public class UbiFocusRegionDecoder extends RegionDecoder {
    private static final String TAG = "UbiFocusRegionDecoder";

    public static final int ALL_FOCUS_INDEX = -1;

    private UbiFileParser mUbiFocusParser = null;

    private UbiFocusMeta mUbiFocusMeta = null;

    private boolean mIsRecycled = false;

    private boolean mIsIntegrality = false;

    private BitmapRegionDecoder mDecoder = null;

    private String mFilePath = null;

    /**
     * Starts at -2, below ALL_FOCUS_INDEX, so the first call with index -1 or higher always counts
     * as a change and opens a decoder.
     */
    private int mLastUbiFocusIndex = -2;

    /**
     * Path of the file the current decoder was opened on, used only for logging.
     */
    String mCurrentFileName = null;

    private UbiFocusRegionDecoder(String filePath) {
        mUbiFocusParser = new UbiFileParser(filePath);
        mUbiFocusParser.parseDepthMapFile();
        mIsIntegrality = isIntegrality();
        mUbiFocusMeta = mUbiFocusParser.getUbiFocusMeta();
        mFilePath = filePath;
        mIsRecycled = false;
    }

    public static UbiFocusRegionDecoder newInstance(String filePath) {
        return new UbiFocusRegionDecoder(filePath);
    }

    /**
     * Splits on dots and looks for "_UBIFOCUS" in the part before the last one: "IMG_UBIFOCUS.jpg"
     * gives true, while "IMG_UBIFOCUS" with no dot, null or empty give false.
     */
    public static boolean isUbiFocus(String str) {
        if (null == str || str.isEmpty()) {
            return false;
        }
        final String[] strArray = str.split("[.]");
        if (strArray != null && strArray.length >= 2) {
            if (strArray[strArray.length - 2].lastIndexOf("_UBIFOCUS") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the parser which region image index covers point (x, y); gives -1 once recycle has
     * cleared the parser.
     */
    public int judgePosition(int x, int y) {
        if (mUbiFocusParser != null) {
            return mUbiFocusParser.getRegionImageIndex(x, y);
        } else {
            return -1;
        }
    }

    public boolean isUbiFocusSuccessed() {
        if (mUbiFocusParser != null) {
            return mUbiFocusParser.isUbiFocusSuccessed();
        } else {
            return false;
        }
    }

    public boolean isIntegrality() {
        if (mUbiFocusParser != null) {
            return mUbiFocusParser.isIntegrality();
        } else {
            return false;
        }
    }

    public UbiFileParser getUbiFileParser() {
        return mUbiFocusParser;
    }

    @Override
    public Bitmap decodeRegion(int focusIndex, Rect rect,
            BitmapFactory.Options options) {

        Bitmap bitmap = null;
        if (mUbiFocusParser.isPrepared()) {
            // Indices below ALL_FOCUS_INDEX, or equal to the last one, skip this block and reuse
            // the open decoder. The comparison uses the requested index, so with an incomplete set
            // a request for 3 after -1 still reopens the all-focus file.
            if (focusIndex != mLastUbiFocusIndex && focusIndex >= ALL_FOCUS_INDEX) {
                if (!mUbiFocusParser.isIntegrality()) {
                    focusIndex = ALL_FOCUS_INDEX;
                }
                mLastUbiFocusIndex = focusIndex;
                // The old decoder is released before the new path is known, so a null path below
                // leaves no decoder and returns null.
                recycleRegionDecoder();
                String imagePath;
                if (focusIndex == ALL_FOCUS_INDEX) {
                    imagePath = mUbiFocusParser.getAllFocusImagePath();
                } else {
                    imagePath = mUbiFocusParser.getRegionImagePath(focusIndex);
                }
                if (imagePath != null) {
                    try {
                        mCurrentFileName = imagePath;
                        mDecoder = BitmapRegionDecoder.newInstance(imagePath, false);
                    } catch (IOException e) {
                        Log.w(TAG, "[decodeRegion] new BitmapRegionDecoder instance failed", e);
                        mDecoder = null;
                    }
                }else{
                    return bitmap;
                }
            }

            Log.w(TAG,"[decodeRegion] CurrentDecodedFile = "+mCurrentFileName);
            if(mDecoder!=null){
                bitmap = mDecoder.decodeRegion(rect, options);
            }
        } else {
            // Not prepared: focusIndex plays no part, and the original file is opened lazily on
            // the first call.
            if (mDecoder == null) {
                try {
                    mCurrentFileName = mFilePath;
                    mDecoder = BitmapRegionDecoder.newInstance(mFilePath, false);
                } catch (IOException e) {
                    Log.w(TAG, "[decodeRegion] new BitmapRegionDecoder instance failed", e);
                    mDecoder = null;
                }
            }
            Log.w(TAG,"[decodeRegion] CurrentDecodedFile = "+mCurrentFileName);
            if(mDecoder!=null){
                bitmap = mDecoder.decodeRegion(rect, options);
            }
        }

        return bitmap;
    }

    @Override
    public int getWidth() {
        return mUbiFocusMeta == null ? 0 : mUbiFocusMeta.imageWidth;
    }

    @Override
    public int getHeight() {
        return mUbiFocusMeta == null ? 0 : mUbiFocusMeta.imageHeight;
    }

    @Override
    public void recycle() {
        recycleRegionDecoder();
        mUbiFocusParser.recycle();
        mUbiFocusParser = null;
        mIsRecycled = true;
    }

    @Override
    public boolean isRecycled() {
        return mIsRecycled;
    }

    /**
     * Only a decoder that is not yet recycled is released and cleared; otherwise the field keeps
     * its reference.
     */
    private void recycleRegionDecoder() {
        if (mDecoder != null) {
            if (!mDecoder.isRecycled()) {
                mDecoder.recycle();
                mDecoder = null;
            }
        }
    }
}
