/*
 * Manages user tags kept through AlbumsProvider, where each tag is a row with a name and one flag
 * bit, and a separate flags resource records which bits are taken. Creating a tag picks the lowest
 * free bit, inserts the row and then registers the bit. Deleting a tag strips it from all
 * pictures, releases the bit and then removes the row. Pictures are tagged or untagged by updating
 * MediaStore images, with the operation and flag passed as a query parameter. The "nearest tagged
 * picture" (last tagged image id and its flag) lives in default shared preferences and is cleared
 * when that picture or tag loses the tag.
 */
package com.oppo.gallery3d.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.TagDataLoader;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.GalleryUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TagDataManager
{
    private static final String                 TAG                     = "TagDataManager";
    private static final String                 FIELD_ID                = "_id";
    private static final String                 FIELD_IS_FORCE          = "is_force";
    private static final String                 FIELD_TAG_FLAG          = "tag_flag";
    private static final String                 FIELD_TAG_NAME          = "tag_name";
    private static final String                 FIELD_TIME              = "time";
    /**
     * Column order here fixes the cursor indices used by getTags: 0 id, 1 name, 2 flag, 3
     * is_force.
     */
    private static final String[]               mProjection             = { FIELD_ID, FIELD_TAG_NAME,
            FIELD_TAG_FLAG, FIELD_IS_FORCE                             };
    
    /**
     * Minimum width and height an image must have for getNearestPicture to return it.
     */
    private static final int                    FILTER_WIDTH            = 360;
    private static final int                    FILTER_HEIGHT           = 360;
    
    /**
     * Tag bits of one photo, loaded by setPhotoTags and read back by getPhotoTagsFlag; 0 until
     * loaded.
     */
    private long                                mPhotoTagFlags;
    private ContentResolver                     mResolver;
    private Context                             mAndroidContext;
    /**
     * Despite its name, this key stores a media image id as a long, not a path.
     */
    public final static String KEY_NEAREST_TAGED_PIC_PATH = "key_nearest_taged_pic_path";
    /**
     * Stores the tag flag that was applied to the nearest tagged picture.
     */
    public final static String KEY_NEAREST_TAGED_PIC_TAG  = "key_nearest_taged_pic_tag";
    
    public TagDataManager(Context context)
    {
        mAndroidContext = context;
        mResolver = context.getContentResolver();
    }
    
    /**
     * Returns null when the query fails, otherwise one entry per tag row in provider order.
     */
    public ArrayList<TagDataLoader.DataEntry> getTags()
    {
        ArrayList<TagDataLoader.DataEntry> result = null;
        
        Cursor cursor = mResolver.query(AlbumsProvider.TAGS_URI, mProjection, null, null, null);
        
        if (null == cursor)
        {
            Debugger.w(TAG, "query fail: " + AlbumsProvider.TAGS_URI);
        }
        else
        {
            try
            {
                result = new ArrayList<TagDataLoader.DataEntry>(cursor.getCount());
                while (cursor.moveToNext())
                {
                    // Arguments are name, id, is_force and flag, read from the projection's
                    // indices 1, 0, 3 and 2.
                    result.add(new TagDataLoader.DataEntry(cursor.getString(1), cursor.getLong(0),
                            cursor.getInt(3), cursor.getLong(2)));
                }
            }
            finally
            {
                cursor.close();
            }
            
            if (null != result)
            {
                String[] res = mAndroidContext.getResources().getStringArray(R.array.tag_name);
                // Only the first res.length - 1 rows get localized names, and the last array entry
                // is never used. For example, a five-entry array renames at most the first four
                // rows, and later rows keep their stored names.
                int minLen = Math.min(res.length - 1, result.size());
                
                for (int i = 0; i < minLen; i++)
                {
                    result.get(i).mTagName = res[i];
                }
            }
        }
        return result;
    }
    
    /**
     * Order matters: pictures are untagged first (which also clears the nearest-picture preference
     * if it used this flag), then the flag bit is released, then the row is deleted. Returns the
     * number of rows deleted.
     */
    public int deleteTag(long id, long tag_flag)
    {
        removeAllPictureTag(tag_flag);
        ContentValues cv = new ContentValues();
        cv.put("delete", String.valueOf(tag_flag));
        mResolver.update(AlbumsProvider.TAGS_FLAG_URI, cv, null, null);
        return mResolver.delete(AlbumsProvider.TAGS_URI, FIELD_ID + "=" + id, null);
    }
    
    /**
     * Maps each tag flag to a display name, using the same localization rule as getTags: the first
     * res.length - 1 rows in cursor order take array names and the rest use the stored name.
     * Returns an empty map when the query fails.
     */
    public HashMap<Long, String> getTagsDict()
    {
        HashMap<Long, String> result = new HashMap<Long, String>();
        Cursor cursor = mResolver.query(AlbumsProvider.TAGS_URI, new String[]
        { FIELD_TAG_FLAG, FIELD_TAG_NAME }, null, null, null);
        
        if (null == cursor)
        {
            Debugger.w(TAG, "query fail: " + AlbumsProvider.TAGS_URI);
        }
        else
        {
            String[] res = mAndroidContext.getResources().getStringArray(R.array.tag_name);
            int MAX = res.length - 1;
            int iter = 0;
            String temp;
            try
            {
                while (cursor.moveToNext())
                {
                    if (iter < MAX)
                    {
                        temp = res[iter];
                        iter++;
                    }
                    else
                    {
                        temp = cursor.getString(1);
                    }
                    
                    result.put(cursor.getLong(0), temp);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Splits a bit set into its single-bit values, lowest first. For example, 5 (binary 101) gives
     * [1, 4]. All 64 bits are checked, so -1 yields 64 entries, the last being Long.MIN_VALUE.
     */
    public static ArrayList<Long> parseTagsFlag(long tagsFlag)
    {
        ArrayList<Long> result = new ArrayList<Long>();
        
        Debugger.d(TAG, "parseTagsFlag tagsFlag=" + tagsFlag);
        
        long temp = 1;
        for (int i = 0; i < 64; i++)
        {
            if ((temp & tagsFlag) == temp)
            {
                result.add(temp);
            }
            temp <<= 1;
        }
        
        return result;
    }
    
    /**
     * Reads the in-use bit mask from column 1 of the first flags row. An empty cursor leaves the
     * mask at 0, and a failed query returns 0 straight away.
     */
    public long getNewTagFlag()
    {
        long result = 0;
        long tagsFlag = 0;
        Cursor cursor = null;
        try
        {
            cursor = mResolver.query(AlbumsProvider.TAGS_FLAG_URI, null, null, null, null);
            
            if (null == cursor)
            {
                Debugger.w(TAG, "query fail: " + AlbumsProvider.TAGS_FLAG_URI);
                return result;
            }
            if (cursor.moveToFirst()) {
                tagsFlag = cursor.getLong(1);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // the first bit not yet in use becomes the new flag
        long temp = 1;
        // For example, a mask of 7 (binary 111) gives 8. If all 64 bits are taken, no bit is free
        // and the result stays 0, which newTag treats as failure.
        for (int i = 0; i < 64; i++) {
            if ((temp & tagsFlag) == 0) {
                result = temp;
                break;
            }
            temp <<= 1;
        }
        return result;
    }
    
    /**
     * Returns the new flag, or 0 when no bit is free, in which case nothing is inserted or
     * registered.
     */
    public long newTag(String tagName)
    {
        long tagFlag = getNewTagFlag();
        
        if (0 == tagFlag)
        {
            return 0;
        }
        
        ContentValues cv = new ContentValues();
        cv.put(FIELD_TAG_NAME, tagName);
        cv.put(FIELD_TAG_FLAG, tagFlag);
        cv.put(FIELD_TIME, System.currentTimeMillis());
        ContentUris.parseId(mResolver.insert(AlbumsProvider.TAGS_URI, cv));
        
        // The same ContentValues is reused, so it must be cleared first, or the name, flag and
        // time would be sent along with the "add" registration.
        cv.clear();
        cv.put("add", String.valueOf(tagFlag));
        mResolver.update(AlbumsProvider.TAGS_FLAG_URI, cv, null, null);
        
        return tagFlag;
    }
    
    /**
     * Matches rows by flag, not id, and returns true whatever the update count is.
     */
    public boolean renameTag(long tagFlag, String newTagName)
    {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_TAG_NAME, newTagName);
        mResolver.update(AlbumsProvider.TAGS_URI, cv,
                FIELD_TAG_FLAG + "=" + tagFlag, null);
        return true;
    }
    
    /**
     * 
     * @param tagFlag
     * @param ids
     *            id of pictures that tags going to remove
     */
    public void removePictureTag(long tagFlag, int[] ids)
    {
        updatePictureTag(mAndroidContext, "deleteTag", tagFlag, ids);
        //nearest tagged pic
        SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(mAndroidContext);
        // The stored long is cut down to int so it can be compared with the int ids below.
        int id = (int)pres.getLong(KEY_NEAREST_TAGED_PIC_PATH, 0); 
        if (id > 0) {
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    // The loop does not stop at a match; a repeated id only resets the preferences
                    // again.
                    if (ids[i] == id) {
                        pres.edit().putLong(KEY_NEAREST_TAGED_PIC_PATH, 0).commit(); //reset
                        pres.edit().putLong(KEY_NEAREST_TAGED_PIC_TAG, 0).commit();
                    }
                }
            }
        }
    }
    
    public void removeAllPictureTag(long tagFlag)
    {
        removeAllPictureTag(mAndroidContext, tagFlag);
    }

    /**
     * Passing null ids makes updatePictureTag send no selection, so the update covers every image.
     * The nearest-picture preferences are cleared only when their stored flag equals tagFlag.
     */
    public static void removeAllPictureTag(Context context, long tagFlag)
    {
        updatePictureTag(context, "deleteTag", tagFlag, null);
        SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(context);
        long nearrestTagFlag = pres.getLong(KEY_NEAREST_TAGED_PIC_TAG, 0); 
        if (nearrestTagFlag == tagFlag) {
            pres.edit().putLong(KEY_NEAREST_TAGED_PIC_PATH, 0).commit();
            pres.edit().putLong(KEY_NEAREST_TAGED_PIC_TAG, 0).commit();
        }
    }

    /**
     * 
     * @param tagFlag
     * @param ids
     *            ids of pictures which need to be added tag with indicated tag flag
     */
    public void addPictureTag(long tagFlag, int[] ids)
    {
        // ids must be non-null and non-empty, because its first element becomes the new nearest
        // tagged picture, with tagFlag as its tag.
        updatePictureTag(mAndroidContext, "addTag", tagFlag, ids);
        //nearest tagged pic
        SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(mAndroidContext);
        pres.edit().putLong(KEY_NEAREST_TAGED_PIC_PATH, ids[0]).commit();
        pres.edit().putLong(KEY_NEAREST_TAGED_PIC_TAG, tagFlag).commit();
     }

    /**
     * 
     * @param type
     *            "addTag" or "deleteTag"
     * @param tagFlag
     * @param ids
     *            id of pictures to update, or null for all pictures
     */
    private static int updatePictureTag(Context context, String type, long tagFlag, int[] ids)
    {
        // The operation name becomes the query parameter key and the flag its value; an "addTag"
        // with flag 4 appends addTag=4 to the images URI.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter(type,
                String.valueOf(tagFlag)).build();
        ContentValues cv = new ContentValues();
        // Always writes the same fixed DESCRIPTION value built from the column name; the tag
        // change itself is carried by the URI parameter.
        cv.put(MediaStore.Images.Media.DESCRIPTION, MediaStore.Images.Media.DESCRIPTION + "||#7:");
        StringBuilder sb = null;
        if (null != ids && 0 != ids.length)
        {
            sb = new StringBuilder();
            sb.append(" _id in ( ");
            // Builds an id list; ids {3, 8} give " _id in ( 3,8 )" once the trailing comma is
            // removed by deleteCharAt.
            for (int i = 0; i < ids.length; i++) {
                sb.append(ids[i]).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(" )");
        }
        // A null selection is sent when ids is null or empty. Returns the provider's updated-row
        // count, which the callers here ignore.
        int ret = context.getContentResolver().update(uri, cv,
                        sb != null ? sb.toString() : null
                ,null);
        return ret;
    }
    
    /**
     * Clears both nearest-picture preferences and then calls removeAllPictureTag with -1, which in
     * two's complement has all 64 bits set. A null context does nothing.
     */
    public static void backgroundSynchron(Context context) {
        if (context != null){
            SharedPreferences pres = PreferenceManager
                    .getDefaultSharedPreferences(context);
            pres.edit().putLong(KEY_NEAREST_TAGED_PIC_PATH, 0).commit(); //reset
            pres.edit().putLong(KEY_NEAREST_TAGED_PIC_TAG, 0).commit();
            removeAllPictureTag(context, -1);
        }
    }

    /**
     * Returns the DATA path of the stored nearest picture only when that image still exists and is
     * at least 360 by 360. Otherwise it returns an empty string, never null.
     */
    public static String getNearestPicture(Context context)
    {
        String result = "";
        SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(context);
        long id = pres.getLong(KEY_NEAREST_TAGED_PIC_PATH, 0);
        if (id > 0) {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media.DATA},
                    MediaStore.Images.Media._ID + " = ?" + " AND " + MediaStore.Images.Media.WIDTH + " >= ?" + " AND "
                    + MediaStore.Images.Media.HEIGHT + " >= ?",
                    new String[]
                    { String.valueOf(id), String.valueOf(FILTER_WIDTH), String.valueOf(FILTER_HEIGHT)},
                    null);
            if (null == cursor)
            {
                Debugger.w(TAG, "query fail: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            else
            {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the stored image id without checking that the image still exists; 0 means none is
     * recorded.
     */
    public static long getNearestPictureId(Context context)
    {
        SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(context);
        return pres.getLong(KEY_NEAREST_TAGED_PIC_PATH, 0); 
    }
    
    /**
     * Loads the "tagflags" column for one image into mPhotoTagFlags. A non-positive id or a failed
     * query leaves the old value, and a missing row sets it to 0.
     */
    public void setPhotoTags(Context context, int photoid)
    {
        long result = 0;
        long id = photoid;
        if (id > 0) {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"tagflags"},
                    MediaStore.Images.Media._ID + " = " + id,
                    null,
                    null);
            if (null == cursor)
            {
                Debugger.w(TAG, "query fail: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            else
            {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                mPhotoTagFlags = result;
            }
        }
    }
    
    public long getPhotoTagsFlag()
    {
        return mPhotoTagFlags;
    }
    
    /**
     * True only when an id is stored and MediaStore still has an image row with that id; no size
     * filter applies here, unlike getNearestPicture.
     */
    public static boolean nearestTaggedPicExist(Context context)
    {
        boolean result = false;
        SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(context);
        long id = pres.getLong(KEY_NEAREST_TAGED_PIC_PATH, 0);
        if (id > 0) {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media._ID + " = " + id,
                    null,
                    null);
            if (null == cursor)
            {
                Debugger.w(TAG, "query fail: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            else {
                if (cursor.getCount() > 0) {
                    result = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the bucket id (cursor column 1) of the stored nearest picture as a string, or null
     * if none is stored or the row is gone.
     */
    public static String getTaggedPicBucketId(Context context)
    {
        String bucket_id = null;
        SharedPreferences pres = PreferenceManager
                .getDefaultSharedPreferences(context);
        long id = pres.getLong(KEY_NEAREST_TAGED_PIC_PATH, 0);
        if (id > 0) {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID},
                    MediaStore.Images.Media._ID + " = " + id,
                    null,
                    null);
            if (null == cursor)
            {
                Debugger.w(TAG, "query fail: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            else
            {
                if (cursor.moveToFirst()) {
                    bucket_id = cursor.getString(1);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bucket_id;
    }
    public static boolean isHideDir(Context context, String bucket_id)
    {
        // Null or blank bucket ids give false before LocalAlbumSet is consulted.
        return (bucket_id != null) && !(bucket_id.trim().equals("")) && LocalAlbumSet.isHideDir(context.getContentResolver(), bucket_id);
    }

    /**
     * Turns a tag name into a 64-bit key by taking the CRC-64 of its bytes; a null or empty name
     * gives 0.
     */
    public static long translateTagName2Key(String tagName)
    {
        long result = 0;
        if (tagName != null && !tagName.equals("")) {
            byte[] nameBytes = GalleryUtils.getBytes(tagName);
            result = Utils.crc64Long(nameBytes);
        }
        return result;
    }

    /**
     * Returns true and shows a toast when a tag with this exact name exists. A failed query also
     * returns true, so callers treat the name as unavailable.
     */
    public boolean tagExist(String Name)
    {
        boolean result = false;
        Cursor cursor = mResolver.query(AlbumsProvider.TAGS_URI, mProjection,
                FIELD_TAG_NAME + " = ?", new String[] { Name }, null);
                        
        if (null == cursor) {
            Debugger.w(TAG, "query fail: " + AlbumsProvider.TAGS_URI);
            result = true;
        } else {
            try {
                if (cursor.getCount() > 0) {
                    Toast.makeText(mAndroidContext, R.string.tag_exist, Toast.LENGTH_SHORT).show();
                    result = true;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Same check as the name version but matched on row id, with the same toast and the same true
     * result on a failed query.
     */
    private boolean tagExist(long id)
    {
        boolean result = false;
        Cursor cursor = mResolver.query(AlbumsProvider.TAGS_URI, mProjection,
                FIELD_ID + " = " + id, null, null);
                        
        if (null == cursor) {
            Debugger.w(TAG, "query fail: " + AlbumsProvider.TAGS_URI);
            result = true;
        } else {
            try {
                if (cursor.getCount() > 0) {
                    Toast.makeText(mAndroidContext, R.string.tag_exist, Toast.LENGTH_SHORT).show();
                    result = true;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
}
