/*
 * Lets a user rename a media file through an edit text in a dialog. The constructor looks up the
 * file path behind the given content Uri, splits the file name into a title and an extension,
 * installs input filters and prefills the field with the title. confirm() later renames the file
 * on disk, keeping the old folder and extension, and writes the new path, title and display name
 * back to the same Uri through the context's content resolver.
 */
package com.oppo.gallery3d.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.ui.FileAlertDialog;
import com.oppo.widget.OppoEditText;

import java.io.File;
import java.util.Arrays;

public class RenameHelper {
    private static final String TAG = "RenameHelper";

    private final OppoEditText mRenameView;

    private final Context mContext;

    private final Uri mUri;

    /**
     * Filled once in the constructor and never reassigned, so confirm() always compares against,
     * and builds paths from, the file as it was when the helper was created.
     */
    private UpdataInfo mInfo;

    private FileAlertDialog mDialog;

    /**
     * Caps both the prefilled title, which getInfo cuts, and typed input through the length
     * filter; the extension is not counted.
     */
    private static final int MAX_NAME_LENGTH = 50;

    public RenameHelper(Context context, OppoEditText renameView,
                        FileAlertDialog dialog, Uri uri) {
        mContext = context;
        mRenameView = renameView;
        mUri = uri;
        mDialog = dialog;
        // Must run after mContext and mUri are set and before setText, because the prefilled title
        // comes from it.
        mInfo = getInfo();
        // The illegal-character filter runs first and the 50-character cap second.
        mRenameView.setFilters(new InputFilter[] {
                new MyInputFilter(), new InputFilter.LengthFilter(MAX_NAME_LENGTH)
            }
        );
        mRenameView.setText(mInfo.mTitle);
        mRenameView.setSelection(mRenameView.getText().length());
    }

    private void showToast(int resid) {
        Toast.makeText(mContext, resid, Toast.LENGTH_SHORT).show();
    }

    private void showToast(CharSequence text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Renames the file to the entered title.
     *
     * Returns true if the rename succeeded or the name is unchanged.
     */
    public boolean confirm() {
        // A null Uri or blank, whitespace-only text goes to the error toast at the end; otherwise
        // the untrimmed text is used, so leading and trailing spaces stay in the new name.
        if (mUri != null && mRenameView != null && !TextUtils.isEmpty(mRenameView.getText().toString().trim())) {
            String targetTitle = mRenameView.getText().toString();

            // An untouched field equals mTitle even when that title was cut to 50 characters, so
            // this returns true and nothing is renamed.
            if (mInfo.mTitle.equals(targetTitle)) {
                return true;
            } else if (targetTitle.startsWith(".")) {
                showToast(R.string.error_has_dot_at_first);
                return false;
            }

            File file = new File(mInfo.mData);
            File newfile =
                    new File(file.getParentFile(), targetTitle + mInfo.mPostfix);
            if (!newfile.exists()) {
                // The media store row is only updated after the rename on disk succeeds, so a
                // failed rename leaves the row as it was.
                if (file.renameTo(newfile)) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, newfile.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, targetTitle);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                            targetTitle + mInfo.mPostfix);
                    mContext.getContentResolver().update(mUri, values, null, null);
                    return true;
                } else {
                    showToast(R.string.rename_error);
                    return false;
                }
            } else {
                // File.equals compares paths: another file with the built name is reported as a
                // duplicate, while a built path identical to the current one counts as success.
                if (!newfile.equals(file)) {
                    showToast(mContext.getResources().getString(R.string.rename_duplicate,
                            targetTitle + mInfo.mPostfix));
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            showToast(R.string.rename_error);
            return false;
        }
    }

