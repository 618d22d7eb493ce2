package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.Decoder.UbiFocusRegionDecoder;

// The model of one picture file for a TileImageView: its screen nail, and its full image
// through a region decoder once that is open.
public class TileImageViewAdapter implements TileImageView.Model {
    private static final String TAG = "TileImageViewAdapter";

    protected ScreenNail mScreenNail;
    public RegionDecoder mRegionDecoder;
    protected int mImageWidth;
    protected int mImageHeight;
    protected int mLevelCount;

    // The screen nail of a picture whose full size is width x height; the full image is not
    // open yet.
    public synchronized void setScreenNail(ScreenNail screenNail, int width, int height) {
        mScreenNail = screenNail;
        mImageWidth = width;
        mImageHeight = height;
        mRegionDecoder = null;
        mLevelCount = 0;
    }

    public synchronized void setRegionDecoder(RegionDecoder decoder) {
        mRegionDecoder = decoder;
        if (decoder == null) return;
        mImageWidth = decoder.getWidth();
        mImageHeight = decoder.getHeight();
        // each level halves the size, down to the screen nail's
        int size = mScreenNail == null ? TileImageView.TILE_SIZE : mScreenNail.getWidth();
        float ratio = (float) mImageWidth / Math.max(1, size);
        mLevelCount = Math.max(0, (int) Math.ceil(Math.log(ratio) / Math.log(2)));
    }

    @Override
    public synchronized ScreenNail getScreenNail() {
        return mScreenNail;
    }

    @Override
    public synchronized int getImageWidth() {
        return mImageWidth;
    }

    @Override
    public synchronized int getImageHeight() {
        return mImageHeight;
    }

    @Override
    public synchronized int getLevelCount() {
        return mLevelCount;
    }

    // A plain picture has the one index 0.
    @Override
    public int getDefaultIndex() {
        return 0;
    }

    @Override
    public void setDefaultIndex(int index) {
    }

    @Override
    public Bitmap getTile(int imageIndex, int level, int x, int y, int tileSize) {
        RegionDecoder decoder;
        Rect region;
        synchronized (this) {
            decoder = mRegionDecoder;
            region = new Rect(0, 0, mImageWidth, mImageHeight);
        }
        int size = tileSize << level;
        Rect wanted = new Rect(x, y, x + size, y + size);
        if (decoder == null || !region.intersect(wanted)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1 << level;
        // a UbiFocus file's index 0 is its all-focus picture, then come its slices
        int index = decoder instanceof UbiFocusRegionDecoder
                ? imageIndex + UbiFocusRegionDecoder.ALL_FOCUS_INDEX : imageIndex;
        Bitmap bitmap;
        synchronized (decoder) {
            if (decoder.isRecycled()) return null;
            bitmap = decoder.decodeRegion(index, region, options);
        }
        if (bitmap == null || region.equals(wanted)) return bitmap;
        // an edge tile: the image's part goes to the tile's top-left corner
        Bitmap tile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        new Canvas(tile).drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        return tile;
    }
}
