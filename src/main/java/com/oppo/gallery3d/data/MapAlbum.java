/*
 * Keeps a list of local images chosen by path and serves pages of them to the gallery, refreshing
 * each page's metadata from MediaStore first. setMediaItems fills mImages, and getMediaItem reads
 * from it. getMediaItem re-queries the requested range in batches of up to 32 ids, then returns
 * only entries whose file still exists. When files are missing, a DelLoader job on the thread pool
 * builds a pruned copy of the list. onFutureDone stores that copy and posts a content-change
 * notification on the main looper, so the next reload swaps it in and bumps the data version.
 */
package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;

public class MapAlbum extends MediaSet implements FutureListener<ArrayList<LocalImage>>  {
	private static final String TAG = "MapAlbum";
	
	private final GalleryApp mApplication;
    private final ContentResolver mResolver;

    private final Uri mBaseUri ;
    private final Handler mHandler;
    private final String mOrderClause ="datetaken DESC, _id DESC";
    /**
     * Only the future stored here is accepted by onFutureDone, so results from earlier superseded
     * jobs are ignored.
     */
    private Future<ArrayList<LocalImage>> mLoadTask;
    /**
     * Pruned list produced off-thread and waiting for reload; null means no swap is pending.
     */
    private ArrayList<LocalImage> mLoadBuffer;
    private final ChangeNotifier mNotifier;
    private ArrayList<LocalImage> mImages = new ArrayList<LocalImage>();
    private String mName;
    
    public MapAlbum(GalleryApp application, Path path) {
        super(path, nextVersionNumber());
        mApplication = application;
        mHandler = new Handler(application.getMainLooper());
        mResolver = mApplication.getContentResolver();
        mBaseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        mNotifier = new ChangeNotifier(this, mBaseUri, application);
        mName = application.getResources().getString(R.string.map_album_title);
    }
    
    /**
     * Replaces the whole list; paths that DataManager resolves to anything other than a
     * LocalImage, or to nothing, are silently dropped.
     */
    public void setMediaItems(ArrayList<Path> items) {
    	final DataManager dataManager = mApplication.getDataManager();
    	mImages.clear();
    	MediaObject object;
    	for (Path path : items) {
			object = dataManager.getMediaObject(path);
			if (object instanceof LocalImage) {
				mImages.add((LocalImage)object);	
			}
		}
    }
   
    @Override
    public String getName() {
        return mName;
    }
    
    @Override
    public int getSupportedOperations() {
        return 17413;
    }

    @Override
    public int getMediaItemCount() {
        return mImages.size();
    }

    @Override
    public long reload() {
    	// Adopts the list built by DelLoader and clears the buffer so the same swap cannot happen
    	// twice.
    	if (mLoadBuffer != null) {
    		mImages = mLoadBuffer;
    		mLoadBuffer = null;
    		mDataVersion = nextVersionNumber();
    	}
    	
        // A MediaStore change seen by the notifier forces a new version even if the list itself
        // did not change.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }
    
  
    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> results = new ArrayList<MediaItem>();
        
        int end = getMediaItemCount();
        // A start at or beyond the item count yields an empty list without touching MediaStore.
        if (start < end) {
        	refresh(start, count);
        	ArrayList<LocalImage> del = null;
            LocalImage item;
        
            int edge = 0;
            // Skipped missing entries do not count toward count, so the scan reads further. For
            // example, start 0 and count 10 with two missing files reads 12 entries if that many
            // exist.
            for (int i = start; i < end && edge < count; ++i) {
            	item = mImages.get(i);
            	if (isValid(item)) {
            		results.add(item);
            		++edge;
            	} else {
            		Debugger.d(TAG, "getMediaItem: del "+item);
            		if (del == null) del = new ArrayList<LocalImage>();
            		del.add(item);
            	}
            }
        
            if (del != null && del.size() > 0) {
            	// drop missing files off the UI thread; onFutureDone swaps the list in
            	mLoadTask = mApplication.getThreadPool().submit(new DelLoader(del), this);
            } 
        }
        
        return results;
    }
     
