package com.oppo.gallery3d.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.TagDataManager;
import com.oppo.gallery3d.data.TagDayTimerShaft;
import com.oppo.gallery3d.data.TagDaysTimerShaft;
import com.oppo.gallery3d.ui.EditDialogComment;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.TagMonthSlotView;
import com.oppo.gallery3d.ui.TagScrollView;
import com.oppo.gallery3d.ui.TagTimerShaftSelectionManager;
import com.oppo.gallery3d.ui.TouchScrollView;
import com.oppo.widget.OppoOptionMenuBar;

// The tag page: the strip of tags, the name of the tag shown and its photos by day
// ("/local/tags/<flag>") in a TagMonthSlotView. The strip's add entry creates a tag; a long press
// on a tag of the user's starts delete mode, where the tag can be deleted, until Back. A tag with
// no photo shows the big add button, which opens the add-tag screen; the menu opens it too.
public class TagTimerShaftPage extends ActivityState implements TagMonthSlotView.Listener,
        TagScrollView.TagIndexChangeListener {
    private static final String TAG = "TagTimerShaftPage";
    private static final String TAGS_PATH = "/local/tags/";

    private TagDataManager mTagDataManager;
    private TagDaysTimerShaft mMonth;
    private TagMonthSlotView mTagView;
    private TouchScrollView mScrollBar;
    private TagTimerShaftSelectionManager mSelectionManager;
    private long mTagFlag;
    private boolean mDeleteMode = false;
    private boolean mHasPhoto = false;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            TimerShaftPage.layoutPane(mActivity, mTagView, mScrollBar, right - left, bottom - top);
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        mTagDataManager = new TagDataManager(mActivity.getAndroidContext());
        mSelectionManager = new TagTimerShaftSelectionManager(mActivity);
        mTagView = new TagMonthSlotView(mActivity, mRootPane,
                TimerShaftPage.createDaySpec(mActivity.getResources()), createTagSpec());
        mScrollBar = new TouchScrollView(mActivity);
        mRootPane.addComponent(mTagView);
        mRootPane.addComponent(mScrollBar);
        mTagView.setSelectionManager(mSelectionManager);
        mTagView.setListener(this);
        mTagView.setTagDataManager(mTagDataManager);
        mTagView.setTagIndexChangeListener(this);
        mTagView.setScrollBar(mScrollBar);
        // the first tag of the strip is shown first
        TagDataLoader.DataEntry first = mTagDataManager.getTags().get(0);
        onClickTag(first.mTagFlag);
        mTagView.initTagStringView(first.mTagFlag, first.mTagName);
    }

    private TagScrollView.Spec createTagSpec() {
        Resources res = mActivity.getResources();
        TagScrollView.Spec spec = new TagScrollView.Spec();
        spec.slotWidth = res.getDimensionPixelSize(R.dimen.tag_scrollview_slot_w);
        spec.slotHeight = res.getDimensionPixelSize(R.dimen.tag_scrollview_slot_h);
        spec.slotGap = res.getDimensionPixelSize(R.dimen.tag_scrollview_gap);
        spec.topPadding = res.getDimensionPixelSize(R.dimen.tag_scrollview_topPadding);
        spec.horizontalPadding =
                res.getDimensionPixelSize(R.dimen.tag_scrollview_horizontalPadding);
        spec.textTopMargin = res.getDimensionPixelSize(R.dimen.tag_scrollview_textTopMargin);
        spec.deleteBtnSize = res.getDimensionPixelSize(R.dimen.tag_scrollview_deleteBtnSize);
        spec.stringTextSize = res.getDimensionPixelSize(R.dimen.tag_scorllview_textSize);
        spec.countStringColor = res.getColor(R.color.tag_scrollview_textColor);
        spec.backgroud = res.getColor(R.color.tag_scrollview_bgColor);
        spec.height = res.getDimensionPixelSize(R.dimen.tag_scrollview_height);
        return spec;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentPane(mRootPane);
        mTagView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTagView.pause();
        // the timeline below has no menu items
        mActivity.getOppoOptionMenuBar().setMajorOperationVisibility(View.GONE);
    }

    // The menu's add item stands in for the big add button while the tag has photos; the menu
    // helper knows no tag item, so the page enables it.
    @Override
    protected void onUpdateMenu() {
        setOptionMenu(R.menu.tag_add, 0);
        OppoOptionMenuBar bar = mActivity.getOppoOptionMenuBar();
        bar.setMenuItemEnabled(R.id.action_add_tagphoto, true);
        bar.setMenuItemVisible(R.id.action_add_tagphoto, mHasPhoto);
        super.onUpdateMenu();
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_tagphoto) {
            mActivity.startActivity(new Intent(TagAddPhotoPage.ACTION_ADD_TAG)
                    .setType("*/*").putExtra("tagIndex", mTagFlag));
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTagView.destroy();
    }

    @Override
    protected void onBackPressed() {
        if (mDeleteMode) {
            mDeleteMode = false;
            mTagView.tagLeaveDeleteMode();
        } else if (!TimerShaftPage.leaveSelectionMode(mSelectionManager, mTagView)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSingleTapUp(TagDayTimerShaft day, MediaItem item, int index) {
        TimerShaftPage.tapPhoto(mActivity, mSelectionManager, mTagView, day, item, index);
    }

    @Override
    public void onLongTap(TagDayTimerShaft day, MediaItem item) {
        TimerShaftPage.longTapPhoto(mSelectionManager, mTagView, day, item);
    }

    // Shows the photos of the tag.
    @Override
    public void onClickTag(long tagFlag) {
        mTagFlag = tagFlag;
        mData.putString(TimerShaftPage.KEY_MEDIA_PATH, TAGS_PATH + tagFlag);
        mMonth = (TagDaysTimerShaft) mActivity.getDataManager()
                .getMediaSet(TAGS_PATH + tagFlag);
        // the view counts the days of the tag shown again
        mTagView.reset();
        mTagView.setData(mMonth);
    }

    @Override
    public void onHasPhoto(boolean hasPhoto) {
        if (mHasPhoto == hasPhoto) {
            return;
        }
        mHasPhoto = hasPhoto;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isUpdateMenuEnable()) onUpdateMenu();
            }
        });
    }

    @Override
    public void onTagIndexChange(long tagMask, long addTagMask, int position) {
        Log.i(TAG, "onTagIndexChange " + tagMask + " at " + position);
    }

    // The strip's add entry: a new tag of the name entered takes the entry's place and is shown.
    @Override
    public void onClickCreateTag(final int position) {
        EditDialogComment dialog = new EditDialogComment(mActivity);
        dialog.setListener(new EditDialogComment.Listener() {
            @Override
            public void onOk(String text) {
                String name = text.trim();
                if (name.length() == 0 || mTagDataManager.tagExist(name)) {
                    return;
                }
                long tagFlag = mTagDataManager.newTag(name);
                if (tagFlag == 0) {
                    Toast.makeText(mActivity, R.string.tag_reach_max_count, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                mActivity.getGLRoot().lockRenderThread();
                try {
                    mTagView.updateTagScrollView();
                    mTagView.setCreateTagIndex(position);
                    mTagView.updateTagAddBtnAndStr(tagFlag, name);
                    onClickTag(tagFlag);
                } finally {
                    mActivity.getGLRoot().unlockRenderThread();
                }
            }
        });
        dialog.show(R.string.new_tag, "");
        dialog.getEditText().setHint(R.string.new_tag);
    }

    // A long press on a tag of the user's put the strip in delete mode; the name bar follows.
    @Override
    public void onLongTapTag() {
        mDeleteMode = true;
        mTagView.tagEnterDeleteMode();
    }
}
