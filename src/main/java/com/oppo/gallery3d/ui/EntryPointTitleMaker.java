/*
 * Builds, in the background, a banner texture: a picture cut to the Spec size with a translucent
 * bar along the bottom that holds a title and an arrow. getTexture lazily creates a Label for the
 * plain or blurred variant and starts its LabelLoader, which asks the thread pool for a bitmap.
 * onLoadComplete crops or scales that bitmap, or falls back to a bundled drawable, then paints the
 * bar and stores a TrapeziformTexture on the Label for the TextureUploader. Until then getTexture
 * returns null, so callers retry on later frames, and recycle drops both labels so the next
 * request reloads.
 */
package com.oppo.gallery3d.ui;

import android.util.Log;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextPaint;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;

public class EntryPointTitleMaker {
    private static final String TAG = "EntryPointTitleMaker";

    private static final int BORDER_SIZE = 1;

    private final GalleryActivity mActivity;
    private final ThreadPool mThreadPool;

    private Spec mSpec;

    private int mWidth;
    private int mTextBarHeight;
    /**
     * Full line height of the title font, from the top to the bottom of its font metrics, used to
     * centre the text vertically in the bar.
     */
    private int mTextHeight;

    private GLCanvas mGLCanvas;
    /**
     * Set when the fallback drawable is decoded, and cleared when a loaded picture is cut
     * successfully.
     */
    private volatile boolean mDisplayDefaultPic;

    private final TextureUploader mTextureUploader;
    private TextPaint mTitlePaint;

    private Label mOriginalLabel;
    private Label mBlurLabel;

    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefListener;
    private EntryPointContentObserver mContentObserver;
    private long mCurId;

    /**
     * Banner layout in pixels, with colours as ARGB. mBgWidth and mBgHeight are the exact size
     * that a loaded picture is cropped or scaled to.
     */
    public static class Spec {
        public float mTextSize = 50.0f;
        public int mLeftPadding = 35;
        public int mTextBarHeight = 114;
        public int mRightPadding = 35;

        public int mTextColor = 0xfff0f0f0;
        public int mBgColor = 0x12000000;

        public int mBgWidth = 1080;
        public int mBgHeight = 355;
    }

    public EntryPointTitleMaker(GalleryActivity activity, Spec spec) {
        mActivity = activity;
        mThreadPool = activity.getThreadPool();
        mSpec = spec;

        mTitlePaint = new TextPaint();
        mTitlePaint.setTextSize(mSpec.mTextSize);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setColor(mSpec.mTextColor);
        // mWidth is copied once here, so later changes to the spec's width do not move the arrow
        // or the text.
        mWidth = mSpec.mBgWidth;
        mTextBarHeight = mSpec.mTextBarHeight;
        mTextHeight = mTitlePaint.getFontMetricsInt().bottom 
                - mTitlePaint.getFontMetricsInt().top;

        mCurId = TagDataManager.getNearestPictureId(activity
                .getAndroidContext());
        mTextureUploader = new TextureUploader(activity.getGLRoot());
    }

    public void registerSharedPrefListener() {
        mSharedPrefListener = new SharedPrefchangeListener();
        PreferenceManager.getDefaultSharedPreferences(mActivity.getAndroidContext())
                .registerOnSharedPreferenceChangeListener(mSharedPrefListener);
    }

    public void unregisterSharedPrefListener() {
        if (mSharedPrefListener != null) {
            PreferenceManager.getDefaultSharedPreferences(mActivity.getAndroidContext())
                    .unregisterOnSharedPreferenceChangeListener(mSharedPrefListener);
            mSharedPrefListener = null;
        }
    }

    public void registerContentObserver(Handler mainHandler) {
        mContentObserver = new EntryPointContentObserver(mainHandler);
        mActivity.getAndroidContext().getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
    }

