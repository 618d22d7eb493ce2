/*
 * Loads thumbnails of MediaStore images by numeric id and caches them as soft-referenced drawables
 * keyed by that id. When the cache has no live entry, loadDrawable queues a job on the thread
 * pool. The job opens the image's content URI, decodes a microthumbnail through LocalImageRequest,
 * stores the result in the cache and posts it to the caller's callback through a Handler. The
 * cache map is shared by caller and worker threads, and those paths lock on the map itself. stop
 * drops pending jobs and shuts the pool down, and recycle frees cached bitmaps through BitmapUtil.
 */
package com.oppo.jigsaw.loadImage;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.DecodeUtils;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.util.ThreadPool;
import com.oppo.jigsaw.data.ImageCacheRequest;
import com.oppo.jigsaw.util.Debugger;
import com.oppo.jigsaw.utils.BitmapUtil;
import com.oppo.jigsaw.utils.LogUtility;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**  
 * 图片异步加载 
 */ 
public class ImageLoader {    
    /** 
     * The type of a large thumbnail. 
     */ 
    public static final int TYPE_LARGE_THUMBNAIL = 3; 
    /** 
     * The type of a small thumbnail. 
     */ 
    public static final int TYPE_MICROTHUMBNAIL = 2; 
    
    /** 
     * The type of a thumbnail. 
     */ 
    public static final int TYPE_THUMBNAIL = 1; 
    private FileDescriptor fileFd; 
    /**
     * Cache keyed by image id; a key can map to a reference holding null when decoding failed,
     * which loadDrawable treats as a miss.
     */
    private HashMap<Integer, SoftReference<BitmapDrawable>> imageCache;  
    private ThreadPoolExecutor executor;   
    private BlockingQueue<Runnable> queue;   
    private Context context; 
    private ContentResolver cr; 
    
	
    public ImageLoader(Context c) {    
         context = c; 
         cr = context.getContentResolver();
         imageCache = new HashMap<Integer, SoftReference<BitmapDrawable>>(); 
        
         queue = new LinkedBlockingQueue<Runnable>();   
         // 4 core threads, up to 28, with idle threads kept 2000 ms; because the
         // LinkedBlockingQueue is unbounded, extra jobs wait in the queue rather than growing the
         // pool past 4.
         executor= new ThreadPoolExecutor(4, 28, 2000,   
                 TimeUnit.MILLISECONDS, queue, new ThreadPoolExecutor.DiscardOldestPolicy());   
    }    
     
     
    /**
     * Returns the cached drawable at once when its soft reference is still live; otherwise returns
     * null and delivers the result later through imageCallback. For example, the first call for id
     * 7 returns null and the callback gets the drawable, and a second call returns it directly.
     */
    public Drawable loadDrawable(final int image_id, final ImageCallback imageCallback) {    
         
        boolean cached;
        SoftReference<BitmapDrawable> softReference;
        // Both reads happen under one lock so they see the same map state; containsKey separates
        // an absent key from a key mapped to null.
        synchronized (imageCache) {
            cached = imageCache.containsKey(image_id);
            softReference = imageCache.get(image_id);
        }
        if (cached) {   
            // A key explicitly mapped to null, for instance through setImageCache, returns null
            // and queues no load.
            if(softReference == null){ 
                return null; 
            } 
            // A cleared soft reference, or one stored for a failed decode, falls through and
            // triggers a fresh load.
            Drawable drawable = softReference.get();   
            if (drawable != null) {   
                return drawable;   
            } 
        }   
         
        // The Handler binds to the calling thread's Looper, so the callback runs on that thread;
        // the caller must therefore have a Looper.
        final Handler handler = new Handler() {
            @Override 
            public void handleMessage(Message message) { 
                imageCallback.imageLoaded((Drawable) message.obj);   
            } 
        };   
         
        executor.execute(new Runnable() {   
             @Override  
             public void run() {   
                 Bitmap bitmap = null;
				try {
					// If the file cannot be opened, bitmap stays null and the callback still fires
					// with a null drawable.
					bitmap = getBitmapForJigsaw(image_id, TYPE_MICROTHUMBNAIL);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
                BitmapDrawable drawable = null; 
                if(bitmap != null){ 
                    drawable = new BitmapDrawable(bitmap); 
                } 
                // Even a null drawable is stored, so the id is reloaded on its next request
                // because get() returns null.
                synchronized (imageCache) {
                    imageCache.put(image_id, new SoftReference<BitmapDrawable>(drawable));   
                }
                Message message = handler.obtainMessage(0, drawable);   
                handler.sendMessage(message);   
             }   
        });   
        
        return null 
                 ;    
    }   
    
 	/**
 	 * Decodes synchronously on the current thread. It opens a read-only descriptor for the image's
 	 * content URI, runs a LocalImageRequest with a stub job context, and closes the descriptor in
 	 * finally, even when decoding throws. FileNotFoundException propagates when the URI cannot be
 	 * opened.
 	 */
 	public Bitmap getBitmapForJigsaw(final int image_id,final int input_type) throws FileNotFoundException { 
         
 		int type = input_type;
		ThreadPool.Job<Bitmap> request; 
        ParcelFileDescriptor pfd = null; 
        try { 
                pfd = context.getContentResolver().openFileDescriptor( 
                        getContentUri(image_id), "r"); 
                FileDescriptor localFd = pfd.getFileDescriptor(); 
                request = new LocalImageRequest(context, image_id, localFd, type, MediaItem.getTargetSize(type)); 
           return  request.run(ThreadPool.JOB_CONTEXT_STUB); 
        } finally { 
            Utils.closeSilently(pfd); 
        } 
    } 
    
 	/**
 	 * Appends the id to the external images URI; id 42 gives EXTERNAL_CONTENT_URI followed by
 	 * "/42".
 	 */
 	public Uri getContentUri(int imageid) { 
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;  
        return baseUri.buildUpon().appendPath(String.valueOf(imageid)).build(); 
    } 
 	public ThreadPool.Job<Bitmap> requestImage(int type, int id) { 
         
        int targetSize = MediaItem.getTargetSize(type); 
        return new LocalImageRequest(context, id, fileFd, type, targetSize); 
    } 
    
    /**
     * Cache request that decodes straight from an already open file descriptor at the given target
     * size; the descriptor must stay open until decoding finishes.
     */
    public class LocalImageRequest extends ImageCacheRequest { 
        private FileDescriptor mLocalFileFd; 
        private int mTargetSize; 
         
        LocalImageRequest(Context application, int path, 
                FileDescriptor localFileFd, int type, 
                int targetSize, long dateModifiedInSec) throws FileNotFoundException { 
            super(application, path, type, targetSize, dateModifiedInSec); 
            mLocalFileFd = localFileFd; 
            mTargetSize = targetSize; 
        } 
 
         
        LocalImageRequest(Context application, int path, 
                FileDescriptor localFileFd, int type, int targetSize) { 
            super(application, path, type, targetSize); 
            mLocalFileFd = localFileFd; 
            mTargetSize = targetSize; 
        } 
 
         
        @Override 
        public Bitmap onDecodeOriginal(final ThreadPool.JobContext jc, final int type) { 
            // Decodes into ARGB_8888 and lets DecodeUtils scale the thumbnail toward mTargetSize
            // for the given type.
            BitmapFactory.Options options = new BitmapFactory.Options(); 
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
 
                int targetSize = mTargetSize; 
                return DecodeUtils.decodeThumbnail(jc, mLocalFileFd, options, targetSize, type); 
        } 
	}
 	
 	
        
    /**
     * Runs getBitmapForJigsaw on a fresh two-thread pool and waits at most 3000 ms. On a timeout
     * or any other exception it logs, cancels the MediaStore thumbnail request for the id, and
     * returns null; the pool is shut down either way.
     */
    private Bitmap getBitmap(final int image_id) {
    	Bitmap bitmap = null; 
		ExecutorService exec = Executors.newFixedThreadPool(2); 
		Callable<Bitmap> call = new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception { 
				return getBitmapForJigsaw(image_id, TYPE_MICROTHUMBNAIL);
			}
		};

		try {
			Future<Bitmap> future = exec.submit(call);
			bitmap = future.get(3000, TimeUnit.MILLISECONDS);
			Debugger.d("bitmap.size","bitmap.size = "+bitmap.getWidth()+"*"+bitmap.getHeight()+" image_id = "+image_id);
		} catch (Exception e) {
			LogUtility.e(LogUtility.Tag, e.getMessage());
			MediaStore.Images.Thumbnails.cancelThumbnailRequest(cr,
					image_id);
		}
		exec.shutdown();
		return bitmap;
	}    
 
