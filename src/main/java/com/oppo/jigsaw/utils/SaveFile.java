/*
 * Saves bitmaps as time-stamped JPEG or PNG files under the DCIM folder of external storage and
 * manages the folders used there. saveBmpToFile first asks readSDCard whether storage is mounted
 * with enough free space. It then builds the file name from getTime, whose fields are padded by
 * addZero, and returns the written path or null. initFolder and createFolder make the directory
 * tree, renameFolder moves a folder's entries elsewhere and passes both paths to BitmapUtil, and
 * readSystem applies the readSDCard free-space test to the system partition.
 */
package com.oppo.jigsaw.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.oppo.jigsaw.util.Debugger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class SaveFile {

    /**
     * Free-space floor in kilobytes, used by readSDCard and readSystem.
     */
    public static final int Aviable_Memory = 500;
    
    public static final File sdroot = android.os.Environment.getExternalStorageDirectory();
    public static final File sdroot1 = android.os.Environment.getRootDirectory();
    public static final String APP_FLAG = "DCIM";    
    /**
     * Every folder constant below ends in "/" so that file names can be appended directly.
     */
    public static final String SD_PATH = sdroot +"/"+APP_FLAG+"/";
    public static final String NEW_PATH = SD_PATH;
    public static final String Caches_PATH = SD_PATH + "Original Photos/";
    public static final String OLD_Caches_PATH = SD_PATH + "caches/";
    public static final String IMG_PATH = SD_PATH + "Jigsaw/";
    public static final String OLD_IMG_PATH = SD_PATH + "img/";
    public static final String BasePaper_PATH = SD_PATH + "basepaper/";
    public static final String BORDER_PATH = SD_PATH + "border/";
    public static final String ASS_PATH = SD_PATH + "ass/";
    
    

    /**
     * Returns the path of the written file, or null when the bitmap is null, storage is
     * unavailable or short of space, or writing throws. isCaches selects Caches_PATH instead of
     * IMG_PATH.
     */
    public static String saveBmpToFile(
            Bitmap bmp,
            Bitmap.CompressFormat f,
            boolean isCaches
    ) {
        String s = null;
        if (bmp != null && readSDCard()) {

            String path = IMG_PATH;
            if (isCaches) {
                path = Caches_PATH;
            }
            try {
                // Only JPEG and PNG get a time-stamped name and extension appended.
                if (f == Bitmap.CompressFormat.JPEG) {
                    path += getTime() + ".jpg";
                }

                else if (f == Bitmap.CompressFormat.PNG) {
                    path += getTime() + ".png";
                }

                final File myCaptureFile = new File(path);

                // Names have one-second resolution, so a second save within the same second
                // deletes and replaces the first file.
                if (myCaptureFile.exists()) {
                    myCaptureFile.delete();
                }
                final BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(myCaptureFile)
                );

                try {
                    // Quality 90 applies to JPEG. Closing in finally releases the stream even if
                    // compress or flush throws, and that exception then reaches the outer catch.
                    bmp.compress(f, 90, bos);
                    bos.flush();
                } finally {
                    bos.close();
                }

                if (myCaptureFile.exists()) {
                    s = myCaptureFile.getPath();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            Debugger.v("saveBmpToFile", "bmp == null || !readSDCard() bmp=" + bmp
            );
        }
        return s;
    }

    /**
     * Concatenates year, month, day, hour, minute and second into a 14-digit string for four-digit
     * years. Calendar months start at 0, hence the +1.
     */
    public static String getTime() {

        final Calendar calendar = Calendar.getInstance();

        return calendar.get(Calendar.YEAR) + addZero(

        calendar.get(Calendar.MONTH) + 1)
                + addZero(calendar.get(Calendar.DAY_OF_MONTH))
                + addZero(calendar.get(Calendar.HOUR_OF_DAY))
                + addZero(calendar.get(Calendar.MINUTE))
                + addZero(calendar.get(Calendar.SECOND))

        ;
    }

    /**
     * Left-pads values under 10 to two digits: 7 gives "07", 12 gives "12".
     */
    public static String addZero(int time) {

        String result;

        if (time < 10) {

            result = "0" + time;

        } else {
            result = "" + time;
        }
        return result;
    }

    /**
     * Also creates ".nomedia" inside BORDER_PATH and BasePaper_PATH. createFolder makes each path,
     * including these, as a directory with mkdirs.
     */
    public static void initFolder() {

        createFolder(SD_PATH);
        createFolder(IMG_PATH);
        createFolder(BasePaper_PATH);
        createFolder(BORDER_PATH);
        createFolder(BORDER_PATH + ".nomedia");

        createFolder(BasePaper_PATH + ".nomedia");
    }

    /**
     * True only when the external storage root exists and is writable. Unlike readSDCard, it does
     * not check mount state or free space.
     */
    public static boolean detectSdcard() {
        if (sdroot.exists() && sdroot.canWrite()) {

            return true;
        }
        return false;
    }

    public static void createFolder(String str) {

        final String path2 = str;

        final File PATH2 = new File(path2);

        // mkdirs also creates missing parents. Its result is only logged, so a failure is silent
        // to callers.
        if (!PATH2.exists()) {

            LogUtility.d(LogUtility.Tag, "mkdirs  " + path2 + "," + PATH2.mkdirs());
        }

    }
    
    /**
     * Moves every entry of orgPath into curPath by rename, keeping the names. curPath must end
     * with a separator because names are appended to it directly. Nothing happens when orgPath is
     * missing or cannot be listed.
     */
    public static void renameFolder(Context ctx,String orgPath,String curPath)
    {
        final File orgFolder = new File(orgPath);
        if(orgFolder.exists())
        {
            final String[] orgFiles=orgFolder.list();
            if(orgFiles!=null)
            {
                createFolder(curPath);
                for(final String orgFile:orgFiles)
                {
                    final File file=new File(orgFolder,orgFile);
                    final String fileName=file.getName();
                    // renameTo results are ignored, so entries that fail to move stay in the old
                    // folder.
                    file.renameTo(new File(curPath+fileName));
                }
                BitmapUtil.delDirInDB(ctx, orgPath);
                BitmapUtil.addDirInDB(ctx, curPath);
                // File.delete removes only an empty directory, so the old folder remains if any
                // rename failed.
                orgFolder.delete();

            }
        }
    }

    /**
     * Requires MEDIA_MOUNTED and at least Aviable_Memory KB free. Example: 4096-byte blocks with
     * 100 free give 409600 / 1024 = 400 KB, which is below 500, so the result is false.
     */
    public static boolean readSDCard() {
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = android.os.Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            int availMem = (int) (availCount * blockSize / 1024);
            LogUtility.d(LogUtility.Tag, "SD card availMem=" + availMem);
            if (availMem < Aviable_Memory) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same kilobyte test as readSDCard, applied to the system root directory without a mount
     * check.
     */
    public static boolean readSystem() {
        File root = android.os.Environment.getRootDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        int availMem = (int) (availCount * blockSize / 1024);
        LogUtility.d(LogUtility.Tag, "system availMem=" + availMem);
        if (availMem < Aviable_Memory) {
            return false;
        }
        return true;
    }

}
