/*
 * Draws map landmark badges. A source bitmap is scaled into the padded interior of the
 * map_landmark drawable and clipped to a circle, and the drawable is painted over it as a frame.
 * Each output bitmap has the drawable's size and comes from a BitmapPool, so callers should return
 * it through recycleBitmap.
 */
package com.oppo.gallery3d.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.BitmapPool;

public class Landmark {
    private static final String TAG = "Landmark";
    private static final int BITMAP_POOL_SIZE = 10;

    private final MapActivity mActivity;
    private Drawable mBgDrawable;
    private Path mCirclePath;
    private Rect mBgPadding = new Rect();
    private RectF mBitmapDst;
    private int mOverlayWidth, mOverlayHeight;

    private BitmapPool mOverlayThumPool;

    public Landmark(MapActivity activity) {
        mActivity = activity;
        // initCircle must run first, because it sets the overlay size the pool allocates.
        initCircle();
        mOverlayThumPool = new BitmapPool(mOverlayWidth, mOverlayHeight, BITMAP_POOL_SIZE);
    }

    /**
     * The interior is the drawable's bounds minus its padding. A 60x70 drawable with 5 px padding
     * all round gives an interior of (5,5)-(55,65), which is 50x60, and a radius of 30. The image
     * then shows where that circle and the interior overlap.
     */
    private void initCircle() {
        mBgDrawable = mActivity.getResources().getDrawable(R.drawable.map_landmark);
        mBgDrawable.setBounds(0, 0,
            mBgDrawable.getIntrinsicWidth(), mBgDrawable.getIntrinsicHeight());
        mBgDrawable.getPadding(mBgPadding);

        mOverlayWidth = mBgDrawable.getIntrinsicWidth();
        mOverlayHeight = mBgDrawable.getIntrinsicHeight();
        mBitmapDst = new RectF(mBgPadding.left, mBgPadding.top,
            mOverlayWidth - mBgPadding.right, mOverlayHeight - mBgPadding.bottom);

        final float mCircleRadius = Math.max(mBitmapDst.width(), mBitmapDst.height()) / 2f;

        mCirclePath = new Path();
        mCirclePath.addCircle(0, 0, mCircleRadius, Path.Direction.CW);
        mCirclePath.close();
    }

    public int getWidth() {
        return mOverlayWidth;
    }

    public int getHeight() {
        return mOverlayHeight;
    }

    public void clearBitmapPool(){
        mOverlayThumPool.clear();
    }

    public void recycleBitmap(Bitmap bitmap){
        mOverlayThumPool.recycle(bitmap);
    }

    public Bitmap drawBitmap(Bitmap b) {
        return drawCircle(b);
    }

    private Bitmap drawCircle(Bitmap b) {
        Bitmap cb = mOverlayThumPool.getBitmap();
        if (cb == null) {
            cb = Bitmap.createBitmap(mOverlayWidth, mOverlayHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(cb);
        // SRC mode wipes the pixels, since a pooled bitmap still holds an earlier badge.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        canvas.save();
        // The circle path is centred on the origin. The canvas moves to the interior's centre for
        // the clip, then moves back so the image is drawn in bitmap coordinates.
        canvas.translate(mBitmapDst.centerX(), mBitmapDst.centerY());
        canvas.clipPath(mCirclePath);
        canvas.translate(-mBitmapDst.centerX(), -mBitmapDst.centerY());
        canvas.drawBitmap(b, null, mBitmapDst, null);
        canvas.restore();
        // Drawn after restore(), so the frame lies on top of the clipped image and is not clipped
        // itself.
        mBgDrawable.draw(canvas);
        return cb;
    }
}
