/*
 * Decodes every image in a folder into a position-keyed bitmap cache on a background thread,
 * without binding any views; callers read the cache through getbmpMap. convertToBitmap does a
 * two-pass decode: it reads the bounds, picks an integer sample size, then scales the result to
 * exactly w×h. Files that fail to decode are skipped, so the keys can have gaps. recycle frees the
 * whole cache.
 */
package com.oppo.jigsaw.defAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.utils.BitmapUtil;

import java.io.File;
import java.util.HashMap;

public class GalleryAdapterBg{

    private Context context;
    private HashMap<Integer, Bitmap> bmpMap;
    private String folderPath;
    private File[] fileList;
    private int[] resId;
    private int picWidhtSize;
    private int picHeightSize;
    private int picWidht;
    private int picHeight;

    private boolean hasText = true;

    public GalleryAdapterBg(Context c) {
        context = c;
        picWidhtSize = (int) (c.getResources().getDimension(R.dimen.gallery_image_width));
        picHeightSize = (int) (c.getResources().getDimension(R.dimen.gallery_image_height));
        picWidht = (int) (c.getResources().getDimension(R.dimen.gallery_pic_width));
        picHeight = (int) (c.getResources().getDimension(R.dimen.gallery_pic_height));
        bmpMap = new HashMap<Integer, Bitmap>();
    }

    public GalleryAdapterBg(Context context, int[] resId) {
        this(context, resId, true);
    }

    /**
     * Starts ImageLoad too, but without a folder path the loop is skipped and the map stays empty.
     */
    public GalleryAdapterBg(Context context, int[] resId, boolean hasText) {
        this(context);
        this.resId = resId;
        this.hasText = hasText;
        new ImageLoad().execute();
    }

    public GalleryAdapterBg(Context context, String path) {
        this(context);
        folderPath = path;
        fileList = BitmapUtil.getImgPath(folderPath, false);
        new ImageLoad().execute();
    }

    private class ImageLoad extends AsyncTask<Void, Bitmap, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (folderPath != null && !folderPath.equals("") && fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    // Already cached positions are not decoded again.
                    if (bmpMap != null && !bmpMap.containsKey(i)) {
                        Bitmap bmp = convertToBitmap(fileList[i].getPath(), picWidht,
                                picHeight);
                        // Undecodable files leave their position missing from the map, not null.
                        if (bmp == null) {
                            continue;
                        }
                        bmpMap.put(i, bmp);
                        publishProgress(bmpMap.get(i));

                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
          
        }
    }

    /**
     * Returns the live map, which ImageLoad may still be filling.
     */
    public HashMap<Integer, Bitmap> getbmpMap(){
    	return bmpMap;  	
    }
    
    /**
     * Example: a 4000×3000 file with w=400 and h=300 gives scale factors of 10 and 10, so
     * inSampleSize is 10 and the small decode is then stretched to exactly 400×300; the aspect
     * ratio of the source is not kept.
     */
    public Bitmap convertToBitmap(String path,int w, int h) {	
    	BitmapFactory.Options opts = new BitmapFactory.Options();	
    	// 设置为true,不像素分配内存，
    	opts.inJustDecodeBounds = true;	
    	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;	
    	// none bitmap object can be returned,但是解析的结果在option里面
    	BitmapFactory.decodeFile(path, opts);
    	// 得到采样前的高宽
    	int width = opts.outWidth;
    	int height = opts.outHeight;
    	// 初始化高宽缩放倍数
    	float scaleWidth = 0.f, scaleHeight = 0.f;
    	// Images within the target on both axes keep both factors at 0, and BitmapFactory treats
    	// an inSampleSize below 1 as 1.
    	if (width > w || height > h) {
    		// 计算宽度缩放倍数
    		scaleWidth = ((float) width) / w;
    		// 计算高度缩放倍数
    		scaleHeight = ((float) height) / h;
    	}
    	/**
    	 * 初始化option的inSampleSize变量,该变量用于位图的宽高缩放， >1，返回图片按照该缩放比例进行缩放后分配内存 =1,原比例
    	 * <1，=1
    	 */
    	opts.inJustDecodeBounds = false;
    	float scale = Math.max(scaleWidth, scaleHeight);
    	// Truncation makes the sample size round down; 2.7 becomes 2, so the subsampled image is
    	// not smaller than the target on the larger-ratio axis.
    	opts.inSampleSize = (int) scale;
    	final Bitmap weak = BitmapFactory.decodeFile(path, opts);
    	// decodeFile returns null for a missing or unreadable file.
    	if (weak == null) {
    		return null;
    	}
    	return Bitmap.createScaledBitmap(weak, w, h, true);
    }  
    

    public void recycle() {
        BitmapUtil.recycleHashMap(bmpMap);
    }

}
