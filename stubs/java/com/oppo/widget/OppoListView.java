// Stand-in for the phone maker's ROM widget com.oppo.widget.OppoListView: the stock ListView.
package com.oppo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class OppoListView extends ListView {
    public OppoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
