/*
 * Wraps an image known only as a URI and a MIME type, and decodes it straight through the
 * ContentResolver. requestImage hands back a BitmapJob that reads the URI twice: once for the
 * bounds, to choose a sample size, then again to decode and scale to the size of the requested
 * type. requestLargeImage opens a read-only file descriptor and builds a RegionDecoder on it.
 * Width and height come back as 0, and the operations offered are set-as and save.
 */
package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.ThreadPool.Job;
import com.oppo.gallery3d.util.ThreadPool.JobContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// An image that is known only by a content or file URI, such as one handed over by another app.
// Its thumbnails are decoded from the URI each time; they are not cached.
public class UriImage extends MediaItem {
    private static final String TAG = "UriImage";

    private final GalleryApp mApplication;
    private final Uri mUri;
    private final String mContentType;

    public UriImage(GalleryApp application, Path path, Uri uri, String contentType) {
        super(path, nextVersionNumber());
        mApplication = application;
        mUri = uri;
        mContentType = contentType;
    }

    // A new stream of the image's bytes; the caller closes it.
    public InputStream getInputStream() throws FileNotFoundException {
        return mApplication.getContentResolver().openInputStream(mUri);
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        // A new job on each call; nothing is read until the job is run.
        return new BitmapJob(type);
    }

    private class BitmapJob implements Job<Bitmap> {
        private final int mType;

        BitmapJob(int type) {
            mType = type;
        }

        @Override
        public Bitmap run(JobContext jc) {
            int targetSize = getTargetSize(mType);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills in only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            decode(options);
            // Reset before the second pass, which must decode the pixels.
            options.inJustDecodeBounds = false;
            // A non-positive size means the first pass could not read the image, so no full decode
            // is tried.
            if (jc.isCancelled() || options.outWidth <= 0 || options.outHeight <= 0) return null;

            boolean crop = (mType == TYPE_MICROTHUMBNAIL);
            // Microthumbnails are cropped to a centred square, so the shorter side must reach
            // targetSize; other types fit the longer side. Example: 4000x3000 with targetSize 200
            // gives 200/3000 for a microthumbnail and 200/4000 otherwise.
            float scale = (float) targetSize / (crop
                    ? Math.min(options.outWidth, options.outHeight)
                    : Math.max(options.outWidth, options.outHeight));
            // The scale becomes the decoder's sample size; the resize at the end brings the bitmap
            // to targetSize.
            options.inSampleSize = BitmapUtils.computeSampleSizeLarger(scale);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A second read opens a new stream, because the first one was consumed and closed.
            Bitmap bitmap = decode(options);
            // Checked again because the job may have been cancelled while the full decode ran.
            if (bitmap == null || jc.isCancelled()) return null;
            return crop
                    ? BitmapUtils.resizeAndCropCenter(bitmap, targetSize, true)
                    : BitmapUtils.resizeDownBySideLength(bitmap, targetSize, true);
        }

        // Reads the URI once with the given options.
        private Bitmap decode(BitmapFactory.Options options) {
            InputStream is = null;
            try {
                is = getInputStream();
                // decodeStream returns null for data it cannot decode, and that null goes back to
                // run().
                return BitmapFactory.decodeStream(is, null, options);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "cannot open " + mUri, e);
                return null;
            } finally {
                // Closes the stream whether decoding succeeded or not.
                Utils.closeSilently(is);
            }
        }
    }

    @Override
    public Job<RegionDecoder> requestLargeImage() {
        return new Job<RegionDecoder>() {
            @Override
            public RegionDecoder run(JobContext jc) {
                ParcelFileDescriptor pfd = null;
                try {
                    // Any IOException, such as a URI that cannot be opened, makes the job return
                    // null instead of failing.
                    pfd = mApplication.getContentResolver().openFileDescriptor(mUri, "r");
                    return RegionDecoder.decodeFileDescriptor(pfd.getFileDescriptor());
                } catch (IOException e) {
                    Log.w(TAG, "cannot open " + mUri, e);
                    return null;
                } finally {
                    Utils.closeSilently(pfd);
                }
            }
        };
    }

    @Override
    public String getMimeType() {
        return mContentType;
    }

    // The size is not read ahead.
    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public Uri getContentUri() {
        return mUri;
    }

    @Override
    public int getSupportedOperations() {
        // A bare URI offers only set-as and save; delete still throws, as in MediaObject.
        return SUPPORT_SETAS | SUPPORT_SAVE;
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }
}
