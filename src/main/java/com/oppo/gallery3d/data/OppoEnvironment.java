/*
 * Finds the device's internal (non-removable) and external storage roots and uses them to report
 * volume states and bucket ids, to classify a path as internal (5) or external (6), and to relabel
 * a path's root with a localized name. The two roots and the StorageManager are kept in static
 * fields. Most accessors call update first to refresh them. judgeSourceType and getSourceType
 * never call update, so they work from whatever roots the last update left, and both roots are
 * null until some other accessor has run.
 */
package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.os.OppoUsbEnvironment;

import java.io.File;

public class OppoEnvironment {
    
    private static final String TAG = "OppoEnvironment";
    
    /**
     * Path of the non-removable volume; if several volumes are non-removable the last one in the
     * list wins. It is never reset to null, so a value from an earlier update survives if a later
     * scan finds none.
     */
    private static String mInternalSdDir;
    /**
     * External root as reported by the imported USB environment helper; it is replaced on every
     * update that obtains a StorageManager.
     */
    private static String mExternalSdDir;
    /**
     * Also reassigned by getVolumeCount, which does not go through update.
     */
    private static StorageManager mStorageManager;
    
    /**
     * Files-table URI with a "limit" query parameter of "0,1", so getSourceType asks the provider
     * for at most one row.
     */
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external").buildUpon()
            .appendQueryParameter("limit", "0,1").build();

    private static final String[] PROJECTION = {MediaStore.Files.FileColumns.DATA};

    /**
     * Runs on every call of most accessors. If the storage service is unavailable, both roots keep
     * their previous values.
     */
    private static void update(Context context) {
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (mStorageManager != null) {
            for (StorageVolume volume : mStorageManager.getVolumeList()) {
                if (!volume.isRemovable()) {
                    mInternalSdDir = volume.getPath();
                }
            }
            mExternalSdDir = OppoUsbEnvironment.getExternalPath(context);
        }
    }

    public static File getInternalSdDirectory(Context context) {
        update(context);
        return mInternalSdDir == null ? null : new File(mInternalSdDir);
    }

    public static int getInternalSdBucketId(Context context) {
        update(context);
        return mInternalSdDir == null ? 0 : GalleryUtils.getBucketId(mInternalSdDir);
    }
    
    public static int getExternalSdBucketId(Context context) {
        update(context);
        return mExternalSdDir == null ? 0 : GalleryUtils.getBucketId(mExternalSdDir);
    }
    
    public static File getExternalSdDirectory(Context context) {
        update(context);
        return OppoUsbEnvironment.getExternalSdDirectory(context);
    }
    
    public static String getInternalSdState(Context context){
        update(context);
        // A null internal root gives null, which avoids calling getVolumeState with a null path.
        return mInternalSdDir == null ? null : mStorageManager.getVolumeState(mInternalSdDir);
    }
    
    public static String getExternalSdState(Context context){
        update(context);
        return OppoUsbEnvironment.getExternalSdState(context);
    }
    
    public static String getInternalSdcard(Context context) {
        update(context);
        return mInternalSdDir;
    }

    public static String getExternalSdcard(Context context) {
        update(context);
        return mExternalSdDir;
    }
    
    public static boolean isExternalSDRemoved(Context context) {
        update(context);
        
        // A missing external root counts as removed; otherwise only the exact "removed" state
        // returns true, so an "unmounted" card gives false.
        return mExternalSdDir == null ? true : "removed".equals(mStorageManager.getVolumeState(mExternalSdDir));
    }

