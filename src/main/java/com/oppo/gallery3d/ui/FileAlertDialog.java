/*
 * An AlertDialog that ignores dismiss until setCanDissmissed allows it, except that the back key
 * always enables dismissal first. mHandled is a plain flag kept for callers.
 */
package com.oppo.gallery3d.ui;

import android.app.AlertDialog;
import android.content.Context;

public class FileAlertDialog extends AlertDialog {

    private boolean mCanDismissed;
    private boolean mHandled;

    public FileAlertDialog(Context context) {
        super(context, 201523207);
    }

    /**
     * Both code and button dismissals are dropped while mCanDismissed is false.
     */
    public void dismiss() {
        if (mCanDismissed) {
            super.dismiss();
        }
    }

    public void onBackPressed() {
        mCanDismissed = true;
        super.onBackPressed();
    }

    public void setCanDissmissed(boolean canDissmissed) {
        mCanDismissed = canDissmissed;
    }

    public void setCanHandled(boolean handled) {
        this.mHandled = handled;
    }

    public boolean canHandled() {
        return mHandled;
    }

    public boolean canDissmissed() {
        return mCanDismissed;
    }
}
