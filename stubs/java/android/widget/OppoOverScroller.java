// Stand-in for the phone maker's ROM class android.widget.OppoOverScroller: the stock
// OverScroller.
package android.widget;

import android.content.Context;

public class OppoOverScroller extends OverScroller {
    public OppoOverScroller(Context context) {
        super(context);
    }
}
