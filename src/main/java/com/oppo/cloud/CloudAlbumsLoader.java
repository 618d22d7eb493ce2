/*
 * Builds a map of cloud albums on a dedicated handler thread and hands it to a Listener. The
 * constructor starts the thread and posts MSG_START_LOAD. Image listings are then requested in
 * pages of 1000, and each full page posts the next. Each file is filed under a key cut from its
 * path. After the last page, an empty page or a failure, a directory listing adds an empty list
 * for each directory not yet keyed. MSG_LOAD_COMPLETE then unregisters the network listener, quits
 * the looper and reports the map. cancel() sets a flag that the image and directory steps check,
 * ending the chain early with a false state. The looper quits after one run, so an instance loads
 * only once.
 */
package com.oppo.cloud;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.nearme.cs.Callback;
import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.CloudServiceResponse;
import com.nearme.cs.CloudServiceResponse.CSFileInfo;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.NetHelper;
import com.oppo.gallery3d.util.NetHelper.NetStateListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CloudAlbumsLoader {
    private static final String TAG = "CloudAlbumsLoader";

    private static final int MSG_START_LOAD = 0;
    private static final int MSG_LOAD_IMAGE = 1;
    private static final int MSG_LOAD_BUCKET = 2;
    private static final int MSG_LOAD_COMPLETE = 3;

    private final GalleryApp mApplication;
    private final Listener mListener;
    /**
     * Set by cancel(), possibly from the network-state callback; read by the loading steps to stop
     * early and by notifyComplete to compute mState.
     */
    private boolean mIsCancel;
    /**
     * Result flag given to loadComplete: true only when the run reached notifyComplete without
     * cancel() having been called.
     */
    private boolean mState;
    private Handler mHandler;
    /**
     * Priority 10 is the value of Process.THREAD_PRIORITY_BACKGROUND; every message below, and so
     * the final loadComplete call, runs on this thread.
     */
    private HandlerThread mHandlerThread = new HandlerThread("cloudServiceThread",
            10);

    /**
     * Album key to the files in that album, newest mTime first; filled by ImageCallback, extended
     * by BucketCallback, then passed to the listener as this same instance.
     */
    private final HashMap<String, LinkedList<CSFileInfo>> mHashMap;
    private NetHelper mNetHelper;
    /**
     * Cancels loading when the connection switches to mobile data (state 2) and
     * isSupportedLoadBitmapFromMobileNet() returns false.
     */
    private NetStateListener mNetStateListener = new NetStateListener() {
        @Override
        public void onStateChange(int state) {
            // 2: connected through mobile network
            if (state == 2
                    && !isSupportedLoadBitmapFromMobileNet()) {
                Debugger.d(TAG, "onStateChange isSupportedLoadBitmapFromMobileNet");
                cancel();
            }
        }
    };

    /**
     * Receives the success flag and the album map on the loader thread, after the network listener
     * is removed and the looper has been told to quit.
     */
    public interface Listener {
        void loadComplete(CloudAlbumsLoader loader, boolean state,HashMap<String, LinkedList<CSFileInfo>> hashMap);
    }

    /**
     * Order matters: the map exists before any message can arrive, and the thread must be started
     * before getLooper(), which blocks until the started thread has prepared its looper. The
     * network listener registered here is removed in notifyComplete.
     */
    public CloudAlbumsLoader(GalleryApp application, Listener listener) {
        mApplication = Utils.checkNotNull(application);
        mListener = Utils.checkNotNull(listener);
        mNetHelper = mApplication.getNetHelper();
        mNetHelper.addNetStateListener(mNetStateListener);
        mNetHelper.resume();

        mHashMap = new HashMap<String, LinkedList<CSFileInfo>>();
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START_LOAD:
                        startLoad();
                        break;
                    case MSG_LOAD_IMAGE: {
                        dealLoadImageMag(msg);
                        break;
                    }
                    case MSG_LOAD_BUCKET: {
                        dealLoadBucketMag(msg);
                        break;
                    }
                    case MSG_LOAD_COMPLETE: {
                        notifyComplete();
                        break;
                    }
                    default:
                        // Only the four MSG_ codes are posted by this class; any other value is a
                        // programming error.
                        throw new UnsupportedOperationException("Unsupported MSG = "
                                + msg.what);
                }
            }
        };
        mHandler.sendEmptyMessage(MSG_START_LOAD);
    }

    /**
     * Only sets the flag; loading stops at the next check, and the listener still gets
     * loadComplete, with state false, once the chain reaches notifyComplete.
     */
    public void cancel() {
        Debugger.d(TAG, "cancel: ");
        mIsCancel = true;
    }

    /**
     * Lists the fixed folder named by the string literal; BucketCallback posts MSG_LOAD_COMPLETE
     * whether the listing succeeds or fails.
     */
    protected void dealLoadBucketMag(Message msg) {
        Debugger.v(TAG, "jdoe test dealLoadBucketMag");
        CloudServiceHelper.list("\u6211\u7684\u76f8\u518c", new BucketCallback());
    }

    /**
     * msg.arg1 is the zero-based page number, and the same ImageCallback travels in msg.obj for
     * every page, so page 2 asks for 1000 items starting at 2000. A cancel seen here skips the
     * directory step and finishes at once.
     */
    protected void dealLoadImageMag(Message msg) {
        Debugger.v(TAG, "jdoe test dealLoadImageMag");
        if(mIsCancel){
            notifyComplete();
            return;
        }
        ImageCallback imageCallback = (ImageCallback) msg.obj;
        int mRequestTime = msg.arg1;
        CloudServiceHelper.imageList(mRequestTime*imageCallback.LOAD_COUNT, imageCallback.LOAD_COUNT, imageCallback);
    }

    /**
     * Requests page 0 with a fresh callback whose counter is also 0; later pages are posted by
     * that callback.
     */
    private void startLoad() {
        Debugger.d(TAG, "jdoe test startLoad: ");
        Message msg = mHandler.obtainMessage(MSG_LOAD_IMAGE, new ImageCallback());
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
    }

    /**
     * Looper.quit() discards messages still queued, so this must be the last step; loadComplete is
     * called after the cleanup.
     */
    private void notifyComplete() {
        Debugger.d(TAG, "notifyComplete: ");
        mState = !mIsCancel;
        mNetHelper.removeNetStateListener(mNetStateListener);
        mHandlerThread.getLooper().quit();
        mListener.loadComplete(this, mState,mHashMap);
    }

    /**
     * After the image pages, a cancel skips the directory listing and goes straight to completion.
     */
    private void notifyLoadImageComplete() {
        Debugger.d(TAG, "notifyLoadImageComplete: ");
        mHandler.sendEmptyMessage(mIsCancel ? MSG_LOAD_COMPLETE : MSG_LOAD_BUCKET);
    }

    private void notifyLoadBucketComplete() {
        mHandler.sendEmptyMessage(MSG_LOAD_COMPLETE);
    }

    private boolean isSupportedLoadBitmapFromMobileNet() {
        return true;
    }

    /**
     * One instance serves all pages; mRequestTime counts the pages already requested and is copied
     * into arg1 for the next one.
     */
    private class ImageCallback extends Callback<CloudServiceResponse> {
        private int mRequestTime;
        public static final int LOAD_COUNT = 1000;
        public ImageCallback() {
            this.mRequestTime = 0;
        }

        /**
         * Returns the index of the first entry with a smaller mTime, or the list size, keeping the
         * list in descending mTime with ties placed after existing equal entries. Example: times
         * [9, 5, 3] and a new 6 give index 1, so the list becomes [9, 6, 5, 3]; a new 5 gives
         * index 2.
         */
        private int getInsertPosition(long mTime,LinkedList<CSFileInfo> list){
            int newIndex = list.size();
            for(int i=0; i<list.size(); i++){
                CSFileInfo tempFile = list.get(i);
                if(mTime > tempFile.mTime){
                    newIndex = i;
                    break;
                }
            }
            return newIndex;
        }

        /**
         * Returns true only when the response holds at least one file and all were filed without a
         * cancel; a cancel mid-loop returns false, leaving the files already filed in the map.
         */
        private boolean prepareMap(CloudServiceResponse response) {
            boolean sign = false;
            if (response != null && response.list != null && response.list.size() != 0) {
                for (CSFileInfo picInfo : response.list) {
                    if (!mIsCancel) {
                        String tempPath = picInfo.path;
                        // The key is the path up to the first '/' after CloudManager.CLOUD_HEADER:
                        // header + "A/b.jpg" gives header + "A". A path with no '/' after the
                        // header makes indexOf return -1 and substring throw.
                        int position = tempPath.indexOf('/',CloudManager.CLOUD_HEADER.length());
                        String tempS = tempPath.substring(0, position);
                        LinkedList<CSFileInfo> mvector = mHashMap.get(tempS);
                        if (mvector == null) {
                            mvector = new LinkedList();
                            mHashMap.put(tempS, mvector);
                        }
                        mvector.add(getInsertPosition(picInfo.mTime, mvector), picInfo);
                    } else {
                        sign = false;
                        break;
                    }
                    sign = true;
                }
            }
            return sign;
        }

        @Override
        protected void onSuccess(CloudServiceResponse response) {
            Debugger.d(TAG, "ImageCallback.onSuccess: ");
            boolean sign = prepareMap(response);
            if (!sign){
                Debugger.d(TAG, "no picture in cloud");
                notifyLoadImageComplete();
            }
            else{
                // A page of exactly LOAD_COUNT may have more behind it, so another page is
                // requested. With 2000 files, pages 0 and 1 are full and page 2 comes back empty,
                // which prepareMap reports as false, ending the image step.
                if(response.list.size() == LOAD_COUNT){
                    Message msg = mHandler.obtainMessage(MSG_LOAD_IMAGE, this);
                    this.mRequestTime++;
                    msg.arg1 = mRequestTime;
                    mHandler.sendMessage(msg);
                } else{
                    if(null != mListener){
                        notifyLoadImageComplete();
                    }
                }
            }
        }

        @Override
        protected void onFailure(String message) {
            Log.w(TAG, "ImageCallback.onFailure: ");
            notifyLoadImageComplete();
            super.onFailure(message);
        }
    }

    /**
     * Adds an empty list for each directory whose path is not yet a key, so folders without loaded
     * images still appear; existing image lists are left untouched. Success and failure both end
     * the chain.
     */
    private class BucketCallback extends Callback<CloudServiceResponse> {
        @Override
        protected void onSuccess(CloudServiceResponse response) {
            Debugger.d(TAG, "BucketCallback.onSuccess: ");
            List<CSFileInfo> temp = response.list;
            for (CSFileInfo picInfo : temp) {
                if (!mIsCancel) {
                    if (picInfo.isDir) {
                        String bucketPath = picInfo.path;
                        LinkedList<CSFileInfo> mvector = mHashMap.get(picInfo.path);
                        if (mvector == null)
                            mHashMap.put(bucketPath, new LinkedList<CSFileInfo>());
                    }
                }else
                    break;
            }
            notifyLoadBucketComplete();
        }

        @Override
        protected void onFailure(String message) {
            Log.w(TAG, "BucketCallback.onFailure: ");
            notifyLoadBucketComplete();
            super.onFailure(message);
        }
    }

}