    /**
     * Replaces a known root prefix with a localized label; other paths come back unchanged, and a
     * null path returns null before update runs. For example, with internal root
     * "/storage/emulated/0", "/storage/emulated/0/DCIM/a.jpg" becomes the internal label followed
     * by "/DCIM/a.jpg".
     */
    public static String transformPath(Context context, String path){
        
        if (path == null) {
            return null;
        }

        update(context);

        // When both roots match, the longer (more specific) one wins
        if (mInternalSdDir != null && mExternalSdDir != null
                && path.startsWith(mInternalSdDir) && path.startsWith(mExternalSdDir)) {
                // If one root is nested in the other, the longer root wins, and equal lengths go
                // to internal.
                if (mInternalSdDir.length() >= mExternalSdDir.length()) {
                    path = internalPath(context, path);
                } else {
                    path = externalPath(context, path);
                }
        } else if (mInternalSdDir != null && path.startsWith(mInternalSdDir)) {
            path = internalPath(context, path);
        } else if (mExternalSdDir != null && path.startsWith(mExternalSdDir)) {
            path = externalPath(context, path);
        }

        return path;
    }
    
    /**
     * Requires that path starts with mExternalSdDir, since exactly that many leading characters
     * are cut off.
     */
    private static String externalPath(Context context, String path) {
        return context.getResources().getString(R.string.external)
                + path.substring(mExternalSdDir.length(), path.length());
    }

    /**
     * Requires that path starts with mInternalSdDir; the same prefix cut as externalPath.
     */
    private static String internalPath(Context context, String path) {
        return context.getResources().getString(R.string.internal)
                + path.substring(mInternalSdDir.length(), path.length());
    }
    
    /**
     * Classifies a bucket by the path of one file found in it. No matching row, a null cursor or
     * an exception leave filePath null, and the result is then 0.
     */
    public static int getSourceType(ContentResolver resolver, int bucketId){
        String whereClause = MediaStore.Images.Media.BUCKET_ID + "='" + bucketId + "'";
        
        Cursor cursor = null;
        String filePath = null;

        try {
            cursor = resolver.query(FILES_URI, PROJECTION, whereClause, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getSourceType: Exception when trying to fetch info", e);
        } finally {
            Utils.closeSilently(cursor);
        }
        
        return judgeSourceType(filePath);
    }
    
    /**
     * @return 5 for internal storage, 6 for external storage, 0 if unknown
     */
    public static int judgeSourceType(String path) {
        int sourceType = 0;

        // Copies the static roots into locals so every check below compares against the same pair
        // of values, even if update runs meanwhile.
        String internalSdDir = mInternalSdDir;
        String externalSdDir = mExternalSdDir;

        if (path == null) {
            return sourceType;
        }

        if (internalSdDir != null && externalSdDir != null
                && path.startsWith(internalSdDir) && path.startsWith(externalSdDir)) {
            // Same tie rule as transformPath: the longer matching root decides, and equal lengths
            // count as internal (5).
            if (internalSdDir.length() >= externalSdDir.length()) {
                sourceType = 5;
            } else {
                sourceType = 6;
            }
        } else if (internalSdDir != null && path.startsWith(internalSdDir)) {
            sourceType = 5;
        } else if (externalSdDir != null && path.startsWith(externalSdDir)) {
            sourceType = 6;
        }

        return sourceType;
    }
    
    /**
     * Returns 2 only when some removable volume is mounted and the list has more than one volume;
     * otherwise 1. For example, [internal, mounted card] gives 2, while [mounted card] alone or
     * [internal, unmounted card] gives 1.
     */
    public static int getVolumeCount(Context context) {
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        
        boolean hasExternalSdcard = false;
        StorageVolume[] volumeList = mStorageManager.getVolumeList();
        if (volumeList != null) {
            for (StorageVolume volume : volumeList) {
                if (volume.isRemovable()) {
                    String path = volume.getPath();
                    if (path != null && Environment.MEDIA_MOUNTED.equals(mStorageManager.getVolumeState(path))) {
                        hasExternalSdcard = true;
                        break;
                    }
                }
            }
        }
        
        return (hasExternalSdcard && volumeList != null && volumeList.length > 1) ? 2 : 1;
    }
    
    public static boolean isSingleSdcard(Context context) {
        return getVolumeCount(context) < 2 ? true : false;
    }
}
