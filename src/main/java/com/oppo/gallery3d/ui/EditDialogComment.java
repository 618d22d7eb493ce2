/*
 * Shows a one-field text dialog for entering a comment, and reuses one AlertDialog across calls.
 * The first show inflates the layout, applies any text watcher and input filters set before it,
 * and builds the dialog with OK and Cancel buttons. Later shows only reset the title and prefill
 * the field. Pressing OK reads the field's text and passes it to the Listener before the dialog is
 * dismissed.
 */
package com.oppo.gallery3d.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.widget.OppoEditText;

public class EditDialogComment {
    private final GalleryActivity mContext;
    private String mInitText;
    private Dialog mDialog;
    private static final String TAG = "EditDialogComment";
    private OppoEditText mEditText;
    private Listener mListener;
    /**
     * Applied only when the dialog is first built, so calling setInputFilter or setTextWatcher
     * after the first show has no effect on the field.
     */
    private InputFilter mFilters[];
    private TextWatcher mTextWatcher;

    public EditDialogComment(GalleryActivity galleryActivity) {
        mContext = galleryActivity;
    }

    public void setInputFilter(InputFilter[] filters) {
        mFilters = filters;
    }

    public void setTextWatcher(TextWatcher watcher) {
        mTextWatcher = watcher;
    }

    /**
     * Returns null until show has run once, because the field is created together with the dialog.
     */
    public OppoEditText getEditText() {
        return mEditText;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void show(int resid, String value) {
        String title = mContext.getResources().getString(resid);
        show(title, value);
    }

    public void show(String title, String value) {
        // The dialog and its field are created on the first call only, and the same instances
        // serve every later call.
        if (mDialog == null) {
            View view = LayoutInflater.from(mContext.getAndroidContext()).inflate(R.layout.edit_dialog, null, false);
            mEditText = (OppoEditText) view.findViewById(R.id.edit_text);
            mEditText.setHint(mContext.getResources().getString(R.string.edit_text_hint_comment));

            if (mTextWatcher != null) {
                mEditText.addTextChangedListener(mTextWatcher);
            }
            if (mFilters != null) {
                mEditText.setFilters(mFilters);
            }

            // The context is cast to Activity for the builder, so the GalleryActivity passed in
            // must also be an Activity.
            mDialog =
                    new AlertDialog.Builder((Activity) mContext, R.style.DialogAlert)
                            .setView(view)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The text is read at click time, so it includes any
                                            // edits made after show filled in the field.
                                            String text = mEditText.getText()
                                                    .toString();
                                            if (mListener != null) {
                                                mListener.onOk(text);
                                            }
                                            mDialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            mDialog.dismiss();
                                            onCancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    EditDialogComment.this.onCancel();
                                }
                            }).create();
        }
        // Title and text are reset on every call, so a reused dialog does not keep the previous
        // entry.
        mInitText = value;
        mDialog.setTitle(title);
        mEditText.setText(mInitText);
        mDialog.show();
    }

    /**
     * Valid only after show has run, since the dialog does not exist before that.
     */
    public Window getWindow() {
        return mDialog.getWindow();
    }

    // Cancel, or Back, closed the dialog without OK.
    protected void onCancel() {
    }

    public interface Listener {
        public void onOk(String text);
    }
}