    /**
     * Reads only column 0, the file path; title and extension are derived from the path's last
     * segment, not from the TITLE column. For /a/photo.v2.jpg the extension is ".jpg", taken at
     * the last dot, and the title is "photo.v2"; a name with no dot leaves both empty, so the
     * field opens blank.
     */
    private UpdataInfo getInfo() {
        UpdataInfo updataInfo = new UpdataInfo();
        ContentResolver contentResolver = mContext.getContentResolver();
        String projection[] = {
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DISPLAY_NAME
        };
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(mUri, projection, null, null, null);
            // With no cursor or no row, the defaults stay: null path, empty title and extension.
            if (cursor != null && cursor.moveToFirst()) {
                updataInfo.mData = cursor.getString(0);
                if (updataInfo.mData != null) {
                    String displayName = updataInfo.mData.
                            substring(updataInfo.mData.lastIndexOf("/") + 1, updataInfo.mData.length());
                    String title = "";
                    if (-1 != displayName.lastIndexOf(".")) {
                        updataInfo.mPostfix = displayName.substring(displayName.lastIndexOf("."), displayName.length());
                        title = displayName.substring(0, displayName.lastIndexOf("."));
                    }
                    if (title.length() > MAX_NAME_LENGTH) {
                        updataInfo.mTitle = title.substring(0, MAX_NAME_LENGTH);
                    } else {
                        updataInfo.mTitle = title;
                    }
                }
            }
            Utils.closeSilently(cursor);
        } catch (Exception e) {
            Log.e(TAG, "getInfo: Exception when trying to fetch info", e);
        }
        return updataInfo;
    }

    /**
     * Holds the file path, the title without extension, and the extension including its dot.
     */
    private class UpdataInfo {
        public String mData;

        public String mTitle;

        public String mPostfix;

        public UpdataInfo(String data, String title, String postfix) {
            mData = data;
            mTitle = title;
            mPostfix = postfix;
        }

        /**
         * Title and extension default to empty strings so string operations on them need no null
         * checks; the path stays null.
         */
        public UpdataInfo() {
            this(null, "", "");
        }

        @Override
        public String toString() {
            return "mData=" + mData + " ,mTitle=" + mTitle + " ,mPostfix=" + mPostfix;
        }
    }

    /**
     * Strips path separators, reserved characters and newlines from text as it is typed or pasted
     * into the rename field, showing a toast when it changed something.
     */
    private class MyInputFilter implements InputFilter {

        // Filter illegal characters
        private final String[] mIllegalString = {
                "\n", "/", "\\", ":", "*", "?", "\"", "<", ">", "|"
        };

        /**
         * Empty replacements, one for each entry of mIllegalString, since TextUtils.replace pairs
         * the two arrays by index; created on the first filter call.
         */
        private CharSequence[] mDestinations;

        private final char[] mIllegalChar = {
                '\n', '/', '\\', ':', '*', '?', '"', '<', '>', '|'
        };

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {

            boolean exit = false;
            if (mDestinations == null) {
                mDestinations = new CharSequence[mIllegalString.length];
                Arrays.fill(mDestinations, "");
            }
            for (int i = 0; i < source.length(); i++) {
                char c = source.charAt(i);
                // A newline, e.g. from the Enter key, hides the soft keyboard and is dropped; the
                // remaining text is filtered again, which handles further newlines and other
                // characters.
                if (c == '\n' && mRenameView != null) {
                    InputMethodManager imm = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mRenameView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    String tmp = source.subSequence(0, i).toString()
                            + source.subSequence(i + 1, source.length()).toString();
                    return filter(tmp, 0, tmp.length(), dest, dstart, dend);
                }
                // Only sets a flag; the scan keeps going over every character.
                for (char element : mIllegalChar) {
                    if (c == element) {
                        exit = true;
                    }
                }
            }
            if (exit) {
                CharSequence tmpSource = source;
                CharSequence tmpResult = tmpSource;
                // Each pass deletes every listed string, repeating until the text stops changing;
                // e.g. "a/b:c" becomes "abc".
                while (true) {
                    // Repeat until no illegal string is left
                    tmpResult = TextUtils.replace(tmpSource, mIllegalString,
                            mDestinations);
                    if (tmpSource.toString().equals(tmpResult.toString())) {
                        break;
                    }
                    tmpSource = tmpResult;
                }
                // Returning the cleaned text makes the field insert it instead, e.g. pasting "x*y"
                // inserts "xy" and shows the toast; if nothing was removed the source is kept.
                if (!tmpResult.toString().equals(source.toString())) {
                    showToast(mContext.getString(R.string.invalid_character) + ": / \\ : * ? \" < > |");
                    return tmpResult;
                }
                return source;
            } else {
                return source;
            }
        }
    }
}
