package com.oppo.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.nearme.cs.Callback;
import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.CloudServiceResponse;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.util.ThreadPool.JobContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The gallery's side of the cloud: where cloud albums live on the server and on the phone, and the
// blocking calls the media items make (thumbnail, delete). Remote paths are full,
// "/apps/NearMe网盘/<album>/<file name>"; the server is asked with "<album>/<file name>".
public class CloudManager {
    private static final String TAG = "CloudManager";

    // The root of the cloud albums on the server.
    public static final String CLOUD_HEADER = "/apps/NearMe\u7f51\u76d8/";
    // The album that camera pictures are uploaded to, relative to CLOUD_HEADER.
    public static final String UPLOAD_FOLDER = "Camera/";

    private static final long WAIT_SLICE_MS = 100;

    private final GalleryApp mApplication;

    public CloudManager(GalleryApp application) {
        mApplication = application;
    }

    // "/apps/NearMe网盘/Trip/a.jpg" gives "Trip/a.jpg"; a path outside the root is returned as is.
    public static String cutHeader(String path) {
        if (path.startsWith(CLOUD_HEADER)) {
            return path.substring(CLOUD_HEADER.length());
        }
        return path;
    }

    // The local folder that downloaded pictures go to, ending in "/".
    public static String getDownloadFolder(Context context) {
        return Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/"
                + context.getString(R.string.download_folder) + "/";
    }

    // The picture's thumbnail from the server, or null when there is none or the job is cancelled.
    public Bitmap loadThumbnail(JobContext jc, String remotePath, int quality, int width,
            int height) {
        final CountDownLatch done = new CountDownLatch(1);
        final Bitmap[] thumb = new Bitmap[1];
        CloudServiceHelper.getThumbnail(cutHeader(remotePath), quality, width, height,
                new Callback<CloudServiceResponse>() {
                    @Override
                    protected void onSuccess(CloudServiceResponse response) {
                        thumb[0] = response.bitmap;
                        done.countDown();
                    }

                    @Override
                    protected void onFailure(String reason) {
                        Log.w(TAG, "loadThumbnail " + remotePath + ": " + reason);
                        done.countDown();
                    }
                });
        while (!jc.isCancelled()) {
            if (await(done, WAIT_SLICE_MS)) return thumb[0];
        }
        return null;
    }

    // Deletes the picture on the server and waits for the answer. After a delete the cloud album
    // set lists its albums again.
    public void deleteFile(Path path, String remotePath) {
        final CountDownLatch done = new CountDownLatch(1);
        final int[] errorCode = {-1};
        CloudServiceHelper.remove(cutHeader(remotePath), new Callback<CloudServiceResponse>() {
            @Override
            protected void onSuccess(CloudServiceResponse response) {
                if (response.status != null) errorCode[0] = response.status.errorCode;
                done.countDown();
            }

            @Override
            protected void onFailure(String reason) {
                Log.w(TAG, "deleteFile " + remotePath + ": " + reason);
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Log.w(TAG, "deleteFile interrupted: " + path);
            return;
        }
        if (errorCode[0] == 0) {
            mApplication.getContentResolver().notifyChange(AlbumsProvider.CLOUD_URI, null);
        } else {
            Log.w(TAG, "cannot delete " + path + ", error " + errorCode[0]);
        }
    }

    private static boolean await(CountDownLatch latch, long ms) {
        try {
            return latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }
}
