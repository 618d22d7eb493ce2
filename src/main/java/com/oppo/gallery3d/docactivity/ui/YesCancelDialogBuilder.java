/*
 * An alert-dialog builder preset with a title, a warning icon, an OK button that runs onYes, and a
 * cancel button with no listener, which only dismisses the dialog. Callers still call create or
 * show, and may override any of these presets before that.
 */
package com.oppo.gallery3d.docactivity.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.oppo.gallery3d.R;

/** A confirmation whose yes runs the given action; cancel just closes it. */
public class YesCancelDialogBuilder extends AlertDialog.Builder {
    private static final String TAG = "YesCancelDialogBuilder";

    public YesCancelDialogBuilder(Context context, final Runnable onYes, int titleRes) {
        super(context);
        setTitle(titleRes);
        setIcon(android.R.drawable.ic_dialog_alert);
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onYes.run();
            }
        });
        setNegativeButton(R.string.cancel, null);
    }
}
