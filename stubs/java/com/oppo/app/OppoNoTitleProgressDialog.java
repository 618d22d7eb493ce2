// Stand-in for the phone maker's ROM dialog com.oppo.app.OppoNoTitleProgressDialog: the stock
// ProgressDialog, which shows no title unless one is set.
package com.oppo.app;

import android.app.ProgressDialog;
import android.content.Context;

public class OppoNoTitleProgressDialog extends ProgressDialog {
    public OppoNoTitleProgressDialog(Context context) {
        super(context);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }
}