    public void unregisterContentObserver() {
        if (mContentObserver != null) {
            mActivity.getAndroidContext().getContentResolver()
                    .unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }

    public void setGLCanvas(GLCanvas canvas) {
        mGLCanvas = canvas;
    }

    public int getHeight() {
        return mTextBarHeight;
    }

    /**
     * Cancels pending loads and frees both labels. Nulling the fields makes the next getTexture
     * create a new Label and load again from scratch.
     */
    public synchronized void recycle() {
        if (mOriginalLabel != null) {
            mOriginalLabel.recycle();
            mOriginalLabel = null;
        }
        if (mBlurLabel != null) {
            mBlurLabel.recycle();
            mBlurLabel = null;
        }
    }

    /**
     * The first call creates the label and starts loading, and returns null until onLoadComplete
     * stores a texture. Later calls return the stored texture, first calling clearBufferNames when
     * its id fails isTextureValid.
     */
    private synchronized TrapeziformTexture getOriginalTexture() {
        TrapeziformTexture texture = null;
        if (mOriginalLabel == null) {
            // The label is stored before loading starts because onLoadComplete finds it through
            // this field, and it recycles the bitmap when it finds null.
            mOriginalLabel = new Label();
            mOriginalLabel.labelLoader = new LabelLoader(false);
            texture = createTexture(mOriginalLabel);
        } else {
            texture = mOriginalLabel.texture;
            if (texture != null && !isTextureValid(texture.mId)) {
                texture.clearBufferNames(mGLCanvas);
            }
        }
        return texture;
    }

    private synchronized TrapeziformTexture getBlurTexture() {
        TrapeziformTexture texture = null;
        if (mBlurLabel == null) {
            mBlurLabel = new Label();
            mBlurLabel.labelLoader = new LabelLoader(true);
            texture = createTexture(mBlurLabel);
        } else {
            texture = mBlurLabel.texture;
            if (texture != null && !isTextureValid(texture.mId)) {
                texture.clearBufferNames(mGLCanvas);
            }
        }
        return texture;
    }

    public TrapeziformTexture getTexture(boolean needBlur) {
        TrapeziformTexture texture = null;
        if (needBlur) {
            texture = getBlurTexture();
        } else {
            texture = getOriginalTexture();
        }
        return texture;
    }

    /**
     * Returns the label's texture right after the load starts. It is null unless onLoadComplete
     * has already assigned it.
     */
    private TrapeziformTexture createTexture(Label label) {
        LabelLoader labelLoader = label.labelLoader;
        labelLoader.startLoad();
        return label.texture;
    }

    /**
     * Decodes a drawable and copies it into a mutable ARGB_8888 bitmap, because the text bar is
     * later drawn onto it through a Canvas.
     */
    private Bitmap createBgBitmap (int res) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(),
                res, options).copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap != null && !mDisplayDefaultPic) {
            mDisplayDefaultPic = true;
        }
        return bitmap;
    }

    /**
     * Finds the largest region of the source with the destination's aspect ratio. It trims the
     * side that is too long and shifts the window up or left by 11.8% of the source size, clamped
     * at zero. Example: dst 1080x355 and src 800x600 give width 800, height 262, and top
     * (600-262)/2 - 70 = 99, so the region is (0, 99, 800, 361).
     */
    Rect getNeedRegionDecodeRect(int dstWidth, int dstHeight, int srcWidth, int srcHeight) {
        Rect dest = new Rect();
        // True when the source is relatively taller than the destination; the sides are compared
        // by cross-multiplying instead of dividing.
        boolean flag = (srcWidth * dstHeight < srcHeight * dstWidth);
        if (flag) {
            int width = srcWidth;
            int height = (int) (1.0f * width * dstHeight / dstWidth);
            int top = (srcHeight - height) / 2 - (int) (0.118f * srcHeight);
            int bottom = top + height;
            if (top < 0) {
                top = 0;
                bottom = height;
            }

            dest.set(0, top, width, bottom);
        } else {
            int height = srcHeight;
            int width = (int) (1.0f * height * dstWidth / dstHeight);
            int left = (srcWidth - width) / 2 - (int) (0.118f * srcWidth);
            int right = left + width;
            if (left < 0) {
                left = 0;
                right = width;
            }

            dest.set(left, 0, right, height);
        }
        return dest;
    }

    /**
     * Loads the picture for one Label through the thread pool and turns it into a banner texture.
     * isBlur selects which label receives the result.
     */
    private class LabelLoader extends BitmapLoader {
        public boolean isBlur;
        private TrapeziformTexture texture;

        public LabelLoader(boolean isBlur) {
            this.isBlur = isBlur;
        }

        @Override
        protected Future<Bitmap> submitBitmapTask(
                FutureListener<Bitmap> listener) {
            LocalImage localImage = null;
            try {
                localImage = getLocalImage();
            } catch (Throwable ex) {
            }
            // Even with no image, a NullJob goes through the pool, so onLoadComplete still runs
            // with null and paints the fallback drawable.
            if (localImage == null) {
                return mThreadPool.submit(new NullJob(), listener);
            } else {
                return mThreadPool.submit(localImage.requestImage(1), listener);
            }
        }

        @Override
        protected void recycleBitmap(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        protected synchronized void onLoadComplete(Bitmap bitmap) {
            // Drops the result when the bitmap or this loader was recycled in the meantime. A null
            // bitmap continues on to the fallback.
            if (bitmap != null && (bitmap.isRecycled() || isRecycled())) {
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bgBitmap = null;

            if (bitmap != null) {
                int originalHeight = bitmap.getHeight();
                int originalWidth = bitmap.getWidth();
                // Large enough in both dimensions, so an exact Spec-sized window is cut without
                // scaling. Example: 3600x2400 gives x (3600-1080)/2 = 1260 and y (2400-355)/2 -
                // 283 = 739, so the window is (1260, 739, 2340, 1094).
                if (originalHeight >= mSpec.mBgHeight
                        && originalWidth >= mSpec.mBgWidth) {
                    Rect rect = new Rect();
                    int offset_width = (originalWidth - mSpec.mBgWidth) / 2;

                    int offset_height =
                            (originalHeight - mSpec.mBgHeight) / 2
                                    - (int) (0.118f * originalHeight);
                    // The upward shift can make the top negative on a short image, so it is
                    // clamped to zero.
                    if (offset_height < 0) {
                        offset_height = 0;
                    }
                    rect.set(offset_width, offset_height, offset_width
                            + mSpec.mBgWidth, offset_height
                            + mSpec.mBgHeight);

                    try {
                        bgBitmap = Bitmap
                                .createBitmap(bitmap, rect.left, rect.top,
                                        rect.width(), rect.height(), null, false);
                    } catch (Throwable ex) {
                        bgBitmap = null;
                        Log.e(TAG, "onLoadComplete Bitmap.createBitmap catch throwable");
                    }
                } else {
                    // Too small in at least one dimension, so the aspect-matched region is taken
                    // and scaled with a filtered matrix to exactly mBgWidth by mBgHeight.
                    Rect rect = getNeedRegionDecodeRect(mSpec.mBgWidth, mSpec.mBgHeight, originalWidth, originalHeight);

                    float scale_x = 1.0f * mSpec.mBgWidth
                            / rect.width();
                    float scale_y = 1.0f * mSpec.mBgHeight
                            / rect.height();

                    Matrix m = new Matrix();
                    m.postScale(scale_x, scale_y);

                    try {
                        bgBitmap = Bitmap.createBitmap(bitmap, rect.left,
                                rect.top, rect.width(), rect.height(), m, true);
                    } catch (Throwable ex) {
                        bgBitmap = null;
                        Log.e(TAG, "onLoadComplete Bitmap.createBitmap catch throwable");
                    }
                }
            }

            // A null load or a failed crop falls back to the bundled drawable. A successful crop
            // clears the default-picture flag.
            if (bgBitmap == null) {
                bgBitmap = createBgBitmap(R.drawable.tag_enter_point);
            } else {
                mDisplayDefaultPic = false;
            }

            if (bgBitmap != null) {
                Resources rs = mActivity.getResources();
                String text = rs.getString(R.string.good_life);
                Canvas canvas = new Canvas(bgBitmap);
                // Clips to the bottom band of mTextBarHeight inside the one-pixel border and tints
                // it. The origin then moves into the band, so the arrow and text below use
                // coordinates relative to the bar.
                canvas.clipRect(BORDER_SIZE, bgBitmap.getHeight() - BORDER_SIZE - mSpec.mTextBarHeight, bgBitmap.getWidth() 
                        - BORDER_SIZE, bgBitmap.getHeight() - BORDER_SIZE);
                canvas.drawColor(mSpec.mBgColor, PorterDuff.Mode.SRC_OVER);
                canvas.translate(BORDER_SIZE, bgBitmap.getHeight() + BORDER_SIZE - mSpec.mTextBarHeight);

                Bitmap arrowBitmap = BitmapFactory.decodeResource(rs, R.drawable.entry_point_arrow, options);
                // The arrow sits mRightPadding from the right edge of mWidth and is centred
                // vertically. The title ends another mRightPadding to the left of the arrow, so a
                // longer title extends leftward.
                int xPos = mWidth - arrowBitmap.getWidth() - mSpec.mRightPadding;
                canvas.drawBitmap(arrowBitmap, xPos, (mTextBarHeight - arrowBitmap.getHeight() + BORDER_SIZE) / 2, null);
                arrowBitmap.recycle();
                int textWidth = (int) mTitlePaint.measureText(text);
                AlbumLabelMaker.drawText(canvas, xPos - mSpec.mRightPadding - textWidth, (mTextBarHeight - mTextHeight + BORDER_SIZE) / 2, text, mWidth, mTitlePaint);

                Label label = null;
                if (isBlur) {
                    label = mBlurLabel;
                } else {
                    label = mOriginalLabel;
                }
                // The label is null when recycle ran during the load, and then the bitmap is freed
                // here instead of being wrapped in a texture.
                if (label != null) {
                    texture = new TrapeziformTexture(bgBitmap, isBlur);
                    label.texture = texture;
                    mTextureUploader.addFgTexture(texture);
                } else {
                    bgBitmap.recycle();
                }
            }
        }
    }

    /**
     * Pairs a loader with the texture it produced. recycle cancels the loader before it frees the
     * texture through the shared GL canvas.
     */
    private class Label {
        public LabelLoader labelLoader;
        public TrapeziformTexture texture;

        public void recycle() {
            if (labelLoader != null) {
                labelLoader.cancelLoad();
                labelLoader.recycle();
                labelLoader = null;
            }
            if (texture != null) {
                texture.recycle(mGLCanvas);
                texture = null;
            }
        }
    }

    // The picture tagged last, as TagDataManager records it; null when there is none or it is gone.
    private LocalImage getLocalImage() {
        Context context = mActivity.getAndroidContext();
        mCurId = TagDataManager.nearestTaggedPicExist(context)
                ? TagDataManager.getNearestPictureId(context) : 0;
        if (mCurId <= 0) {
            return null;
        }
        return (LocalImage) mActivity.getDataManager().getMediaObject(
                LocalImage.ITEM_PATH.getChild(mCurId));
    }

    /**
     * An id of 0 counts as valid, as does any id the GL instance still reports as a texture. With
     * no canvas set, nothing is valid.
     */
    private boolean isTextureValid(int texId) {
        return this.mGLCanvas != null
                && ((texId == 0) || this.mGLCanvas.getGLInstance().glIsTexture(
                        texId));
    }

    private class NullJob implements ThreadPool.Job<Bitmap> {
        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            return null;
        }
    }

    /**
     * Recycles both labels when the key_nearest_taged_pic_path preference changes, so the next
     * getTexture rebuilds the banner.
     */
    private class SharedPrefchangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
            if (key.equals("key_nearest_taged_pic_path")) {
                recycle();
            }
        }
    }

    private class EntryPointContentObserver extends ContentObserver {

        public EntryPointContentObserver(Handler handler) {
            super(handler);
        }

        // The banner's picture was deleted: rebuild it with the fallback.
        @Override
        public void onChange(boolean selfChange) {
            if (mCurId > 0 && !TagDataManager.nearestTaggedPicExist(mActivity.getAndroidContext())) {
                recycle();
            }
        }
    }
}
