/*
 * Shows, edits and stores the text comment for one day of the timeline, drawn on a GL canvas. The
 * constructor takes the comment cached on the day object, or, if it is empty, loads it from the
 * albums provider in a thread-pool job, keyed by the day's start time. After construction,
 * updateComment changes mComment and hasComment, writes the value back to the day object and
 * increments mCommentVersion. onMeasure uses that version and the parent size to decide when to
 * re-split the text into lines, and renderComment then builds one string texture per line. Edits
 * go from onClick through a dialog whose OK listener writes to the provider, updates the comment
 * and invalidates the parent view.
 */
package com.oppo.gallery3d.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.DayTimerShaft;
import com.oppo.gallery3d.provider.AlbumsProvider;
import com.oppo.gallery3d.util.TextUtil;
import com.oppo.gallery3d.util.ThreadPool;
import com.oppo.gallery3d.util.UpdateHelper;

import java.util.ArrayList;

public class CommentView {

    private static final String TAG = "CommentView";
    /**
     * Only the comment column is read, so updateFromDB's getString(0) returns that column.
     */
    private static final String[] PROJECTION = new String[] {
        "comment"
    };
    private final GalleryActivity mActivity;
    private final long mTime;
    private LayoutKeeper mLayoutKeeper;
    private final GLView mParentGLView;

    private final ResourceTexture mIcon;
    private final ResourceTexture mIconDisable;
    private final ResourceTexture mHighlightIcon;
    private final ResourceTexture mHighlightIconDisable;

    private final StringTexture mDisableComment;
    private final StringTexture mEnableComment;

    private int mBoxHeight;
    private int mBoxWidth;
    private final DayTimerShaft mDayTimerShaft;
    private boolean hasComment;
    private String mComment;
    private boolean mEnable = true;
    private ArrayList<String> mSplit;
    /**
     * Holds one texture per line of mSplit in the current enabled or disabled colour. It is
     * emptied whenever the lines or the enable state change, so renderComment rebuilds it.
     */
    private ArrayList<StringTexture> mCommentList = new ArrayList<StringTexture>();
    /**
     * Starts at -1 and is incremented only when the comment actually changes, so LayoutKeeper can
     * tell that a new measure is needed.
     */
    private long mCommentVersion;
    private final Spec mSpec;

    private EditDialogComment mEditDialog;
    private EditDialogComment.Listener mListener = new EditDialogComment.Listener() {
        @Override
        public void onOk(String comment) {
            // Reads the stored value again instead of using mComment, so the write can choose
            // between update and insert by what the provider holds now. If the stored text already
            // equals the new text, nothing is written or redrawn.
            String commentFormDB = updateFromDB();
            if (!Utils.equals(comment, commentFormDB)) {
                // A non-null stored value makes updateCommentToDB update the existing row; null
                // makes it insert a new row.
                updateCommentToDB(commentFormDB, comment);
                updateComment(comment);
                mParentGLView.invalidate();
            }
        }
    };

    // onCommentChangeListener.onCommentChange may be called in UI thread or background thread.
    private onCommentChangeListener mOnCommentChangeListener;