    /**
     * 获取图像缓存
     * @return
     */
    public HashMap<Integer, SoftReference<BitmapDrawable>> getImageCache(){
    	return imageCache;
    }
    
    public void setImageCache(HashMap<Integer, SoftReference<BitmapDrawable>> hashMap){
    	// Merges the given entries into the existing map instead of replacing it; a null argument
    	// is ignored.
    	if(imageCache!=null && hashMap!=null){
    		imageCache.putAll(hashMap);
    	}
    }
    
    /**
     * 停止到后台刷新线程 
     * @param 无
     * @return 无
     */
    public void stop(){
    	// Queued jobs that have not started are dropped first; jobs already running still finish
    	// and post their callback.
    	clearQueue();
    	executor.shutdown();
    }
    
    /**
     * 清除线程队列的所有未开始做工作
     * @param 无
     * @return 无
     */
    public void clearQueue(){
    	queue.clear();
    }
    
     
    /** 
     * 回收Hash数据，释放内存
     * @param 无
     * @return 无 
     */
    public void recycle(){
    	// Frees every cached drawable through BitmapUtil.
    	BitmapUtil.recycleSRDrawableHashMap(imageCache); 
    }

    /** 
     * 回收Hash数据，释放内存
     * @param 无
     * @return 无 
     */
    public void recycle(int image_id){
    	// Frees only the cached entry for this image id.
    	BitmapUtil.recycleSRDrawableHashMap(imageCache,image_id); 
    }
    /**   
    * 描述 ：自定义接口类，可重写接口函数 
    */  
    public interface ImageCallback {   
        /**
         * Called on the Handler's thread; imageDrawable is null when decoding failed.
         */
        public void imageLoaded(Drawable imageDrawable);   
    }   
}
