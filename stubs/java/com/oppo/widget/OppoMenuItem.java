// Stand-in for the phone maker's ROM class com.oppo.widget.OppoMenuItem: an item of an
// OppoOptionMenuBar, which is a stock MenuItem.
package com.oppo.widget;

import android.view.MenuItem;

public interface OppoMenuItem extends MenuItem {
}
