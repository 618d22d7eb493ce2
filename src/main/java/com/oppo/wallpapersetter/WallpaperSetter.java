/*
 * Sets the home-screen wallpaper through WallpaperManager, and writes the lock-screen wallpaper as
 * a JPEG into another package's files directory, then broadcasts a change action. A system setting
 * named "festivel" holds 0 or 1 for whether a festival wallpaper is active. Switching to a
 * festival image backs up the current keyguard file, restoreNormalWallpaper copies that backup
 * back and clears the flag, and picking a normal image during festival mode empties the backup.
 * One shared instance keeps the context of the first getWallpaperSetter call. mNeedRecycle is
 * raised only around the resource-based setters, so only bitmaps decoded here are recycled after
 * saving.
 */
package com.oppo.wallpapersetter;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WallpaperSetter {

    /**
     * Shared instance, created on the first getWallpaperSetter call and never replaced.
     */
    private static WallpaperSetter mWallpaperSetter = null;

    private Context mContext = null;

    private WallpaperManager mWallpaperManager = null;

    private static final String TAG = "WallpaperSetter";

    /**
     * Gates every Log call in this class; when false nothing is logged.
     */
    private static final boolean DEBUG = true;

    /**
     * Action of the broadcast sent after the keyguard wallpaper file has been rewritten or
     * restored.
     */
    private static final String OPPO_KEGUARD_WALLPAPER_CHANGED = "android.intent.action.OPPO_KEGUARD_WALLPAPER_CHANGED";

    // file name
    private static final String KEYGUARDWALLPAPER = "keyguardwallpaper.png";

    /**
     * Copy of the keyguard file taken when festival mode starts; it is emptied rather than removed
     * once it is no longer needed.
     */
    private static final String KEYGUARDWALLPAPER_BACKUP = "keyguardwallpaper_backup.png";

    /**
     * True only while a resource-based setter runs, telling setKeyguardWallpaperBmp to recycle the
     * bitmap decoded here once it has been compressed.
     */
    private boolean mNeedRecycle = false;

    private WallpaperSetter(Context context) {
        mContext = context;
        mWallpaperManager = WallpaperManager.getInstance(context);
    }

    /**
     * Later calls return the same instance and ignore their context argument.
     */
    public static WallpaperSetter getWallpaperSetter(Context context) {
        if (mWallpaperSetter == null) {
            mWallpaperSetter = new WallpaperSetter(context);
        }
        return mWallpaperSetter;
    }

    /**
     * set desk wallpaper
     * 
     * @param resid
     *            id of wallpaper resource id
     */
    public void setDeskWallpaper(int resid) {
        // Failures are only printed, so the caller cannot tell whether the wallpaper changed.
        try {
            if (mWallpaperManager != null) {
                mWallpaperManager.setResource(resid);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * set desk wallpaper
     * 
     * @param bitmap
     */
    public void setDeskWallpaper(Bitmap bitmap) {
        // Same handling as the resource variant: an IOException is printed and swallowed.
        try {
            if (mWallpaperManager != null) {
                mWallpaperManager.setBitmap(bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * set keyguard wallpaper
     * 
     * @param resid
     *            id of wallpaper resource id
     * @param isFestival
     *            false,the wallpaper gallery is swipping or other entering
     *            festival mode true,festival
     */
    public void setKeyguardWallpaper(int resid, boolean isFestival) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resid);
        // Raised so the decoded bitmap, which no caller can reach, is recycled once written; reset
        // right after so bitmaps passed in later are not recycled.
        mNeedRecycle = true;
        setKeyguardWallpaperBmp(bitmap, isFestival);
        mNeedRecycle = false;
    }

    /**
     * set keyguard wallpaper
     * 
     * @param bitmap
     * @param isFestival
     *            false,the wallpaper gallery is swipping or other entering
     *            festival mode true,festival
     */
    public void setKeyguardWallpaper(Bitmap bitmap, boolean isFestival) {
        // mNeedRecycle stays false here, so the caller's bitmap is not recycled and remains
        // usable.
        setKeyguardWallpaperBmp(bitmap, isFestival);
    }

    /**
     * set keyguard wallpaper resource
     * 
     * @param resid
     *            id of wallpaper
     * @param isFestival
     *            true,the wallpaper came from festival resource false,normal
     *            wallapper resource set by user
     */
    public void setKeyguardWallpaperRes(int resid, boolean isFestival) {
        // Same path as setKeyguardWallpaper(int, boolean): decode, recycle after saving, then
        // reset the flag.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resid);
        mNeedRecycle = true;
        setKeyguardWallpaperBmp(bitmap, isFestival);
        mNeedRecycle = false;
    }

    /**
     * set keyguard wallpaper with bitmap, the picture is saved as JPEG
     * 
     * @param bitmap
     * @param isFestival
     *            true,the wallpaper came from festival resource false,normal
     *            wallapper resource set by user
     */
    public void setKeyguardWallpaperBmp(Bitmap bitmap, boolean isFestival) {
        boolean isSucess = true;

        // A null bitmap returns before the setting, the backup or the file is touched, and no
        // broadcast is sent.
        if (bitmap == null) {
            if (DEBUG)
                Log.w(TAG, "setKeyguardWallpaper bitmap = null");
            return;
        }
        // Files are read and written in this other package's files directory, not this app's.
        Context context = getKeyguardManagerContext();
        int isFestivalDay = Settings.System.getInt(mContext.getContentResolver(),
                "festivel", 0);

        if (DEBUG)
            Log.d(TAG, "setKeyguardWallpaper isFestivalDay = " + isFestivalDay);
        if (DEBUG)
            Log.d(TAG, "setKeyguardWallpaper isFestival = " + isFestival);

        // Stored flag 0 with a festival image: back up the current file before it is overwritten.
        // Flag 1 with a normal image: empty the backup, since the user's choice replaces it. Flag
        // 0 with a normal image does nothing, and flag 1 with a festival image keeps the existing
        // backup, so it still holds the pre-festival wallpaper.
        if (0 == isFestivalDay) {
            if (isFestival) {
                // start festival backup the keyguard wallpaper
                backupWallpaperFile();
            }
        } else {
            // swipe gallery
            if (!isFestival) {
                // remove the backup for switch the festival
                deleteWallpaperFile(KEYGUARDWALLPAPER_BACKUP);
            }
        }

        // Stored before the image is written, so the flag changes even if the write below fails;
        // for example a festival image on a normal day moves it from 0 to 1.
        Settings.System.putInt(mContext.getContentResolver(), "festivel", isFestival ? 1 : 0);

        File file;
        FileOutputStream fos = null;
        file = context.getFilesDir();
        if (DEBUG)
            Log.d(TAG, "setKeyguardWallpaper file = " + file);
        // Returning here skips the write and the broadcast, though the flag has already been
        // updated.
        if (file == null) {
            return;
        }

        try {
            // while no set directly, the keyguard will get it
            fos = context.openFileOutput(KEYGUARDWALLPAPER, Context.MODE_PRIVATE | Context.MODE_WORLD_READABLE
                    | Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
            // Quality 90 out of 100; the compressed data replaces the file's previous contents
            // because the stream was opened without append.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            if (mNeedRecycle) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            isSucess = false;
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        // Broadcast only when opening the file and compressing threw nothing.
        if (isSucess) {
            Intent intent = new Intent(OPPO_KEGUARD_WALLPAPER_CHANGED);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * restore the normal wallpaper resource, it is invoked when the festival
     * finished
     */
    public void restoreNormalWallpaper() {

        // Only a stored flag of 1 leads to a restore; otherwise there is nothing to undo and no
        // broadcast is sent.
        int isFestvalDay = Settings.System.getInt(mContext.getContentResolver(),
                "festivel", 0);
        if (DEBUG)
            Log.d(TAG, "restoreNormalWallpaper isFestvalDay = " + isFestvalDay);
        if (1 == isFestvalDay) {
            if (restoreWallpaperFile()) {
                Intent intent = new Intent(OPPO_KEGUARD_WALLPAPER_CHANGED);
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * restore wallpaper file with the backup
     * 
     * @return true:sucess false: fail
     */
    private boolean restoreWallpaperFile() {

        // Copies the backup over the keyguard file, then empties the backup and sets the flag to
        // 0; the result is true only when all of that ran without an exception.
        boolean isSucess = true;
        Context context = getKeyguardManagerContext();
        File file;
        FileOutputStream fos = null;
        file = context.getFilesDir();
        if (DEBUG)
            Log.d(TAG, "restoreWallpaper file = " + file);
        if (file == null) {
            return false;
        }

        FileInputStream fin;
        try {
            // A missing backup raises FileNotFoundException, an IOException, so the method returns
            // false with the keyguard file and the flag unchanged.
            fin = new FileInputStream(file + "/" + KEYGUARDWALLPAPER_BACKUP);
        } catch (IOException e1) {
            if (DEBUG) {
                Log.d(TAG, "restoreWallpaper fail");
            }
            return false;
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }

        try {
            // while no set directly, the keyguard will get it
            fos = context.openFileOutput(KEYGUARDWALLPAPER, Context.MODE_PRIVATE | Context.MODE_WORLD_READABLE
                    | Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
            // The backup is emptied and the flag cleared only after the copy succeeds, so a failed
            // copy leaves both in place for another attempt.
            copyFile(fin, fos);
            deleteWallpaperFile(KEYGUARDWALLPAPER_BACKUP);
            Settings.System.putInt(mContext.getContentResolver(), "festivel", 0);
        } catch (IOException e) {
            if (DEBUG)
                Log.d(TAG, "restoreWallpaper fail");
            isSucess = false;
        } catch (Exception e) {
            isSucess = false;
            e.printStackTrace();
        } finally {
            try {
                // fin is always assigned here, because a failed open returned earlier.
                fin.close();
            } catch (Exception e) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        return isSucess;
    }

    /**
     * Copies the current keyguard file to the backup name; when the keyguard file cannot be opened
     * it returns false and no backup is made.
     */
    private boolean backupWallpaperFile() {

        boolean isSucess = true;
        Context context = getKeyguardManagerContext();
        File file;
        FileOutputStream fos = null;
        file = context.getFilesDir();
        if (DEBUG)
            Log.d(TAG, "backupWallpaperFile file = " + file);
        if (file == null) {
            return false;
        }

        FileInputStream fin;
        try {
            fin = new FileInputStream(file + "/" + KEYGUARDWALLPAPER);
        } catch (IOException e1) {
            if (DEBUG)
                Log.d(TAG, "backupWallpaper fail");
            return false;
        } catch (Exception e1) {
            if (DEBUG)
                Log.d(TAG, "backupWallpaper fail fail");
            e1.printStackTrace();
            return false;
        }

        try {
            fos = context.openFileOutput(KEYGUARDWALLPAPER_BACKUP, Context.MODE_PRIVATE | Context.MODE_WORLD_READABLE
                    | Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
            copyFile(fin, fos);
        } catch (IOException e) {
            if (DEBUG)
                Log.d(TAG, "backupWallpaper fail");
            isSucess = false;
        } catch (Exception e) {
            if (DEBUG)
                Log.d(TAG, "backupWallpaper fail fail");
            isSucess = false;
            e.printStackTrace();
        } finally {
            try {
                fin.close();
            } catch (Exception e) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        return isSucess;

    }

    /**
     * Leaves the file in place with zero length rather than deleting it, so a later
     * FileInputStream on it still opens and copyFile copies nothing.
     */
    private boolean deleteWallpaperFile(String f) {
        boolean isSucess = true;
        if (DEBUG)
            Log.d(TAG, "deleteBackupFile");
        Context context = getKeyguardManagerContext();
        File file;
        FileOutputStream fos = null;
        file = context.getFilesDir();
        if (DEBUG)
            Log.d(TAG, "deleteBackupFile file = " + file + " f = " + f);
        if (file == null) {
            return false;
        }

        try {
            // opening without append empties the file
            fos = context.openFileOutput(f, Context.MODE_PRIVATE | Context.MODE_WORLD_READABLE
                    | Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
            fos.write(new byte[0]);
        } catch (Exception e) {
            isSucess = false;
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        return isSucess;
    }

    /**
     * Reads in 32 KB chunks until read returns -1 or 0, writing each chunk; a 70000-byte file, for
     * example, is written as 32768, 32768 and 4464 bytes. Neither stream is closed here; callers
     * close both in their finally blocks.
     */
    private void copyFile(InputStream data, FileOutputStream fos) throws IOException {

        byte[] buffer = new byte[1024 * 32];

        int amt = data.read(buffer);
        if (DEBUG)
            Log.d(TAG, "copyFile start amt = " + amt);

        // An empty source only logs; the loop below is skipped and the output, already truncated
        // on open, stays empty.
        if (amt <= 0) {
            if (DEBUG)
                Log.d(TAG, "copyFile not process because no files");
        }
        while (amt > 0) {
            fos.write(buffer, 0, amt);
            amt = data.read(buffer);
        }
        if (DEBUG)
            Log.d(TAG, "copyFile amt end");
    }

    /**
     * get the lock manager context, or the keyguard context if the lock
     * manager is not installed
     * 
     * @return Context
     */
    private Context getKeyguardManagerContext() {
        Context context;
        try {
            // When neither package is installed the fallback yields null, which is what this
            // method then returns.
            context = mContext.createPackageContext("com.oppo.lockmanager",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_RESTRICTED
                    );
        } catch (PackageManager.NameNotFoundException e) {
            context = getKeyguardServiceContext();
        }
        return context;
    }

    private Context getKeyguardServiceContext() {
        // NameNotFoundException is printed and null is returned.
        Context context = null;
        try {
            context = mContext.createPackageContext("com.android.keyguard",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_RESTRICTED
                    );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context;
    }
    
}