    public interface onCommentChangeListener {
        public void onCommentChange();
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each pair of newlines is reduced to one. For example, "a\n\n\nb" becomes "a\n\nb",
            // which still holds a pair that a later call of this watcher can reduce.
            if (s.toString().contains("\n\n")) {
                mEditDialog.getEditText().setText(s.toString().replaceAll("\n\n", "\n"));
            }
        }
    };

    public static class Spec {
        public int commentLeftMargin;
        public int commentTopMargin;
        public int contentColor;
        public int disableColor;
        public int fontSize;
        public int fontColor;
    }

    /**
     * Remembers the width, height and comment version of the last measure, and uses UpdateHelper
     * to store the new values and report whether a new layout is due.
     */
    private class LayoutKeeper {
        private int parentWidth = -1;
        private int parentHeight = -1;
        private long version = -1;
        public boolean isUpdated(int parentWidth, int parentHeight, long version) {
            UpdateHelper uh = new UpdateHelper();
            this.parentWidth = uh.update(this.parentWidth, parentWidth);
            this.parentHeight = uh.update(this.parentHeight, parentHeight);
            this.version = uh.update(this.version, version);
            return uh.isUpdated();
        }
    }

    public CommentView(GalleryActivity activity, DayTimerShaft day, Spec spec,
            GLView parent, TimerShaftCommonTexture commonTexture) {
        mActivity = activity;
        mDayTimerShaft = day;
        // The day's start time is the key of the comment row in every query, update and insert.
        mTime = day.getStartTime();
        mSpec = spec;
        mParentGLView = parent;

        mIcon = commonTexture.getResourceTexture(R.drawable.comment);
        mHighlightIcon = commonTexture.getResourceTexture(R.drawable.comment_highlight);
        mIconDisable = commonTexture.getResourceTexture(R.drawable.comment_disable);
        mHighlightIconDisable = commonTexture
                .getResourceTexture(R.drawable.comment_highlight_disable);
        mDisableComment = commonTexture
                .getDisableComment(mSpec.fontSize, mSpec.disableColor);
        mEnableComment = commonTexture.getEnableComment(mSpec.fontSize, mSpec.fontColor);
        mLayoutKeeper = new LayoutKeeper();
        mCommentVersion = -1;
        mComment = day.getComment();
        // A non-empty cached comment skips the provider read.
        if (mComment != null && !mComment.equals("")) {
            hasComment = true;
        } else {
            hasComment = false;
            // mComment will be updated in background.
            mActivity.getThreadPool().submit(new ThreadPool.Job<Void>() {
                @Override
                public Void run(ThreadPool.JobContext jc) {
                    // Runs on a pool thread. updateComment takes the lock on this object, and the
                    // change listener can then fire on this pool thread.
                    updateComment(updateFromDB());
                    return null;
                }
            });
        }
    }

    /**
     * Empty or null input is normalized to mComment == null with hasComment false. The day object
     * is written, the version incremented and the listener called only when something differs. For
     * example, passing "" while mComment is already null changes nothing and fires no callback.
     */
    private void updateComment(String comment) {
        boolean changed = false;
        synchronized (this) {
            String oldComment = mComment;
            boolean oldHasCommemt = hasComment;
            if (comment != null && !comment.equals("")) {
                hasComment = true;
                mComment = comment;
            } else {
                hasComment = false;
                mComment = null;
            }
            if (!Utils.equals(Boolean.valueOf(oldHasCommemt), Boolean.valueOf(hasComment))
                    || !Utils.equals(oldComment, mComment)) {
                mDayTimerShaft.setComment(mComment);
                mCommentVersion++;
                changed = true;
            }
        }
        // The listener is called after leaving the synchronized block, so it runs without holding
        // this object's lock.
        if (changed && mOnCommentChangeListener != null) {
            mOnCommentChangeListener.onCommentChange();
        }
    }

    /**
     * Only reads. It returns the comment of the first row whose time matches, or null when there
     * is no cursor or no row. The cursor is closed on every path.
     */
    private String updateFromDB() {
        Cursor cursor = mActivity.getAndroidContext().getContentResolver()
                .query(
                        AlbumsProvider.COMMENT_URI,
                        PROJECTION, "time = " + mTime, null, null);
        if (cursor == null) {
            Utils.closeSilently(cursor);
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        return null;
    }

    /**
     * With no stored comment, a new row carrying the comment and the time is inserted. Otherwise,
     * rows whose time matches are updated.
     */
    private void updateCommentToDB(String oldComment, String comment) {
        if (oldComment != null) {
            ContentValues value = new ContentValues();
            value.put("comment", comment);
            mActivity.getAndroidContext().getContentResolver()
                    .update(AlbumsProvider.COMMENT_URI,
                            value, "time = " + mTime, null);
        } else {
            ContentValues value = new ContentValues();
            value.put("comment", comment);
            value.put("time", Long.valueOf(mTime));
            mActivity.getAndroidContext().getContentResolver()
                    .insert(AlbumsProvider.COMMENT_URI, value);
        }
    }

    public long getCommentVersion() {
        return mCommentVersion;
    }

    public int getHeight() {
        return mBoxHeight;
    }

    public int getWidth() {
        return mBoxWidth;
    }

    /**
     * Synchronized with updateComment so hasComment and mComment are read as a pair. The text is
     * split to fit the width minus the icon width, and the height is lines times one line height.
     * For example, 3 lines of 20 px give 60. With no comment, the height is the single placeholder
     * line.
     */
    public synchronized void onMeasure(int parentWidth, int parentHeight) {
        if (mLayoutKeeper.isUpdated(parentWidth, parentHeight, mCommentVersion)) {
            mBoxWidth = parentWidth;
            if (hasComment) {
                // Dropping the old textures forces renderComment to build textures for the new
                // lines.
                mCommentList.clear();
                mSplit = TextUtil.splitText(mComment, mSpec.fontSize, mBoxWidth - mIcon.getWidth());
                mBoxHeight = mSplit.size()
                        * mEnableComment.getHeight();
            } else {
                mBoxHeight = mEnableComment.getHeight();
            }
        }
    }

    public void onClick() {
        showEditDialog();
    }

    /**
     * Both paths return 0.
     */
    public int render(GLCanvas canvas, boolean enable) {
        if (hasComment) {
            return renderComment(canvas, enable);
        } else {
            return renderDefault(canvas, enable);
        }
    }

    private int renderDefault(GLCanvas canvas, boolean enable) {
        int x = 0;
        int y;
        ResourceTexture icon;
        StringTexture text;
        if (enable) {
            icon = mIcon;
            text = mEnableComment;
        } else {
            icon = mIconDisable;
            text = mDisableComment;
        }
        // Centres the icon vertically against the text line. For example, a text height of 30 and
        // an icon height of 20 give y = 5.
        y = (text.getHeight() - icon.getHeight())/2;
        icon.draw(canvas, x, y);
        x += icon.getWidth() + mSpec.commentLeftMargin;
        y = mSpec.commentTopMargin;
        text.draw(canvas, x, y);
        return 0;
    }

    private int renderComment(GLCanvas canvas, boolean enable) {
        // clear comments
        if (enable != mEnable) {
            // Textures are coloured for one state, so a toggle discards them.
            mEnable = enable;
            if (mCommentList != null) {
                mCommentList.clear();
            }
        }
        // Textures are built only when lines were measured and none exist yet. Until onMeasure has
        // run, nothing is drawn.
        if (mSplit != null && mSplit.size() != 0
                && (mCommentList == null || mCommentList.size() == 0)) {
            updateStringTexture(mSplit);
        }
        if (mCommentList == null || mCommentList.size() == 0) {
            return 0;
        }
        int x = 0, y;

        StringTexture text = mCommentList.get(0);
        ResourceTexture icon = null;
        if (mEnable) {
            icon = mHighlightIcon;
        } else {
            icon = mHighlightIconDisable;
        }
        y = (text.getHeight() - icon.getHeight())/2;
        icon.draw(canvas, x, y);
        x += mIcon.getWidth() + mSpec.commentLeftMargin;
        y = mSpec.commentTopMargin;
        text.draw(canvas, x, y);

        // Later lines start at x = 0 under the icon and stack downward from the first line's
        // height.
        if (mCommentList.size() > 1) {
            x = 0;
            y = text.getHeight();
            int size = mCommentList.size();
            for (int i = 1; i < size; i++) {
                text = mCommentList.get(i);
                text.draw(canvas, x, y);
                y += text.getHeight();
            }
        }
        return 0;
    }

    /**
     * Builds a fresh list and assigns it only at the end.
     */
    private void updateStringTexture(ArrayList<String> contentArray) {
        ArrayList<StringTexture> comments = new ArrayList<StringTexture>();
        int color;
        if (mEnable) {
            color = mSpec.contentColor;
        } else {
            color = mSpec.disableColor;
        }
        for (String content : contentArray) {
            comments.add(StringTexture.newInstance(content, mSpec.fontSize, color));
        }
        mCommentList = comments;
    }

    /**
     * The dialog is created once and reused. It is prefilled with the current comment or an empty
     * string, and the soft keyboard is forced visible.
     */
    private void showEditDialog() {
        if (mEditDialog == null) {
            mEditDialog = new EditDialogComment(mActivity);
            mEditDialog.setTextWatcher(mTextWatcher);
            mEditDialog.setListener(mListener);
        }
        mEditDialog.show(R.string.add_comment, hasComment ? mComment : "");
        mEditDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void setOnCommentChangeListener(onCommentChangeListener onCommentChangeListener) {
        mOnCommentChangeListener = onCommentChangeListener;
    }
}
