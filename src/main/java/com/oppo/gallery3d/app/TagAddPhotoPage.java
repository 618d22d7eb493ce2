package com.oppo.gallery3d.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MediaObject;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.util.ArrayList;

// The add-tag screen: the timeline in selection mode. Done gives the chosen pictures the tag of
// the request and closes the screen; Back closes it without a change.
public class TagAddPhotoPage extends TimerShaftPage {
    private static final String TAG = "TagAddPhotoPage";
    public static final String ACTION_ADD_TAG = "com.oppo.gallery3d.addtag";
    public static final String KEY_TAG_FLAG = "tag-flag";

    private long mTagFlag;

    private final OppoOptionMenuBar.OnOptionsItemSelectedListener mMenuListener =
            new OppoOptionMenuBar.OnOptionsItemSelectedListener() {
        @Override
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            if (item.getItemId() == R.id.action_tag_add_choose) {
                addPictureTag();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);
        mTagFlag = data.getLong(KEY_TAG_FLAG);
        mSelectionManager.enterSelectionMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OppoOptionMenuBar bar = mActivity.getOppoOptionMenuBar();
        bar.setMenuItems(R.menu.tag_add_photo);
        bar.setOnOptionsItemSelectedListener(mMenuListener);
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
