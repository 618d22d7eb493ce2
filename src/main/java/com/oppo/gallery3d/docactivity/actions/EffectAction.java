/*
 * A frame that turns its own clicks into a call on one Listener given through setListener; a click
 * with no listener set, or after it was set to null, does nothing.
 */
package com.oppo.gallery3d.docactivity.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** One effect of the editor's strip; the focused one wears a foreground. */
public class EffectAction extends FrameLayout {
    private static final String TAG = "EffectAction";

    public interface Listener {
        void onClick();
    }

    private Listener mListener;

    public EffectAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so the listener may be set at any point after
                // construction and a later setListener replaces the earlier one.
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
