/*
 * Draws an empty-album tip: a horizontally centered icon with one text line below it. The icon
 * sits at a height proportional to the given height. Margins, offsets, font size and color come
 * from resources in the constructor. The icon and text textures are built in render whenever the
 * current locale object is not the one last seen, which includes the first call because mLocale
 * starts null. isSecretBox picks which string is shown, but it is read only when that rebuild
 * happens.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;

import com.oppo.gallery3d.R;

import java.util.Locale;

public class NoPhotoHips {

    private int SCREEN_SIZE_1440 = 1440;
    private int SCREEN_SIZE_1080 = 1080;
    private int SCREEN_SIZE_720 = 720;
    private int SCREEN_SIZE_480 = 480;
    
    /**
     * These are fractions of heightSpec used for the icon's top edge.
     */
    private double BOX_HEIGHT_RATIO_720 = 0.254;
    private double BOX_HEIGHT_RATIO_480 = 0.224;
    
    private double ratio;
    
    private final Context mContext;
    private final Resources mResources;
    private Locale mLocale;

    private int mLeftMargin;
    private int mTopMargin;

    private int mIconXOffset;
    private int mIconYOffset;
    private int mTextXOffset;
    private int mTextYOffset;

    private int mTextFontColor;
    private int mTextFontSize;

    private int mScreenSize;

    private ResourceTexture mIcon;
    private StringTexture mText;

    public NoPhotoHips(Context context) {
        mContext = context;
        mResources = context.getResources();

        mLeftMargin = mResources.getDimensionPixelSize(R.dimen.no_photo_tips_left_margin);
        mTopMargin = mResources.getDimensionPixelSize(R.dimen.no_photo_tips_top_margin);

        mIconXOffset = mResources.getDimensionPixelSize(R.dimen.no_photo_tips_icon_x_offset);
        mIconYOffset = mResources.getDimensionPixelSize(R.dimen.no_photo_tips_icon_y_offset);

        mTextXOffset = mResources.getDimensionPixelSize(R.dimen.no_photo_tips_text_x_offset);
        mTextYOffset = mResources.getDimensionPixelSize(R.dimen.no_photo_tips_text_y_offset);

        mTextFontColor = mResources.getColor(R.color.no_photo_tips_text_font_color);

        mTextFontSize = mResources.getDimensionPixelSize(R.dimen.no_photo_tips_text_font_size);
        
        // Compares a resource integer with 480: exactly 480 selects ratio 0.224, and any other
        // value selects 0.254.
        mScreenSize = mResources.getInteger(R.integer.no_photo_tips_text_offset_ratio);
        if (mScreenSize == SCREEN_SIZE_480) {
            ratio = BOX_HEIGHT_RATIO_480;
        } else {
            ratio = BOX_HEIGHT_RATIO_720;
        }
    }

    private void updateResources(boolean isSecretBox) {
        // Remembers the locale so render can tell when the text must be rebuilt in another
        // language.
        mLocale = mResources.getConfiguration().locale;
        mIcon = new ResourceTexture(mContext, R.drawable.no_photo_tips_icon);

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(mTextFontSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(mTextFontColor);
        if (isSecretBox) {
            mText = StringTexture.newInstance(mResources.getString(R.string.empty_visitor_album_tips), textPaint);
        } else {
            mText = StringTexture.newInstance(mResources.getString(R.string.no_photo_tips), textPaint);
        }
    }

    public void render(GLCanvas canvas, int widthSpec, int heightSpec, boolean isSecretBox) {
        
        // Compares by reference, not with equals. A locale object other than the stored one
        // triggers a rebuild.
        if (mResources.getConfiguration().locale != mLocale) {
            updateResources(isSecretBox);
        }
        // Centers the icon and then shifts it: width 720 with an icon 200 wide and zero offsets
        // gives x = 260.
        int x = (widthSpec - mIcon.getWidth()) / 2 + mIconXOffset + mLeftMargin;
        // The icon top is a fraction of the height: heightSpec 1000 with ratio 0.254 gives 254,
        // plus the offset and margin.
        int y = (int) (heightSpec * ratio + mIconYOffset + mTopMargin);
        mIcon.draw(canvas, x, y);
        
        x = (widthSpec - mText.getWidth()) / 2 + mTextXOffset + mLeftMargin;
        // The text top is the icon bottom plus the text offset, so the two stay stacked.
        y += mIcon.getHeight() + mTextYOffset;
        mText.draw(canvas, x, y);
    }
}