    private static boolean isValid(LocalImage item) {
  	    return new File(item.filePath).exists();
    }
    
    private void refresh(int start, int count) {
    	// For 100 items, start 10 and count 50, end is 60 and edge is 10 + min(32, 50) = 42, so
    	// this call queries 32 ids.
    	int end = Math.min(getMediaItemCount(), start + count);
    	final int window = 32;
    	int edge = start + Math.min(window, end-start);
    	StringBuffer sb = new StringBuffer();
    	sb.append("(");
    	for (int i=start; i<edge; ++i) {
    		sb.append(mImages.get(i).id);
    		sb.append(",");
    	}
    	// An empty range appends no comma, so no query is made.
    	if (sb.lastIndexOf(",")!=-1) {
    		sb.deleteCharAt(sb.lastIndexOf(","));
    		sb.append(")");
    		int c = refresh(sb);
    		// c is the number of rows returned. If c is neither 0 nor the whole range, querying
    		// continues from start + c for the rest. With 32 rows out of 50, the next call is
    		// refresh(42, 18).
    		if (c != end-start && c != 0) {
    			refresh(start+c,end-start-c);
    		}
    	}
    }
    
    /**
     * Queries MediaStore with "_id IN (...)" and pushes each row into the matching cached item.
     * Returns the row count, or 0 when the resolver returns no cursor.
     */
    private int refresh(StringBuffer ids) {
    	int n = 0;
    	String where;
        where = "_id IN "+ids;
        Cursor cursor = mResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, LocalImage.PROJECTION, where, null, mOrderClause);
        
        if (cursor == null) return n;
        
        int id; Path path;
        final DataManager dataManager = mApplication.getDataManager();
        try {
        	while (cursor.moveToNext()) {
        		id = cursor.getInt(0);
	            path = LocalImage.ITEM_PATH.getChild(id);
	            loadOrUpdateItem(path, cursor, dataManager, mApplication);
        	}
        	n = cursor.getCount();
        } finally {
            cursor.close();
        }
        
        return n;
    }
    
    /**
     * Reuses the object DataManager already holds so existing references see the updated fields; a
     * new LocalImage is built from the row only when none is cached.
     */
    private static MediaItem loadOrUpdateItem(Path path, Cursor cursor, DataManager dataManager, GalleryApp app) {
    	LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);
    	if (item == null) {
    		item = new LocalImage(path, app, cursor);
    	} else {
    		item.updateContent(cursor);
    	}
    	return item;
    }
    
    @Override
    public void onFutureDone(Future<ArrayList<LocalImage>> rst) {
        if (mLoadTask == rst) {
        	mLoadBuffer = rst.get();
        	// A null job result becomes an empty list so reload still performs the swap.
        	if (mLoadBuffer == null) mLoadBuffer = new ArrayList<LocalImage>();
        	// The notification goes through the main-looper handler because this callback runs on
        	// a pool thread.
        	mHandler.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			notifyContentChanged();
	    		}
    		});
        }
    }
    
    private class DelLoader implements ThreadPool.Job<ArrayList<LocalImage>> {
    	private final ArrayList<LocalImage> mDelete;
    	public DelLoader(ArrayList<LocalImage> delete) {
    		mDelete = delete;
    	}
    	
        @Override
        @SuppressWarnings("unchecked")
		public ArrayList<LocalImage> run(ThreadPool.JobContext jc) {
        	// Works on a copy of mImages taken when the job runs; entries are removed by equals,
        	// one occurrence per item in mDelete.
        	ArrayList<LocalImage> loadBuffer = (ArrayList<LocalImage>) mImages.clone();
        	for (LocalImage item : mDelete) {
        		loadBuffer.remove(item);
        	}
        	return loadBuffer;
        }
    }
    
    public void setName(String name) {
    	mName = name;
    }
}
