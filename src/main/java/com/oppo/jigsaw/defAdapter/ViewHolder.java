/*
 * Holds a gallery row's image views, so getView avoids repeated lookups.
 */
package com.oppo.jigsaw.defAdapter;

import android.widget.ImageView;

class ViewHolder {
    ImageView pic;
    ImageView clip;
}
