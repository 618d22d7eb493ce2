/*
 * Keeps the shown name as a StringTexture that is rebuilt only when the name changes. It tracks a
 * press across the tap-down, long-tap and tap-up calls so that only a short tap can open the
 * rename dialog. The tag flag and the data manager must be set before a tap, because the dialog
 * opens only for a tag found in the manager. destory frees the texture when the bar is dropped.
 */
package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.TagDataLoader;
import com.oppo.gallery3d.data.TagDataManager;

// The bar under the tag strip with the name of the tag shown. The tag view draws it through
// renderTagStringLeft and passes it the touches on it: a tap on the name of a tag of the user's
// opens a dialog to rename it, and the listener hears when the name has changed.
public class TagStringView extends GLView {
    private static final String TAG = "TagStringView";

    private final GalleryActivity mActivity;
    private final int mHeight;
    private final int mTextSize;
    private final int mTextLeftMargin;
    private final int mBackgroundColor;
    private final int mTextColor;
    private String mTagString;
    private StringTexture mTagTexture;
    private long mTagFlag;
    private TagDataManager mDataManager;
    private Listener mListener;
    private boolean mDeleteMode = false;
    private boolean mPressed = false;
    private boolean mLongPressed = false;

    public interface Listener {
        void onUp(boolean followedByLongPress);
    }

    public TagStringView(GalleryActivity activity, String tagString) {
        mActivity = activity;
        mHeight = activity.getResources().getDimensionPixelSize(R.dimen.tag_string_height);
        mTextSize = activity.getResources().getDimensionPixelSize(R.dimen.tag_album_title_size);
        mTextLeftMargin = activity.getResources()
                .getDimensionPixelSize(R.dimen.timer_album_title_left_margin);
        mBackgroundColor = activity.getResources().getColor(R.color.tag_scrollview_bgColor);
        mTextColor = activity.getResources().getColor(R.color.tag_scrollview_textColor);
        updateTagString(tagString);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void updateTagString(String tagString) {
        // Null and an unchanged name are ignored, so the same text never rebuilds the texture.
        if (tagString == null || tagString.equals(mTagString)) {
            return;
        }
        mTagString = tagString;
        if (mTagTexture != null) {
            // The old texture is recycled before it is replaced, so its resources do not outlive
            // the name.
            mTagTexture.recycle();
        }
        mTagTexture = StringTexture.newInstance(tagString, mTextSize, mTextColor);
        invalidate();
    }

    public void setTagFlag(long tagFlag) {
        mTagFlag = tagFlag;
    }

    public void setDataManager(TagDataManager dataManager) {
        mDataManager = dataManager;
    }

    public void enterDeleteMode() {
        mDeleteMode = true;
    }

    public void leaveDeleteMode() {
        mDeleteMode = false;
    }

    public int getTop() {
        return mBounds.top;
    }

    @Override
    public int getHeight() {
        // Before layout the bounds are empty, so the resource height is reported; after layout,
        // the laid-out height.
        return mBounds.isEmpty() ? mHeight : super.getHeight();
    }

    public void onSingleTapDown(int x, int y) {
        mPressed = true;
        mLongPressed = false;
    }

    public void onLongTap(int x, int y) {
        // A long tap only counts when it follows a tap-down on this bar.
        if (mPressed) {
            mLongPressed = true;
        }
    }

    public void onSingleTapUp(int x, int y) {
        if (!mPressed) {
            return;
        }
        // Clearing the press means a second tap-up without a new tap-down does nothing.
        mPressed = false;
        // A long press, delete mode or a default tag ends the gesture without a dialog.
        if (mLongPressed || mDeleteMode || !isUserTag()) {
            return;
        }
        EditDialogComment dialog = new EditDialogComment(mActivity);
        dialog.setListener(new EditDialogComment.Listener() {
            @Override
            public void onOk(String text) {
                String name = text.trim();
                // A name that is empty after trimming, is unchanged, or belongs to another tag
                // leaves everything as is; for example, "  Trip " becomes "Trip" and is refused if
                // a tag "Trip" exists.
                if (name.length() == 0 || name.equals(mTagString) || mDataManager.tagExist(name)) {
                    return;
                }
                mDataManager.renameTag(mTagFlag, name);
                updateTagString(name);
                if (mListener != null) {
                    // The long-press flag is read as it stands when OK is pressed.
                    mListener.onUp(mLongPressed);
                }
            }
        });
        dialog.show(R.string.edit_tag, mTagString);
    }

    // The default tags keep the names the app gives them.
    private boolean isUserTag() {
        if (mDataManager == null) {
            // Without a data manager no tag can be looked up, so nothing is renamable.
            return false;
        }
        for (TagDataLoader.DataEntry entry : mDataManager.getTags()) {
            if (entry.mTagFlag == mTagFlag) {
                // A tag with the force flag set is one of the default tags.
                return entry.mIsForce != TagDataLoader.DATA_ENTRY_IS_FORCE;
            }
        }
        // A flag that matches none of the manager's tags is treated as not renamable.
        return false;
    }

    // Draws the bar with the name at its left; the canvas is already at the bar's top.
    public void renderTagStringLeft(GLCanvas canvas, int scrollY) {
        int width = getWidth();
        int height = getHeight();
        // The background covers the whole bar first, so the text sits on a solid fill.
        canvas.fillRect(0, 0, width, height, mBackgroundColor);
        if (mTagTexture != null) {
            // Centres the text vertically: a bar 60 high with a texture 24 high draws at y 18.
            mTagTexture.draw(canvas, mTextLeftMargin, (height - mTagTexture.getHeight()) / 2);
        }
    }

    public void destory() {
        if (mTagTexture != null) {
            mTagTexture.recycle();
            // Nulling the field stops rendering from drawing it and keeps updateTagString from
            // recycling it twice.
            mTagTexture = null;
        }
    }
}
