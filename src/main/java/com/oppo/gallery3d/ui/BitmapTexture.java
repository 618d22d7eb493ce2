package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;

// A texture of a bitmap that the caller owns: it is not recycled here.
public class BitmapTexture extends UploadedTexture {
    protected Bitmap mContentBitmap;

    public BitmapTexture(Bitmap bitmap) {
        mContentBitmap = bitmap;
    }

    // Shows another bitmap of the same size; it is uploaded on the next draw.
    public void setBitmap(Bitmap bitmap) {
        mContentBitmap = bitmap;
        invalidateContent();
    }

    @Override
    protected Bitmap onGetBitmap() {
        return mContentBitmap;
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
    }
}
