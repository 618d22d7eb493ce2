package com.oppo.gallery3d.docactivity.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.oppo.gallery3d.R;

/** The editor's title bar: back, undo, redo, save and share, or cancel and OK while fine-tuning. */
public class ActionBar extends RelativeLayout {
    private static final String TAG = "ActionBar";

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickRunnable(int viewId, final Runnable runnable) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable.run();
            }
        });
    }

    /** A photo with an effect to undo has changes to save. */
    public void updateButtons(boolean undoEnabled, boolean redoEnabled) {
        findViewById(R.id.undo_button).setEnabled(undoEnabled);
        findViewById(R.id.redo_button).setEnabled(redoEnabled);
        updateSave(undoEnabled);
    }

    public void updateSave(boolean enabled) {
        findViewById(R.id.save_button).setEnabled(enabled);
    }

    public boolean getSaveButtonState() {
        return findViewById(R.id.save_button).isEnabled();
    }

    /** While fine-tuning, cancel and OK take the place of back. */
    public void setMode(boolean finetune) {
        findViewById(R.id.action_bar_back).setVisibility(finetune ? View.GONE : View.VISIBLE);
    }
}
