/*
 * Draws one photo of a free-form collage with a nine-patch frame, rotation and zoom, and hit-tests
 * touches against its opaque pixels. setLayout takes the photo's centre, angle, weight and a
 * fit-to-box ratio from a template entry, and setVisibleRange rescales them when the view size
 * changes. Drawing goes through a reusable off-screen bitmap. At ratio below 1 the bitmap holds
 * the shrunk image with its frame. At ratio 1 and above it holds the full-size image, and the
 * canvas is scaled instead. mLastZoomSize records what the bitmap currently holds, so it is
 * redrawn only when that changes.
 */
package com.oppo.jigsaw.togetherfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SinglePhoto {
    private static final String TAG = "SinglePhoto";
    private final BitmapProvider mProvider;
    private int mImageId;

    /**
     * Paint used to draw the temporary canvas bitmap.
     */
    private Paint mCanvasPaint;
    /**
     * Nine-patch frame drawn behind the image; its left padding sets the border thickness used
     * throughout.
     */
    private NinePatchDrawable mBg;
    private Rect mBgRect;
    /**
     * Off-screen bitmap sized to the source image plus a border on every side, reused across
     * draws.
     */
    private Bitmap mCanvasBitmap;
    /**
     * The degree of rotating.
     */
    private float mDegree;
    /**
     * The last ratio used to draw the temporary bitmap.
     */
    private float mLastZoomSize;

    private static final int WHITE_BORDER = 4;

    /**
     * Reused destination rectangle so updateBorderBitmap allocates no Rect per draw.
     */
    private Rect mTmpRect;

    /**
     * Initialize with the image of the provider.
     * 
     * @param provider
     * @param imageId
     */
    public SinglePhoto(BitmapProvider provider, int imageId) {
        mProvider = provider;
        mImageId = imageId;
        init();
    }

    /**
     * Init the components after the images are set.
     */
    private void init() {
        mCanvasPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mCanvasPaint.setAntiAlias(true);
        mBg = mProvider.getBgDrawable();
        mBgRect = mProvider.getBgPaddingRect();
        mTmpRect = new Rect();

        // Init the temporary canvas bitmap
        Bitmap bitmap = mProvider.getBitmap(mImageId);
        if (bitmap != null) {
            // Border is the frame's left padding plus the white margin. With left padding 10 and a
            // 400x300 image, border is 14 and the bitmap is 428x328.
            int width = mBgRect.left + WHITE_BORDER;
            int w = width * 2 + (int) (bitmap.getWidth());
            int h = width * 2 + (int) (bitmap.getHeight());
            mCanvasBitmap =
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Scale from source pixels to view pixels, clamped by zoom to [mMinRatio, mMaxRatio].
     */
    private float mRatio;
    /**
     * default width and height, for position caculating.
     */

    private int mReferenceWidth;
    private int mReferenceHeight;

    public void setLayout(int width, int height, FreeTemplate.Photo photo) {
        mReferenceWidth = width;
        mReferenceHeight = height;

        mCenterX = photo.centerX;
        mCenterY = photo.centerY;
        mDegree = photo.degree;
        mWeight = photo.weight;

        Bitmap bitmap = mProvider.getBitmap(mImageId);
        // Fits the image inside the template box while keeping its aspect. A 200x100 box and a
        // 400x300 image give min(0.5, 0.333), so the ratio is 0.333.
        mRatio =
            Math.min(photo.width * 1.0f / bitmap.getWidth(), photo.height * 1.0f / bitmap
                .getHeight());
        calculateRatioLimit(width, height);
    }

    /**
     * If the visible range is changed after setLayout is called, the
     * position and ratio are rescaled to the new visible range.
     * 
     * @param width
     * @param height
     */
    public void setVisibleRange(int width, int height) {
        if (width != mReferenceWidth || height != mReferenceHeight) {
            calculateLayout(width, height);

            // The reference size is updated only after calculateLayout has used the old one to
            // compute the scale factor.
            mReferenceWidth = width;
            mReferenceHeight = height;
        }
    }

    /**
     * Calculate new arguments for the visible range.
     * 
     * @param width
     *            New visible range width.
     * @param height
     *            New visible range height.
     */
    private void calculateLayout(int width, int height) {
        // Uses the smaller axis factor so the layout still fits. Going from 720x1280 to 360x800
        // gives min(0.5, 0.625), so the scale is 0.5. Centres are ints, so the scaled result is
        // truncated.
        float scale =
            Math.min(width * 1.0f / mReferenceWidth, height
                * 1.0f / mReferenceHeight);
        mCenterX *= scale;
        mCenterY *= scale;

        mRatio *= scale;

        calculateRatioLimit(width, height);
    }
    
    private void calculateRatioLimit(int width, int height) {
        Bitmap bitmap = mProvider.getBitmap(mImageId);
        if (bitmap != null) {
            // Zoom range is tied to the shorter view side s and the shorter image side ss. With s
            // = 720 and ss = 300, the minimum is at most 720/1500 = 0.48 and the maximum is
            // 1440/300 = 4.8. The minimum never exceeds the current ratio, so a small initial fit
            // is not pushed up.
            int s = Math.min(width, height);
            int ss = Math.min(bitmap.getWidth(), bitmap.getHeight());
            mMinRatio = Math.min(mRatio, 1.0f * s / (ss * 5));
            mMaxRatio = 2.0f * s / ss;
        }
    }

    /**
     * Recycle the temp bitmap.
     */
    public void recycle() {
        if (mCanvasBitmap != null) {
            mCanvasBitmap.recycle();
            mCanvasBitmap = null;
        }
    }

    public void move(int dx, int dy) {
        mCenterX += dx;
        mCenterY += dy;
    }

    /**
     * Draw the photo and it's background to the canvas.
     * 
     * @param canvas
     *            The canvas to draw the bitmap.
     */
    public synchronized void drawCanvas(Canvas canvas) {
        drawRotateAndScaleBitmap(canvas, mProvider.getBitmap(mImageId), mCenterX,
            mCenterY, mDegree, mRatio);
    }

    /**
     * Draw the photo and it's background to the canvas.
     * 
     * @param canvas
     *            The canvas to draw the bitmap.
     */
    public synchronized void drawHDCanvas(Canvas canvas, float r) {
        // Renders once at scale r, for example for higher-resolution output, without disturbing
        // the on-screen cache. The current bitmap and zoom are kept, a throwaway bitmap of the
        // same size is used, and both are restored afterwards.
        Bitmap tmp = mCanvasBitmap;
        float size = mLastZoomSize;
        // Sets the last zoom size to 0.0f
        // to make sure always generating a new temp bitmap
        mLastZoomSize = 0.0f;
        mCanvasBitmap =
            Bitmap.createBitmap(mCanvasBitmap.getWidth(),
                mCanvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        drawRotateAndScaleBitmap(canvas, mProvider.getBitmap(mImageId), mCenterX * r,
            mCenterY * r, mDegree, r * mRatio);
        mCanvasBitmap.recycle();
        mCanvasBitmap = tmp;
        mLastZoomSize = size;
    }

    /**
     * Tolerance of 0.002 keeps tiny zoom changes from redrawing the off-screen bitmap on every
     * frame.
     */
    private static boolean isAlmostEqual(float a, float b) {
        float r = a - b;
        if (r < 0)
            r = -r;
        return (r < 0.002f);
    }

    private int mCenterX;
    private int mCenterY;

    /**
     * Draw the bitmap with rotating and scaling operations.
     */
    private void drawRotateAndScaleBitmap(Canvas canvas, Bitmap bitmap,
        float centerX, float centerY, float degree, float zoomSize) {
        if (bitmap != null) {
            // At 1 and above the cached bitmap stays full size and the canvas is scaled. Below 1
            // the shrunk image is drawn into the cache, which then goes to the canvas 1:1.
            if (zoomSize >= 1.0f) {
                drawUpSize(canvas, bitmap, centerX, centerY, degree, zoomSize);
            } else {
                drawDownSize(canvas, bitmap, centerX, centerY, degree, zoomSize);
            }
        }
    }

    /**
     * Draw the bitmap with rotating and scaling down operations.
     */
    private void drawDownSize(Canvas canvas, Bitmap bitmap,
        float centerX, float centerY, float degree, float zoomSize) {
        // Rebuilds the cache only when the ratio has moved more than the tolerance since the last
        // rebuild.
        if (!isAlmostEqual(mLastZoomSize, zoomSize)) {
            updateBorderBitmap(bitmap, zoomSize, true);
            mLastZoomSize =  zoomSize;
        }

        Bitmap b = mCanvasBitmap;

        canvas.save();
        if (degree != 0) {
            canvas.rotate(degree, centerX, centerY);
        }

        // Centres the cached bitmap on the photo centre. Its transparent surround makes the frame
        // land correctly around the shrunk image.
        canvas.drawBitmap(b, centerX - (b.getWidth() >> 1), centerY
            - (b.getHeight() >> 1), mCanvasPaint);
        canvas.restore();
    }

    /**
     * Update the temporary canvas bitmap when scaling down the bitmap.
     * 
     * @param ratio
     *            The scaling ratio, which is less than and equal to 1.0f.
     */
    private void updateBorderBitmap(Bitmap src, float ratio, boolean shadow) {
        Canvas canvas = new Canvas(mCanvasBitmap);

        // Clears to fully transparent with SRC, because the cache is reused and old content would
        // otherwise show through.
        canvas.drawColor(0, PorterDuff.Mode.SRC);

        int width = (int) (src.getWidth() * ratio);
        int height = (int) (src.getHeight() * ratio);
        // With a frame, the border matches the cache margin. Without one, it is a single pixel.
        int border = shadow ? (mBgRect.left + WHITE_BORDER) : 1;

        int bw = width + border * 2;
        int bh = height + border * 2;
        // Centres the framed box in the cache. With a 428x328 cache, ratio 0.5 and border 14, the
        // box is 228x178 at (100, 75).
        int left = (mCanvasBitmap.getWidth() - bw) / 2;
        int top = (mCanvasBitmap.getHeight() - bh) / 2;

        canvas.clipRect(left, top, left + bw, top + bh);
        canvas.save();
        canvas.translate(left, top);

        if (shadow) {
            mBg.setBounds(0, 0, bw, bh);
            mBg.draw(canvas);
        } else {
            // Without a frame, the inner clip leaves the outer pixel ring transparent and fills
            // the inside white.
            canvas.clipRect(1, 1, bw - 1, bh - 1);
            canvas.drawColor(Color.WHITE);
        }
        mCanvasPaint.setAlpha(200);

        canvas.save();
        // First pass draws the image one pixel larger on every side at alpha 200, leaving a soft
        // semi-transparent edge. The opaque image is then drawn on top at its exact size.
        canvas.translate(border - 1, border - 1);
        mTmpRect.set(0, 0, width + 2, height + 2);
        canvas.drawBitmap(src, null, mTmpRect, mCanvasPaint);
        canvas.restore();

        // Alpha is reset because mCanvasPaint is shared with the later drawBitmap calls.
        mCanvasPaint.setAlpha(255);
        canvas.translate(border, border);
        mTmpRect.set(0, 0, width, height);
        canvas.drawBitmap(src, null, mTmpRect, mCanvasPaint);
        canvas.restore();
    }

    
    /**
     * Draw the bitmap with rotating and scaling up operations.
     */
    private void drawUpSize(Canvas canvas, Bitmap bitmap,
        float centerX, float centerY, float degree, float zoomSize) {
        // The cache only needs the full-size, unframed image once, after a downscaled state or a
        // forced rebuild. Later zoom-ins reuse it.
        if (mLastZoomSize < 1.0f) {
            updateBorderBitmap(bitmap, 1.0f, false);
            mLastZoomSize =  zoomSize;
        }

        Bitmap b = mCanvasBitmap;

        canvas.save();
        if (degree != 0) {
            canvas.rotate(degree, centerX, centerY);
        }
        final int w = (int)(bitmap.getWidth() * zoomSize);
        final int h = (int)(bitmap.getHeight() * zoomSize);
        int left = (int)(centerX - (w >> 1));
        int top = (int)(centerY - (h >> 1));

        // The frame is drawn on the unscaled canvas around the scaled image rectangle, so its
        // padding and white margin keep their pixel size at any zoom.
        mBg.setBounds(
            left - mBgRect.left - WHITE_BORDER,
            top - mBgRect.top - WHITE_BORDER,
            left + w + mBgRect.right + WHITE_BORDER,
            top + h + mBgRect.bottom + WHITE_BORDER);
        mBg.draw(canvas);
        // Scaling about the centre lets the 1:1 cache, drawn centred, grow to w x h.
        if (zoomSize != 1.0f) canvas.scale(zoomSize, zoomSize, centerX, centerY);
        canvas.drawBitmap(b, centerX - (b.getWidth() >> 1), centerY
            - (b.getHeight() >> 1), mCanvasPaint);
        canvas.restore();
    }

    /**
     * The compass getters give the edge midpoints of the unrotated, scaled image box around the
     * centre. pointInMe compares against them after undoing rotation.
     */
    public int getWestX() {
        Bitmap bitmap = mProvider.getBitmap(mImageId);
        return bitmap != null ?
                mCenterX - (int) (bitmap.getWidth() * mRatio / 2)
                : mCenterX - (int) (mRatio / 2);
    }

    public int getWestY() {
        return mCenterY;
    }

    public int getNorthX() {
        return mCenterX;
    }

    public int getNorthY() {
        Bitmap bitmap = mProvider.getBitmap(mImageId);
        return bitmap != null ?
                mCenterY - (int) (bitmap.getHeight() * mRatio / 2)
                : mCenterY - (int) (mRatio / 2);
    }

    public int getEastX() {
        Bitmap bitmap = mProvider.getBitmap(mImageId);
        return bitmap != null ?
                mCenterX + (int) (bitmap.getWidth() * mRatio / 2)
                : mCenterX + (int) (mRatio / 2);
    }

    public int getEastY() {
        return mCenterY;
    }

    public int getSouthX() {
        return mCenterX;
    }

    public int getSouthY() {
        Bitmap bitmap = mProvider.getBitmap(mImageId);
        return bitmap != null ?
                mCenterY + (int) (bitmap.getHeight() * mRatio / 2)
                : mCenterY + (int) (mRatio / 2);
    }

    private float mMinRatio;
    private float mMaxRatio;
    
    public void zoom(double d) {
        // d is in hundredths of ratio, so zoom(10) adds 0.1. The result is clamped to the range
        // from calculateRatioLimit.
        mRatio += (d / 100);
        if (mRatio > mMaxRatio) {
            mRatio = mMaxRatio;
        } else if (mRatio < mMinRatio) {
            mRatio = mMinRatio;
        }
    }

    public void rotate(double d) {
        mDegree += (float) d;
    }

    /**
     * Tests whether the point hits a non-transparent area of the photo.
     */
    public boolean pointInMe(int x, int y) {
        Bitmap bitmap = mProvider.getBitmap(mImageId);
        boolean result = false;

        if (bitmap != null) {
            // Converts degrees to radians, then rotates the touch point about the photo centre by
            // the opposite angle. This maps it into the photo's unrotated frame.
            double degree = mDegree * 0.017452;
            int pntx =
                (int) ((x - mCenterX) * Math.cos(degree) + (y - mCenterY)
                    * Math.sin(degree) + mCenterX);
            int pnty =
                (int) (-(x - mCenterX) * Math.sin(degree) + (y - mCenterY)
                    * Math.cos(degree) + mCenterY);

            if (pntx > getWestX() && pntx < getEastX() && pnty > getNorthY()
                && pnty < getSouthY()) {
                // Converts the point from view pixels to source-bitmap pixels.
                pntx = (int) ((pntx - getWestX()) / mRatio);
                pnty = (int) ((pnty - getNorthY()) / mRatio);

                // A 20-pixel search radius is widened when zoomed out so it stays about 20 view
                // pixels. At ratio 0.5 it becomes 40, giving an 80x80 sample.
                int scope = 20;
                if (mRatio < 1) {
                    scope = (int) (scope * (1.0f / mRatio));
                }

                // Test if point is on non-empty pixel
                int startx = pntx - scope;
                int width = Math.min(scope << 1, bitmap.getWidth());
                int starty = pnty - scope;
                int height = Math.min(scope << 1, bitmap.getHeight());

                // Shifts or trims the sample window so it stays inside the bitmap before getPixels
                // reads it.
                if (startx < 0) {
                    width += startx;
                    startx = 0;
                } else if (startx + width > bitmap.getWidth() - 1) {
                    startx = Math.max(0, bitmap.getWidth() - width - 1);
                }
                if (starty < 0) {
                    height += starty;
                    starty = 0;
                } else if (starty + height > bitmap.getHeight() - 1) {
                    starty = Math.max(0, bitmap.getHeight() - height - 1);
                }

                // The buffer uses the full bitmap width as its stride, so it can hold the window
                // rows. Any non-zero pixel counts as a hit, so a touch near transparent areas
                // still selects the photo if content is close.
                int[] tmpPixels = new int[bitmap.getWidth() * height];
                bitmap.getPixels(tmpPixels, 0, bitmap.getWidth(), startx,
                    starty, width, height);
                for (int i = 0; i < tmpPixels.length; i++) {
                    if (tmpPixels[i] != 0) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Comparator of SinglePhoto
     */
    private static final Comparator<SinglePhoto> sComparator =
        new Comparator<SinglePhoto>() {
            @Override
            public int compare(SinglePhoto lhs, SinglePhoto rhs) {
                // Ascending weight, so lower weights sort first.
                return lhs.mWeight - rhs.mWeight;
            }
        };
    private int mWeight;
    /**
     * Sorts the photos by their weights.
     * 
     * @param containers
     *            The photos to be sorted.
     */
    public static void sort(ArrayList<SinglePhoto> containers) {
        Collections.sort(containers, sComparator);
    }
}
