package com.oppo.gallery3d.ui;

import com.oppo.gallery3d.app.GalleryActivity;

// The one-field text dialog of EditDialogComment, whose listener also hears of a cancel.
public class EditDialog extends EditDialogComment {
    private Listener mListener;

    public EditDialog(GalleryActivity activity) {
        super(activity);
    }

    public void setListener(Listener listener) {
        super.setListener(listener);
        mListener = listener;
    }

    @Override
    protected void onCancel() {
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    public interface Listener extends EditDialogComment.Listener {
        public void onCancel();
    }
}
