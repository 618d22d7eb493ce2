/*
 * Loads the bitmaps for a set of image ids in the constructor and serves them by id for the free
 * collage. The constructor drops duplicate ids, then load() runs the loading on a worker thread
 * but waits for it, so loading is finished when construction returns. The map of bitmaps is the
 * shared state: getBitmap reads it, and recycle frees it and clears it, after which every lookup
 * returns null. The nine-patch shadow frame, its padding and the screen density are read once and
 * exposed for layout.
 */
package com.oppo.jigsaw.togetherfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.oppo.cloud.cloudthumbnail.ThumbnailHelper;
import com.oppo.gallery3d.R;
import com.oppo.jigsaw.loadImage.ImageLoader;
import com.oppo.jigsaw.util.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BitmapProvider
{
    private final static String TAG = "BitmapProvider";
    private final ImageLoader mImageLoader;
    private String [] mPathList;
    private final float mDensity;
    private final NinePatchDrawable mBg;
    private final Rect mBgPaddingRect;
    private HashMap<Integer,Bitmap> mBitmapMap;
    private ArrayList<Integer> mImageIds;

    /**
     * pathList must be at least as long as imageIds, because each kept id takes the path at the
     * same index.
     */
    public BitmapProvider(final Context context,int[] imageIds, String[] pathList)
    {
        mImageLoader = new ImageLoader(context);
        mPathList = pathList;

        final DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;

        mBg = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.together_free_rahmen_shadow);
        mBgPaddingRect = new Rect();
        mBg.getPadding(mBgPaddingRect);
        
        mImageIds = new ArrayList<Integer>();
        ArrayList<String> paths = new ArrayList<String>();
        // Keeps the first occurrence of each id together with its path, so the two lists stay
        // index-aligned; for example, ids {5,7,5} with paths {a,b,c} become [5,7] and [a,b].
        for (int i = 0;i < imageIds.length;i++) {
            if (!mImageIds.contains(imageIds[i])) {
                mImageIds.add(imageIds[i]);
                paths.add(pathList[i]);
            }
        }
        mPathList = paths.toArray(new String[paths.size()]);

        load();
    }

    private void load() {
        ExecutorService exec = Executors.newFixedThreadPool(1);
        Callable<HashMap<Integer, Bitmap>> call = new Callable<HashMap<Integer, Bitmap>>() {
            @Override
            public HashMap<Integer, Bitmap> call() throws Exception {
                HashMap<Integer, Bitmap> map = new HashMap<Integer, Bitmap>();
                for (int i = 0; i < mImageIds.size(); i++) {
                    final int imageId = mImageIds.get(i);
                    Bitmap bitmap = mImageLoader.getBitmapForJigsaw(imageId, 1);
                    // The rotation is read from the file at the matching path, which relies on
                    // mPathList staying aligned with mImageIds.
                    int degree = ThumbnailHelper.readPictureDegree(mPathList[i]);
                    if (degree != 0) {
                        bitmap = ThumbnailHelper.rotatePicture(bitmap, degree);
                    }
                    // Ids whose bitmap could not be produced are left out of the map.
                    if (bitmap != null) {
                        map.put(imageId, bitmap);
                        Debugger.d(TAG,"call: add "+String.format("imageId=%s,bitmap.w,h=%s,%s, %s",imageId,bitmap.getWidth(),bitmap.getHeight(),bitmap));
                    }
                }
                return map;
            }
        };
        try {
            // future.get() blocks the caller until every bitmap is loaded; if the task throws,
            // mBitmapMap stays null and getBitmap returns null for all ids.
            Future<HashMap<Integer, Bitmap>> future = exec.submit(call);
            mBitmapMap = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        exec.shutdown();
    }

    public Rect getBgPaddingRect()
    {
        return mBgPaddingRect;
    }

    public NinePatchDrawable getBgDrawable()
    {
        return mBg;
    }

    public Bitmap getBitmap(final int imageId)
    {
        if (mBitmapMap != null && mBitmapMap.containsKey(imageId)) {
            return mBitmapMap.get(imageId);
        }
        
        return null;
    }

    /**
     * Recycles every loaded bitmap and drops the map; after this, getBitmap returns null for every
     * id.
     */
    public void recycle() {
        if (mBitmapMap != null) {
            Iterator<Map.Entry<Integer, Bitmap>> iterator = mBitmapMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Bitmap> entry = iterator.next();
                Bitmap bmp = entry.getValue();
                Debugger.d(TAG,"recycle: "+bmp);
                bmp.recycle();
            }
            mBitmapMap.clear();
            mBitmapMap = null;
        }
    }
    
    /**
     * Copies the bitmap onto a transparent bitmap that is 1 pixel larger on each side, so 100x80
     * becomes 102x82 with the image at (1,1). A null or already recycled input is returned
     * unchanged, and the original is recycled only when asked.
     */
    public static Bitmap createBorderBitmap(Bitmap bmp ,boolean needRecycleOriBmp) {
        if (bmp != null && !bmp.isRecycled()) {
            final int bw = bmp.getWidth();
            final int bh = bmp.getHeight();
            Bitmap borderBmp = Bitmap.createBitmap(bw + 2, bh + 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(borderBmp);
            canvas.translate(1, 1);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            paint.setAntiAlias(true);
            canvas.drawBitmap(bmp, 0, 0, paint);
            if (needRecycleOriBmp) {
                bmp.recycle();
            }
            bmp = borderBmp;
        }
        return bmp;
    }
    
    /**
     * Rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 and returns 5.
     */
    public int dpToPixel(final int dp)
    {
        return Math.round(mDensity * dp);
    }
}
