/*
 * Implements document assessment on the thread pool using the OppoDocFb native detector. assess()
 * cancels any previous job and submits a new one, which first tries the image's cached data and,
 * when that is missing, decodes a scaled thumbnail from the file and JPEG-encodes it. Either way
 * the bytes go into a direct ByteBuffer passed to OppoDocFb; a faceDetect result of 1 means the
 * image is a document. The verdict is cached on the LocalImage and sent to the listener from the
 * pool thread.
 */
package com.oppo.gallery3d.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oppo.DocFb.OppoDocFb;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.GalleryApp;
import android.util.Log;
import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DocRefereeImpl extends DocReferee {

    private static final String TAG = "DocRefereeImpl";

    private final GalleryApp mApp;
    /**
     * Only one assessment is kept in flight; a new request cancels this one.
     */
    private Future<?> mAssessTask;

    public DocRefereeImpl(GalleryActivity activity) {
        mApp = (GalleryApp) ((Activity) activity).getApplication();
    }

    @Override
    protected void assess(final LocalImage item) {
        if (mAssessTask != null) {
            mAssessTask.cancel();
        }

        mAssessTask = mApp.getThreadPool().submit(new ThreadPool.Job<Void>() {
            @Override
            public Void run(ThreadPool.JobContext jc) {
                final boolean assessResult = performAssess(jc, item);

                // A cancelled job neither stores the verdict nor notifies, so only the latest
                // request reports.
                if (!jc.isCancelled()) {
                    item.isSupportedDoc = assessResult ? DOC_IMAGE_SUPPORT : DOC_IMAGE_NONSUPPORT;
                    notifyListener(item, assessResult);
                }

                return null;
            }
        });
    }

    private boolean performAssess(ThreadPool.JobContext jc, LocalImage item) {
        ByteBuffer buffer = null;
        OppoDocFb doc = null;
        boolean assessResult = false;
        // Borrowed from the shared pool and always returned in the finally block, whatever path
        // exits.
        BytesBufferPool.BytesBuffer backupBuffer = MediaItem.getBytesBufferPool().get();

        try {
            // Images smaller than 240x320 are rejected before any work; the detector is
            // initialised with that same size.
            if (item.width < 240 || item.height < 320) {
                return false;
            }

            // When the image cache holds data for this path and modification time, those bytes are
            // used; otherwise the file is decoded below.
            if (mApp.getImageCacheService().getImageData(
                    item.mPath,
                    1,
                    item.dateModifiedInSec,
                    backupBuffer)) {
                if (jc.isCancelled()) {
                    return false;
                }

                // The native init takes a direct buffer, so the pooled bytes are copied into one.
                buffer = ByteBuffer.allocateDirect(
                        backupBuffer.length);
                buffer.put(
                        backupBuffer.data,
                        backupBuffer.offset,
                        backupBuffer.length);
                if (jc.isCancelled()) {
                    return false;
                }

                doc = OppoDocFb.init(
                        buffer,
                        240,
                        320,
                        buffer.capacity(),
                        0);
                if (doc == null) {
                    return false;
                }
                if (jc.isCancelled()) {
                    return false;
                }

                int ret = doc.faceDetect(0);
                assessResult = (ret == 1);
            } else {
                assessResult = performAssessFromThumbnail(jc, item);
            }
        } finally {
            if (buffer != null) {
                buffer.clear();
            }
            if (doc != null) {
                doc.cancelPerformDoc();
            }
            MediaItem.getBytesBufferPool().recycle(backupBuffer);
        }

        return assessResult;
    }

    /**
     * Decodes the file to about 640 pixels on the longer side, evens out its dimensions, rejects
     * results below 240x320, and runs the detector on JPEG bytes of the bitmap.
     */
    private boolean performAssessFromThumbnail(ThreadPool.JobContext jc, final LocalImage item) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inInputShareable = true;
        options.inPurgeable = true;
        Bitmap bitmap = decodeThumbnail(jc, item.filePath,
                options, 640);

        if (jc.isCancelled() || bitmap == null) {
            return false;
        }

        // Odd sizes are stretched up by one pixel, e.g. 481x640 becomes 482x640.
        if (bitmap.getWidth() % 2 != 0 || bitmap.getHeight() % 2 != 0) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            if (bitmapWidth % 2 != 0) {
                bitmapWidth++;
            }
            if (bitmapHeight % 2 != 0) {
                bitmapHeight++;
            }

            Bitmap adjustedBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
            bitmap.recycle();
            bitmap = adjustedBitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((width < 240) || (height < 320)) {
            bitmap.recycle();
            return false;
        }

        ByteBuffer buffer = null;
        OppoDocFb doc = null;
        boolean result = false;
        try {
            // Passing true recycles the bitmap, so it must not be used after this call.
            buffer = bitmapToBytes(bitmap, true);

            if (jc.isCancelled()) {
                return false;
            }

            doc = OppoDocFb.init(
                    buffer,
                    240,
                    320,
                    buffer.capacity(),
                    0);

            if (doc == null) {
                return false;
            }

            if (jc.isCancelled()) {
                return false;
            }

            int ret = doc.faceDetect(0);
            result = (ret == 1);
        } finally {
            if (buffer != null) {
                buffer.clear();
            }
            if (doc != null) {
                doc.cancelPerformDoc();
            }
        }

        return result;
    }

    /**
     * Any failure opening or decoding the file is logged and yields null; the stream is always
     * closed.
     */
    private static Bitmap decodeThumbnail(
            ThreadPool.JobContext jc, String filePath, BitmapFactory.Options options, int targetSize) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            FileDescriptor fd = fis.getFD();
            return decodeThumbnail(jc, fd, options, targetSize);
        } catch (Exception ex) {
            Log.w(TAG, ex);
            return null;
        } finally {
            Utils.closeSilently(fis);
        }
    }

    /**
     * Two passes: the first reads only the bounds, the second decodes with a sample size derived
     * from targetSize over the longer side; a null options argument gets a fresh one.
     */
    public static Bitmap decodeThumbnail(
            ThreadPool.JobContext jc, FileDescriptor fd, BitmapFactory.Options options, int targetSize) {
        if (options == null) options = new BitmapFactory.Options();

        if (jc.isCancelled()) return null;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        if (jc.isCancelled()) return null;

        int w = options.outWidth;
        int h = options.outHeight;

        // Example: a 4000x3000 image with target 640 gives scale 0.16.
        float scale = (float) targetSize / Math.max(w, h);

        options.inSampleSize = BitmapUtils.computeSampleSizeLarger(scale);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
        if (bitmap == null) return null;

        // Resize down if the decoded bitmap is still much larger than the target size.
        scale = (float) targetSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Example: a decoded long side of 2000 gives 0.32, so the bitmap is resized by that factor
        // to 640.
        if (scale <= 0.5) {
            bitmap = BitmapUtils.resizeBitmapByScale(bitmap, scale, true);
        }
        return bitmap;
    }

    /**
     * Compresses to JPEG at quality 100 and copies the bytes into a direct buffer; returns null
     * for a null bitmap or an IOException, and recycles the bitmap when asked to even on failure.
     */
    private static ByteBuffer bitmapToBytes(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }

        long beginTime = System.currentTimeMillis();

        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        ByteBuffer result = null;

        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            result = ByteBuffer.allocateDirect(os.size());
            result.put(os.toByteArray());

            os.close();
            Debugger.v(TAG, "bitmapToBytes end 1.cost " + (System.currentTimeMillis() - beginTime));
        } catch (IOException e) {
            result = null;
            Log.w(TAG, "bitmapToBytes ByteArrayOutputStream failed.");
        } finally {
            if (recycle && bitmap != null) {
                bitmap.recycle();
            }
        }

        return result;
    }
}
