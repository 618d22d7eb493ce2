package com.oppo.gallery3d.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MediaObject;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.data.TagDataManager;

import java.util.ArrayList;

// The add-tag screen: the timeline in selection mode. Done gives the chosen pictures the tag of
// the request and closes the screen; Back closes it without a change.
public class TagAddPhotoPage extends TimerShaftPage {
    private static final String TAG = "TagAddPhotoPage";
    public static final String ACTION_ADD_TAG = "com.oppo.gallery3d.addtag";
    public static final String KEY_TAG_FLAG = "tag-flag";

    private long mTagFlag;

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);
        mTagFlag = data.getLong(KEY_TAG_FLAG);
        mSelectionManager.enterSelectionMode();
    }

    // The menu helper knows no tag item, so the page enables Done.
    @Override
    protected void onUpdateMenu() {
        setOptionMenu(R.menu.tag_add_photo, 0);
        mActivity.getOppoOptionMenuBar().setMenuItemEnabled(R.id.action_tag_add_choose, true);
        super.onUpdateMenu();
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_tag_add_choose) {
            addPictureTag();
            return true;
        }
        return false;
    }

    @Override
    protected void onBackPressed() {
        mActivity.finish();
    }

    // The picker stays a picker: its banner does not open the tag page.
    @Override
    public void onClickTagEntryPoint() {
    }

    private void addPictureTag() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (DayTimerShaft day : mMonth.getSubMediaSet()) {
            for (Path path : mSelectionManager.getSelectionManager(day).getSelected(false)) {
                MediaObject object = mActivity.getDataManager().getMediaObject(path);
                if (object instanceof LocalImage) {
                    ids.add(((LocalImage) object).id);
                }
            }
        }
        Log.i(TAG, "tag " + mTagFlag + " for " + ids);
        if (!ids.isEmpty()) {
            int[] array = new int[ids.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ids.get(i);
            }
            new TagDataManager(mActivity.getAndroidContext()).addPictureTag(mTagFlag, array);
            mActivity.setResult(Activity.RESULT_OK);
        }
        mActivity.finish();
    }
}
