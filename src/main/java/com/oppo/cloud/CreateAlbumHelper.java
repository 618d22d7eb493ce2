/*
 * Asks the user for a cloud album name in an edit dialog, then creates that folder under the cloud
 * root through CloudServiceHelper.mkDir and reports the outcome. show builds the dialog with a
 * character filter and a length limit, and the dialog's OK callback passes the typed text to
 * createAlbum. createAlbum shows a blocking progress dialog and starts the asynchronous request.
 * MkDirCallback then either registers the new album with the "/cloud" media set or shows an error
 * toast, and dismisses the progress dialog on every path. mAlbumPath carries the requested path
 * from createAlbum to the callback.
 */
package com.oppo.cloud;

import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.nearme.cs.Callback;
import com.nearme.cs.CloudServiceHelper;
import com.nearme.cs.CloudServiceResponse;
import com.oppo.app.OppoNoTitleProgressDialog;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.ui.EditDialog;
import com.oppo.gallery3d.util.Debugger;

import java.util.Arrays;

public class CreateAlbumHelper {
    private static final String TAG = "CreateAlbumHelper";
    private static final int MAX_NAME_LENGTH = 50;
    /**
     * Non-null only while an edit dialog is open; the listener clears it on OK or cancel so the
     * next show builds a fresh one.
     */
    private EditDialog dialog;
    private final GalleryActivity mActivity;
    private String mAlbumPath;
    private OppoNoTitleProgressDialog mWaitingDialog;

    private EditDialog.Listener mListener = new EditDialog.Listener() {
        @Override
        public void onOk(String text) {
            createAlbum(text);
            dialog = null;
        }

        @Override
        public void onCancel() {
            dialog = null;
        }
    };

    public CreateAlbumHelper(GalleryActivity activity) {
        mActivity = activity;
    }

    public void show() {
        // Prevents a second dialog from stacking on top when show is called while one is already
        // open.
        if (dialog == null) {
            dialog = new EditDialog(mActivity);
            // Filters run in array order, so illegal characters are stripped first and the
            // 50-character cap applies to the cleaned text.
            dialog.setInputFilter(new InputFilter[] {
                    new MyInputFilter(), new InputFilter.LengthFilter(MAX_NAME_LENGTH)
            });
            dialog.setListener(mListener);
            dialog.show(R.string.create_cloud_album, null);
            // Keeps the soft keyboard visible while the dialog is up so the user can type at once.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void createAlbum(String text) {
        Debugger.d(TAG, "createAlbum: " + text);
        // A null or empty name is rejected with a toast before any waiting dialog or request
        // starts, so nothing is left open.
        if (text == null || "".equals(text)) {
            showToast(mActivity.getResources().getString(R.string.rename_error));
            return;
        }
        showWaitingDialog();
        // Kept in a field for MkDirCallback; for example, a root folder string ROOT and the name
        // Trip give ROOT/Trip.
        mAlbumPath = mActivity.getResources().getString(R.string.cloud_root_folder) + "/" + text;
        Debugger.d(TAG, "createAlbum: path =[" + mAlbumPath + "]");
        CloudServiceHelper.mkDir(mAlbumPath, new MkDirCallback());
    }

    /**
     * The outcome is decided by status.errorCode in the response, not only by which callback
     * method runs.
     */
    private class MkDirCallback extends Callback<CloudServiceResponse> {
        @Override
        protected void onSuccess(CloudServiceResponse result) {
            Debugger.d(TAG, "onSuccess:" + result.status.errorCode + " " + result.status.message);
            switch (result.status.errorCode) {
                case 0:
                    // On code 0 the album is added to the "/cloud" media set as cloud_header
                    // followed by the album path; that set must be a CloudAlbumSet or the cast
                    // fails.
                    CloudAlbumSet set = (CloudAlbumSet)mActivity.getDataManager().getMediaSet(
                            "/cloud");
                    String path = mActivity.getResources().getString(R.string.cloud_header)
                            + mAlbumPath;
                    CloudAlbumSet.mAddSubMediaSet = false;
                    set.addSubMediaSet(path);
                    break;

                case 31061: // already exists.
                    showToast(R.string.create_cloud_album_already_exist);
                    break;

                default:
                    showToast(R.string.create_cloud_album_unknown);
                    break;
            }
            // Reached after every status branch, so the progress dialog does not stay up once a
            // response arrives.
            cancelWaitingDialog();
        }

        @Override
        protected void onFailure(String message) {
            // On transport failure the dialog is dismissed and a generic error toast shown before
            // the message is passed to the base callback.
            cancelWaitingDialog();
            Debugger.d(TAG, "onFailure: " + message);
            showToast(R.string.create_cloud_album_unknown);
            super.onFailure(message);
        }
    }

    private void showWaitingDialog() {
        // Built once and reused for later requests.
        if (mWaitingDialog == null) {
            mWaitingDialog = new OppoNoTitleProgressDialog(mActivity.getAndroidContext());
            // Neither the back key nor an outside touch can dismiss it, so the user waits until a
            // callback does.
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setCanceledOnTouchOutside(false);
            mWaitingDialog.setMessage(R.string.create_cloud_album_waiting);
        }
        mWaitingDialog.show();
    }

    private void cancelWaitingDialog() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

    private void showToast(int resId) {
        String msg = mActivity.getResources().getString(resId);
        showToast(msg);
    }

    private void showToast(final CharSequence charSequence) {
        // Posting to the main looper lets any caller, including the mkDir callback, show a toast.
        Handler mainHandler = new Handler(mActivity.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mActivity.getAndroidContext(), charSequence, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Removes path-unsafe characters from typed or pasted text. Both arrays list the same ten
     * characters: the char array drives a quick scan, and the string array feeds
     * TextUtils.replace.
     */
    private class MyInputFilter implements InputFilter {
        private final String[] mIllegalString = {
                "\n", "/", "\\", ":", "*", "?", "\"", "<", ">", "|"
        };

        private final char[] mIllegalChar = {
                '\n', '/', '\\', ':', '*', '?', '"', '<', '>', '|'
        };

        private CharSequence[] mDestinations;

        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dstSpan,
                int dstStart, int dstEnd) {
            // Built lazily with one empty replacement per illegal string, so every match is
            // deleted rather than substituted.
            if (mDestinations == null) {
                mDestinations = new CharSequence[mIllegalString.length];
                Arrays.fill(mDestinations, "");
            }
            boolean hasIllegal = false;
            // The whole inserted text is scanned; when nothing illegal is found, src is returned
            // unchanged and no replacement runs.
            for (int i = 0; i < src.length(); i++) {
                char tmp = src.charAt(i);
                for (char illegal : mIllegalChar) {
                    if (tmp == illegal) {
                        hasIllegal = true;
                        break;
                    }
                }
            }
            if (!hasIllegal) {
                return src;
            }

            // Repeat the replacement until nothing illegal is left.
            CharSequence destination = src;
            CharSequence temp;
            while (true) {
                // Each pass deletes every match, and the loop ends once a pass changes nothing;
                // for example, "a/b:c" becomes "abc".
                temp = TextUtils.replace(destination, mIllegalString, mDestinations);
                if (destination.toString().equals(temp.toString())) {
                    break;
                }
                destination = temp;
            }
            // When characters were removed, the user is told which ones are not allowed and the
            // stripped text replaces the input.
            if (!temp.toString().equals(src.toString())) {
                showToast(mActivity.getResources().getString(R.string.invalid_character)
                        + ": / \\ : * ? \" < > |");
                return temp;
            }

            return src;
        }
    }

}
