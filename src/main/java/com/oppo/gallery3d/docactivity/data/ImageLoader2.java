/*
 * Loads an image from a Uri for the document activity and keeps a working large bitmap, a backup
 * of it and a small scaled copy. loadBitmap reads the orientation, decodes the small copy, then
 * decodes a screen-bounded copy with a fallback to the scaled loader. It evens out odd sizes,
 * stores the result as both working and backup bitmap, derives a preview size from a 240/320 rule
 * and notifies the listener. setOriginalBitmap swaps or restores the working bitmap. The notify
 * methods post listener and progress-dialog work to the UI thread through the activity, so they
 * can be called from a worker thread.
 */
package com.oppo.gallery3d.docactivity.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import com.oppo.app.OppoNoTitleProgressDialog;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.Exif;
import com.oppo.gallery3d.docactivity.DocActivity;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader2 {

    private static final String TAG = "ImageLoader";

    /** The original bitmap orientaion from exif infomation. */
    public static final int ORI_NORMAL = 1;
    public static final int ORI_FLIP_HOR = 2;
    public static final int ORI_ROTATE_180 = 3;
    public static final int ORI_FLIP_VERT = 4;
    public static final int ORI_TRANSPOSE = 5;
    public static final int ORI_ROTATE_90 = 6;
    public static final int ORI_TRANSVERSE = 7;
    public static final int ORI_ROTATE_270 = 8;

    public interface Listener {
        void onImageChange();
    }

    private DocActivity mActivity = null;
    private Context mContext = null;

    private Uri mUri = null;
    /**
     * getSourceBitmap returns this working bitmap. mBackupBitmap holds the bitmap restored when
     * setOriginalBitmap receives null.
     */
    private Bitmap mOriginalBitmapLarge = null;
    private Bitmap mBackupBitmap = null;
    private Bitmap mOriginalBitmapSmall = null;
    private OppoNoTitleProgressDialog mDialog;
    private int mOrientation = 0;
    /**
     * These hold the preview size from the sizing rule in loadBitmap, not the dimensions of
     * mOriginalBitmapLarge.
     */
    private int mResizedWidth;
    private int mResizedHeight;
    private final Listener mListener;

    /**
     * Bounds requested from DocBitmapUtils in loadBitmap.
     */
    private static final int SCREENNAIL_WIDTH = 1280;
    private static final int SCREENNAIL_HEIGHT = 960;

    public ImageLoader2(DocActivity activity, Context context, Listener listener) {
        this.mActivity = activity;
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * The dialog is created on first use and reused afterwards. It has to be shown on the UI
     * thread, which is why callers go through notifyShowDialog.
     */
    private void showDialog() {
       if (mDialog == null) {
           mDialog = initDialog();
       }
       mDialog.show();
    }

    private void dismissDialog() {
       if (mDialog != null) {
           mDialog.dismiss();
       }
    }

    private OppoNoTitleProgressDialog initDialog() {
       // Back and outside touches cannot cancel it, so only dismissDialog closes it.
       OppoNoTitleProgressDialog dialog = new OppoNoTitleProgressDialog(mActivity);
       dialog.setMessage(mActivity.getString(R.string.doc_processing));
       dialog.setCancelable(false);
       dialog.setCanceledOnTouchOutside(false);
       dialog.show();
       return dialog;
    }

    /**
     * Decodes the full image and scales it so its shorter side becomes 720, scaling up small
     * images too. For example, 1440x2880 gets scale max(0.5, 0.25) = 0.5 and becomes 720x1440. Any
     * failure, including running out of memory, yields null.
     */
    private Bitmap loadScaledBitmap(Uri uri, int size) {
        InputStream is = null;
        try {
             is = mContext.getContentResolver().openInputStream(uri);
             Log.v(TAG, "loading uri " + uri.getPath() + " input stream: " + is);

            BitmapFactory.Options o = new BitmapFactory.Options();
            // The bounds-only pass consumes the stream, so it is closed and reopened before the
            // real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o);
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            Log.i(TAG, String.format("loadScaledBitmap:width:%s,height:%s", width_tmp, height_tmp));
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = 1;
            closeStream(is);
            is = mContext.getContentResolver().openInputStream(uri);
            Bitmap mbitmap = BitmapFactory.decodeStream(is, null, o2);
            int targetSize = 720;
            float scale = Math.max((float) targetSize / width_tmp, (float) targetSize / height_tmp);
            Bitmap bitmap = BitmapUtils.resizeBitmapByScale(mbitmap, scale, true);
            Log.i(TAG, String.format("loadScaledBitmap:mbitmap.width:%s,mbitmap.height:%s,scale:%s", bitmap.getWidth(),bitmap.getHeight(),scale));

            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "[loadScaledBitmap] out of memory: " + uri);
            return null;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + uri);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on every path, including the early returns in the catch blocks.
            closeStream(is);
        }
    }

    /**
     * A close error is only printed, so it never replaces the decode result.
     */
    private void closeStream(Closeable stream) {
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects mOriginalBitmapLarge to be set beforehand, for example by setBundleBitmap, because
     * it reads that bitmap's size and decodes nothing itself.
     */
    public boolean loadBitmap_back(Uri uri, int size) {
        mUri = uri;

        mOrientation = getOrientation(mContext, mUri);
        Log.i(TAG, String.format("loadBitmap: width:%s,height:%s",mOriginalBitmapLarge.getWidth(),mOriginalBitmapLarge.getHeight()));
        mBackupBitmap = mOriginalBitmapLarge;
        mResizedWidth = 240;
        // Uses the same preview sizing as loadBitmap.
        mResizedHeight = (int) ((float) mResizedWidth * mOriginalBitmapLarge.getHeight() / mOriginalBitmapLarge.getWidth());
        if (mResizedHeight < 320) {
            mResizedWidth = (int) (76800 / (float) mResizedHeight);
            mResizedHeight = 320;
        }
        Log.i(TAG, String.format("loadBitmap: mResizedWidth:%s,mResizedHeight:%s",mResizedWidth,mResizedHeight));
        return true;
    }

    /**
     * Returns false if the small copy fails or if both large decodes fail. On success, the large
     * bitmap also becomes the backup and the listener is notified on the UI thread.
     */
    public boolean loadBitmap(Uri uri, int size) {
        mUri = uri;
        mOrientation = getOrientation(mContext, mUri);
        Log.i(TAG, "loadBitmap mOrientation:"+mOrientation);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // If the small copy fails, loading stops before the larger decode is attempted.
        mOriginalBitmapSmall = loadScaledBitmap(uri, 160);
        if (mOriginalBitmapSmall == null) {
            return false;
        }

        Point targetSize = mActivity.getScreenImageSize();
        int targetMinsize = Math.min(targetSize.x, targetSize.y);
        long startTimee = SystemClock.currentThreadTimeMillis();
        DocBitmapUtils mDocBitmapUtils = new DocBitmapUtils(mContext);
        // Asks for a copy bounded by 1280x960. If that fails, the full image is decoded and scaled
        // by loadScaledBitmap instead.
        Bitmap bitmap = mDocBitmapUtils.getBitmap(uri, SCREENNAIL_WIDTH, SCREENNAIL_HEIGHT);
        if(bitmap == null){
        	bitmap = loadScaledBitmap(uri, size);
        	Log.i(TAG, "LoadBitmap requestDecodeEx failed and used the ScaledBitmap");
        }
        if(bitmap != null){
        	// Odd dimensions are scaled up to the next even size
        	if(bitmap.getWidth()%2 != 0 || bitmap.getHeight()%2 != 0){
        		// For example, 1279x961 becomes 1280x962, stretching each odd side by one pixel.
        		int offsetx = bitmap.getWidth();
        		int offsety = bitmap.getHeight();
        		if(offsetx%2 != 0){
        			offsetx += 1;
        		}
        		if(offsety%2 != 0){
        			offsety += 1;
        		}
        		bitmap = Bitmap.createScaledBitmap(bitmap, offsetx, offsety, true);
        		Log.e(TAG, String.format("docBitmapToBytes decoded success :mbitmap.width:%s,mbitmap.height:%s",bitmap.getWidth(),bitmap.getHeight()));
        	}else{
        		Log.e(TAG, String.format("docBitmapToBytes decoded width is odd"));
        	}
        }else{
        	Log.e(TAG, String.format("docBitmapToBytes decoded width is odd"));
        	Log.e(TAG, String.format("docBitmapToBytes decoded file failed"));
        	return false;
        }
        if (bitmap != null) {
            Log.i(TAG, String.format("loadBitmap: width:%s,height:%s,targetSize:%s",
                    bitmap.getWidth(), bitmap.getHeight(), targetMinsize));

            mOriginalBitmapLarge = bitmap;

            Log.i(TAG, String.format("loadBitmap: width:%s,height:%s",mOriginalBitmapLarge.getWidth(),mOriginalBitmapLarge.getHeight()));
            // The backup is the same object, so a later setOriginalBitmap(null) restores this
            // decode.
            mBackupBitmap = mOriginalBitmapLarge;
            mResizedWidth = 240;
            // Width is fixed at 240 and height follows the aspect ratio. If that height is under
            // 320, the height becomes 320 and the width becomes 76800/height, which keeps the
            // ratio. For example, a 4000x3000 image gives height 180, so the result is width 426
            // and height 320.
            mResizedHeight = (int) ((float) mResizedWidth * bitmap.getHeight() / bitmap.getWidth());
            if (mResizedHeight < 320) {
                mResizedWidth = (int) (76800 / (float) mResizedHeight);
                mResizedHeight = 320;
            }
            Log.i(TAG, String.format("loadBitmap: mResizedWidth:%s,mResizedHeight:%s",mResizedWidth,mResizedHeight));
            notifyObservers();
            return true;
        }
        return false;
    }

    public Bitmap getSourceBitmap() {
        return mOriginalBitmapLarge;
    }

    public int getSourceBitmapWidth() {
        return mResizedWidth;
    }

    public int getSourceBitmapHeight() {
        return mResizedHeight;
    }

    public int getSourceBitmapOrienation() {
        return mOrientation;
    }

    /**
     * Replaces both the working and the backup bitmap. Unlike setOriginalBitmap, it does not
     * notify the listener. The bitmap must be non-null because its size is logged.
     */
    public void setBundleBitmap(Bitmap bitmap) {
        Log.i(TAG, String.format("setBundleBitmap: width:%s,height:%s",bitmap.getWidth(),bitmap.getHeight()));
        mOriginalBitmapLarge = bitmap;
        mBackupBitmap = mOriginalBitmapLarge;
    }

    /**
     * A null argument restores the backup from the last load or setBundleBitmap. The listener is
     * notified in both cases.
     */
    public void setOriginalBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mOriginalBitmapLarge = bitmap;
        } else {
            mOriginalBitmapLarge = mBackupBitmap;
        }
        notifyObservers();
    }

    public Bitmap getBackupBitmap() {
        return mBackupBitmap;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * File Uris read EXIF from the path. Other Uris query the media store orientation column,
     * mapping 0, 90, 180 and 270 to themselves and any other value to -1. An SQLite error gives 0.
     * Any other failure falls back to reading EXIF from a content stream, and otherwise gives 0.
     */
    public static int getOrientation(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return getOrientationFromPath(path);
        } else {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        uri, new String[] {
                                ImageColumns.ORIENTATION
                        }, null, null, null);
                // A null cursor throws here and is handled by the generic catch below, which tries
                // EXIF.
                if (cursor.moveToNext()) {
                    int ori = cursor.getInt(0);
                    switch (ori) {
                        case 0:
                            return 0;
                        case 90:
                            return 90;
                        case 180:
                            return 180;
                        case 270:
                            return 270;
                        default:
                            return -1;
                    }
                }
            } catch (SQLiteException ex) {
                return 0;
            } catch (Exception ex) {
                // Fall back to reading the orientation from the EXIF data of the stream
                if (uri != null && "content".equals(uri.getScheme())) {
                    InputStream is = null;
                    try {
                        is = context.getContentResolver().openInputStream(uri);
                        int oritation = Exif.getOrientation(is);
                        Log.d(TAG,"come here,oritation:"+oritation);
                        return oritation;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return 0;
                    } finally {
                        Utils.closeSilently(is);
                    }
                }
                Log.e(TAG, "getOrientation: uri=" + uri + ", cannot fetch orientation!");
                return 0;
            } finally {
                // The cursor is closed after every path, including the returns inside the try.
                Utils.closeSilently(cursor);
            }
            // Reached only when the query returns no rows.
            return -1;
        }
    }

    /**
     * Returns -1 if the file's EXIF cannot be read. Flip and transpose orientations count as 0.
     */
    static int getOrientationFromPath(String path) {
        int ori = -1;
        try {
            ExifInterface exif = new ExifInterface(path);
            ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // In degrees, as the content branch of getOrientation gives it
            ori = ori == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : ori == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : ori == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ori;
    }

    /**
     * Created once and reused, so every notifyObservers call posts the same runnable.
     */
    private final Runnable mNotifyObserversRunnable = new Runnable() {
        public void run() {
            mListener.onImageChange();
        }
    };

    public void notifyObservers() {
        // runOnUiThread runs the callback at once when already on the UI thread and queues it
        // otherwise.
        this.mActivity.runOnUiThread(mNotifyObserversRunnable);
    }

    private final Runnable mNotifyShowDialogRunnable = new Runnable() {
        public void run() {
            showDialog();
        }
    };

    /**
     * Pairs with notifyDismissDialog. Both route through the UI thread, so the dialog is only
     * touched there.
     */
    public void notifyShowDialog() {
        this.mActivity.runOnUiThread(mNotifyShowDialogRunnable);
    }

    private final Runnable mNotifyDismissDialogRunnable = new Runnable() {
        public void run() {
            dismissDialog();
        }
    };

    public void notifyDismissDialog() {
        this.mActivity.runOnUiThread(mNotifyDismissDialogRunnable);
    }
}
