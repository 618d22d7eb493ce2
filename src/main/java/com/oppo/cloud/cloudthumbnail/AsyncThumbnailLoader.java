/*
 * Loads thumbnails for ImageViews off the main thread through one shared instance. load serves a
 * hit from a size-bounded LRU cache at once and otherwise queues a request. A single worker
 * thread, started in the constructor, takes requests in order and asks each request's listener to
 * fetch the bitmap. It then caches the result and posts the listener's onload to the main looper.
 * The view's tag must hold the requested name, because the tag is checked before and after
 * fetching so that results for rebound views are dropped. start and stop pause and resume the
 * worker, and destroy ends it.
 */
package com.oppo.cloud.cloudthumbnail;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.oppo.gallery3d.util.Debugger;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AsyncThumbnailLoader {
	private static final boolean DEBUG = true;
	protected static final String TAG = "AsyncThumbnailLoader";
	private Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();// 创建缓冲区域为图片
	private LruCache<String, Bitmap> mLruCache;
	/**
	 * The queue has no practical capacity limit, so put does not wait for space. Requests for
	 * views that are later rebound stay queued until the worker skips them by the tag check.
	 */
	private BlockingQueue<ImageViewName> imageQueue = new LinkedBlockingQueue<ImageViewName>();// 实现数据在线程是现异步化

	/**
	 * The worker resets this to null when it exits, and destroy does too, so the next getInstance
	 * builds a new loader with a new thread.
	 */
	private static AsyncThumbnailLoader instance;
	protected Object lock = new Object();
	/**
	 * Starts false, so the worker handles its first request and then waits until start is called.
	 */
	private volatile boolean started;
	private static int DEFAULT_CHCHE_SIZE = 1024 * 2;

	public static synchronized AsyncThumbnailLoader getInstance() {
		if (instance == null) {
			instance = new AsyncThumbnailLoader();
		}
		return instance;
	}

	private AsyncThumbnailLoader() {
		// Entries are weighed in kilobytes, so the limit of 2048 is about 2 MB. A 96x96 ARGB_8888
		// thumbnail is 96*96*4 = 36864 bytes, which is 36 KB, so about 56 of them fit before the
		// least recently used one is evicted.
		mLruCache = new LruCache<String, Bitmap>(DEFAULT_CHCHE_SIZE) {
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		};

		loadThread();
	}

	// binder
	private class ImageViewName {
		String name;// file path
		ImageView view;
		/**
		 * The same listener both fetches the bitmap on the worker thread and displays it.
		 */
		IThumbLoaderListener loader;

		public ImageViewName(String name, ImageView view,
				IThumbLoaderListener loader) {
			super();
			this.name = name;
			this.view = view;
			this.loader = loader;
		}
	}

	/**
	 * Bound to the main looper, so onload for fetched results runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// true while the view is still tagged with this path
	private boolean checkPathIsChanged(String path, ImageView view) {
		return path.equals(view.getTag());
	}

	private Thread loadThread;

	/**
	 * The caller must tag the view with name first. On a cache hit, onload runs at once on the
	 * calling thread, and only while the tag still matches. Misses are queued without
	 * deduplication, and the worker does not consult the cache, so each queued copy of a name
	 * causes its own fetch.
	 */
	public void load(String name, String picPath, ImageView view,
			IThumbLoaderListener loader) {
		Bitmap imageRef = null;
		if (DEBUG) {
            Debugger.v(TAG, "load name = " + name);
        }
		SoftReference<Bitmap> softRef = imageCache.get(name);
		imageRef = mLruCache.get(name);
		if (imageRef == null) {
			if (DEBUG) {
                Debugger.v(TAG, "bitmap not exist name = " + name);
            }
			try {
				// If interrupted while putting, the request is dropped and only a warning is
				// logged.
				imageQueue.put(new ImageViewName(name, view, loader));
			} catch (InterruptedException e) {
				Debugger.w(TAG, "put image view be interrupted.");
			}
		} else {
			if (DEBUG) {
                Debugger.v(TAG, "bitmap exist name = " + name+ "bitmap.hashcode = "+imageRef.hashCode());
            }
			if (DEBUG) {
                Debugger.v(TAG, "bitmap.size = "+imageRef.getByteCount()/1024);
            }
				if(checkPathIsChanged(name, view)){
					if (DEBUG) {
                        Debugger.v(TAG,"set bitmap");
                    }
					loader.onload(view, imageRef, name);
				}
		}
	}

	private void loadThread() {
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					while (!Thread.interrupted()) {
						if (DEBUG) {
                            Debugger.v(TAG,"run");
                        }
						// Blocks while the queue is empty; an interrupt from destroy ends the loop
						// here.
						final ImageViewName imageViewName = imageQueue.take();
						if (imageViewName != null) {

							final String name = imageViewName.name;
							final ImageView view = imageViewName.view;
							if (name != null) {
								// Skips the fetch entirely when the view has already been rebound
								// to another name.
								if (checkPathIsChanged(name, view)) {
									final IThumbLoaderListener loader = imageViewName.loader;
									bitmap = loader.fetchImage(name);
									if (DEBUG && bitmap != null) {
                                        Debugger.v(TAG,"run bitmap.hashcode = "+bitmap.hashCode());
                                    }
									// Rechecks the tag because the fetch can be slow and the view
									// may have been rebound in the meantime.
									if ((checkPathIsChanged(name, view))
											&& (bitmap != null)) {
										if (DEBUG) {
                                            Debugger.e(TAG,"checkPathIsChanged(name, view) == true and fetchImage != null");
                                        }
										mLruCache.put(name, bitmap);
										final Bitmap fetchImage = bitmap;
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												loader.onload(view, fetchImage,
														name);
											}
										});
									} else if (bitmap == null) {
										if (DEBUG) {
                                            Debugger.e(TAG,"checkPathIsChanged(name, view) == false and fetchImage == null");
                                        }
										// A null result is posted whether or not the tag still
										// matches, and the listener decides whether to show a
										// fallback.
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												loader.onload(view, null, name);
											}
										});
									} else {
										if (DEBUG) {
                                            Debugger.e(TAG,"checkPathIsChanged(name, view) == false and fetchImage != null");
                                        }
										// The view has moved on, so the fetched bitmap is recycled
										// instead of being cached or shown.
										imageCache.remove(name);
										bitmap.recycle();
									}
								}
							}
						}
						// The pause check comes after each request, so stop takes effect only
						// after the current item finishes.
						if (!started) {
							synchronized (lock) {
								while (!started) {
									lock.wait();
								}
							}
						}
					}
				} catch (RuntimeException e) {
					Debugger.w(TAG, "load thumb image failed");
					e.printStackTrace();
					// A RuntimeException, for example from fetchImage, ends the worker. Requests
					// still queued are abandoned along with this instance.
					instance = null;
					clearAllCache();
				} catch (InterruptedException e) {
					clearAllCache();
					instance = null;
					Debugger.w(TAG,"asynchronous thumbnail loader thread interrupted");
				}
				// Also runs after either catch, and when the loop sees the interrupted flag at its
				// head.
				instance = null;
				clearAllCache();
			}
		});
		loadThread.start();
	}

	public void clearAllCache() {
		if (mLruCache != null) {
			mLruCache.evictAll();
		}
	}

	public void start() {
		started = true;
		synchronized (lock) {
			// started is written before notifying, and the worker rereads it in a loop under the
			// same lock, so the wake-up is not lost.
			lock.notifyAll();
		}
	}

	public void stop() {
		started = false;
	}

	public void destroy() {
		// The interrupt makes take or wait throw, and the worker then also clears the cache and
		// nulls the instance itself.
		loadThread.interrupt();
		clearAllCache();
		instance = null;
	}
}
