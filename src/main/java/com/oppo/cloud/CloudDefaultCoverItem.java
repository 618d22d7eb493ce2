/*
 * Serves a placeholder image item whose bitmap is a bundled drawable, decoded through the shared
 * image-cache request like other items. The version passed with each request is the hash of the
 * app's versionName, computed once in the constructor, so a different app version name yields a
 * different value. It has no large image and no MIME type, and it reports a size of 0 × 0.
 */
package com.oppo.cloud;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.data.ImageCacheRequest;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.util.ThreadPool;

public class CloudDefaultCoverItem extends MediaItem {
    public static final String PATH_STRING = "/cloud/image/defaultcover"; //$NON-NLS-1$

    private static final int RES_DRAWABLE_ID = R.drawable.album_is_loading_exp;

    private final GalleryApp mApplication;
    private final int mResVersion;

    /**
     * getResVersion reads mApplication, so it must run after that field is set.
     */
    public CloudDefaultCoverItem(GalleryApp application, Path path) {
        super(path, MediaItem.nextVersionNumber());
        mApplication = application;
        mResVersion = getResVersion();
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        return new ImageRequest(mApplication, mPath, type, RES_DRAWABLE_ID,
                MediaItem.getTargetSize(type), mResVersion);
    }

    @Override
    public ThreadPool.Job<RegionDecoder> requestLargeImage() {
        return null;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    public class ImageRequest extends ImageCacheRequest {
        private int mResId;

        public ImageRequest(GalleryApp application, Path path, int type, int resId, int targetSize,
                long dateModifiedInSec) {
            super(application, path, type, targetSize, dateModifiedInSec);
            mResId = resId;
        }

        /**
         * targetSize is not used: the whole drawable named by mResId is decoded in ARGB_8888.
         */
        @Override
        public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int targetSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory
                    .decodeResource(mApplication.getResources(), mResId, options);
            return bitmap;
        }
    }

    /**
     * Uses versionName rather than versionCode, so two builds with the same name share a value.
     * Any exception, such as a missing package or a null versionName, leaves the result at 0.
     */
    private int getResVersion() {
        int versionCode = 0;
        try {
            PackageManager manager = mApplication.getAndroidContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(mApplication.getAndroidContext()
                    .getPackageName(), 0);
            versionCode = info.versionName.hashCode();
        } catch (Exception e) {

        }
        return versionCode;
    }

}
