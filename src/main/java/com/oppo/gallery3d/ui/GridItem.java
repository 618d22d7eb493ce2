package com.oppo.gallery3d.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oppo.gallery3d.R;

// One tag in a grid of tags to choose from: its icon, its name and a mark while it is chosen.
public class GridItem extends LinearLayout {
    private final ImageView mImage;
    private final ImageView mSelected;
    private final TextView mText;

    public GridItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.select_tagicon, this);
        mImage = (ImageView) findViewById(R.id.image_item);
        mSelected = (ImageView) findViewById(R.id.select_item);
        mText = (TextView) findViewById(R.id.text_item);
    }

    public void setImgResId(int resId) {
        mImage.setImageResource(resId);
    }

    public void settext(String text) {
        mText.setText(text);
    }

    public void setChecked2(boolean checked) {
        mSelected.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
}
