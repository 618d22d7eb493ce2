/*
 * Checks TagDataManager's tag list and picture tagging against the media store. Each tag owns one
 * bit flag, and a picture's tagflags column holds the OR of its tags' bits. Adding, removing and
 * clearing a tag change only that bit, and the manager's lookups of the nearest tagged picture and
 * the tagged bucket are checked along the way.
 */
package com.oppo.gallery3d.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.oppo.gallery3d.TestMedia;
import com.oppo.gallery3d.app.TagDataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TagDataManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final TagDataManager mManager = new TagDataManager(mContext);

    /**
     * Renders each tag as "name:flag", comma-joined in the order getTags returns them.
     */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (TagDataLoader.DataEntry entry : mManager.getTags()) {
            names.append(names.length() == 0 ? "" : ",").append(entry.mTagName).append(':').append(entry.mTagFlag);
        }
        return names.toString();
    }

    /**
     * Reads the tagflags bit mask of one image row by its _id.
     */
    private long tagFlags(int id) {
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"tagflags"}, "_id=" + id, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void createRenameAndDeleteTags() {
        // Five built-in tags already use flags 1, 2, 4, 8 and 16, so the first new tag gets the
        // next bit, 32.
        assertEquals(32, mManager.newTag("Pets"));
        assertTrue(mManager.tagExist("Pets"));
        mManager.renameTag(32, "Cats");
        assertEquals("Food:1,Travel:2,Love:4,Friends:8,Family:16,Cats:32", names());
        ArrayList<TagDataLoader.DataEntry> tags = mManager.getTags();
        // Deleting Travel (flag 2) frees its bit, and the next new tag, Work, is expected to take
        // 2 rather than 64.
        mManager.deleteTag(tags.get(1).mID, tags.get(1).mTagFlag);
        assertFalse(mManager.tagExist("Travel"));
        assertEquals(2, mManager.newTag("Work"));
        // Once every tag is gone, built-ins included, the first new tag starts again at 1.
        for (TagDataLoader.DataEntry entry : mManager.getTags()) {
            mManager.deleteTag(entry.mID, entry.mTagFlag);
        }
        assertEquals(1, mManager.newTag("First again"));
    }

    @Test
    public void tagAndUntagPicturesAndFindTheNearestTagged() throws Exception {
        File dir = TestMedia.folder("Camera");
        TestMedia.jpeg(dir, "a.jpg", 400, 400, 1000000L);
        File small = TestMedia.jpeg(dir, "b.jpg", 100, 100, 2000000L);
        TestMedia.index(mContext, dir);
        assertEquals(0, TagDataManager.getNearestPictureId(mContext));

        // Bits combine by OR: picture 1 gets 8 | 4 = 12 and picture 2 gets 8.
        mManager.addPictureTag(8, new int[] {1, 2});
        mManager.addPictureTag(4, new int[] {1});
        assertEquals(12, tagFlags(1));
        assertEquals(8, tagFlags(2));
        assertEquals(1, TagDataManager.getNearestPictureId(mContext));
        assertTrue(TagDataManager.getNearestPicture(mContext).endsWith("a.jpg"));
        // Loads picture 1's flags into the manager, which then reports the same 12.
        mManager.setPhotoTags(mContext, 1);
        assertEquals(12, mManager.getPhotoTagsFlag());

        // Removing tag 8 from picture 1 clears only that bit: 12 & ~8 = 4.
        mManager.removePictureTag(8, new int[] {1});
        assertEquals(4, tagFlags(1));
        assertEquals(0, TagDataManager.getNearestPictureId(mContext));
        // Clears bit 8 on every picture, so picture 2 drops from 8 to 0.
        mManager.removeAllPictureTag(8);
        assertEquals(0, tagFlags(2));

        mManager.addPictureTag(8, new int[] {2});
        assertEquals("", TagDataManager.getNearestPicture(mContext));
        assertFalse(TagDataManager.isHideDir(mContext, TagDataManager.getTaggedPicBucketId(mContext)));
        // Expected to leave the image file on disk.
        assertTrue(small.exists());
    }
}
