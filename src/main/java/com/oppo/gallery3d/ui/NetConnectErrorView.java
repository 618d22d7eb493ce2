/*
 * Shows a wrapped network-error hint on a nine-patch box near the bottom of the view. Layout
 * splits the hint string into one StringTexture per line, fitting the view width minus 26dp on
 * each side. It then sizes the box to the widest line plus the nine-patch paddings and puts its
 * bottom 97dp above the view's bottom. Rendering waits for the first layout. pause drops the line
 * textures and resume requests a layout, which render also requests whenever the list is empty.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.TextUtil;

import java.util.ArrayList;

public class NetConnectErrorView extends GLView {

    @SuppressWarnings("unused")
    private static final String TAG = "NetConnectErrorView";

    private static final boolean TEST = false;

    private GalleryActivity mActivity;
    private NinePatchTexture mBackground;
    private Rect mBackgroundPaddings;
    private TextPaint mHintPaint;
    private String mHintString;
    /**
     * Holds one texture per wrapped line. An empty list means the layout must be rebuilt, and both
     * onLayout and render check for that.
     */
    private ArrayList<StringTexture> mHintTextures = new ArrayList<StringTexture>();
    private Rect mHintRect = new Rect();
    
    private Rect mBackgroundRect = new Rect();
    /**
     * Set by the first layout so render never draws before the rects have been computed.
     */
    private boolean mRenderable = false;
    
    public NetConnectErrorView(GalleryActivity activity) {
        mActivity = activity;
        initializeViews();
    }

    private void initializeViews() {
        Context context = mActivity.getAndroidContext();
        Resources r = context.getResources();

        mBackground = new NinePatchTexture(mActivity.getAndroidContext(),
                R.drawable.net_error_bg);
        mBackgroundPaddings = mBackground.getPaddings();

        mHintPaint = new TextPaint();
        mHintPaint.setAntiAlias(true);
        mHintPaint.setTextSize(r
                .getDimensionPixelSize(R.dimen.no_photo_tips_text_font_size));
        mHintString = r.getString(R.string.oppo_cloud_net_connect_error);
    }

    @Override
    protected void onLayout(boolean changeSize, int left, int top, int right,
            int bottom) {
        // Rebuilds after a size change or after pause cleared the textures; otherwise the rects
        // from the last layout are kept.
        if (changeSize || mHintTextures.size() == 0) {
            layoutPortrait(left, top, right, bottom);
            mRenderable = true;
        }
    }

    private void layoutPortrait(int left, int top, int right, int bottom) {
        createHintTexture(right - left - GalleryUtils.dpToPixel(26) * 2);
        int rw = 0;
        for (int i=0; i< mHintTextures.size(); i++){
            rw = Math.max(mHintTextures.get(i).getWidth(), rw);
        }
        // The block height is the line count times the first line's height, so 3 lines of 40px
        // give 120.
        int rh = mHintTextures.size() * mHintTextures.get(0).getHeight();

        int width = mBackgroundPaddings.left + rw + mBackgroundPaddings.right;
        
        // Coordinates are view-local because top is subtracted, so the box bottom lies 97dp above
        // the view's bottom edge.
        int bottomBorder = bottom - top - GalleryUtils.dpToPixel(97);
        // Centers the box horizontally: a view 720 wide with a box 400 wide gives a left of 160.
        int leftBorder = (right - left - width) / 2;

        // The box grows upward from its bottom by the text height plus the top and bottom
        // paddings.
        int topBorder =  bottomBorder - rh -  mBackgroundPaddings.bottom - mBackgroundPaddings.top;
        int rightBorder = leftBorder + width;
        mBackgroundRect.set(leftBorder, topBorder, rightBorder,  bottomBorder);
        
        int hleft = leftBorder + mBackgroundPaddings.left;
        // The text area is the box inset by the nine-patch paddings. renderHintTexture centers
        // each line inside it.
        mHintRect.set(hleft, topBorder + mBackgroundPaddings.top, rightBorder - mBackgroundPaddings.right, bottomBorder - mBackgroundPaddings.bottom);
    }

    private void createHintTexture(int requiredWidth) {
        mHintTextures.clear();
        ArrayList<String> hintStrings = TextUtil.splitText(mHintString,
                mHintPaint.getTextSize(), requiredWidth);
        for (String hintString : hintStrings) {
            mHintTextures.add(StringTexture.newInstance(hintString, mHintPaint));
        }
    }

    @Override
    protected void render(GLCanvas canvas) {
        if (!mRenderable) {
            return;
        }
        // After pause, mRenderable is still true but the textures are gone, so this frame draws
        // nothing and asks for a new layout.
        if (mHintTextures.size() == 0) {
            requestLayout();
        } else {
            mBackground.draw(canvas, mBackgroundRect.left, mBackgroundRect.top,
                    mBackgroundRect.width(), mBackgroundRect.height());
            renderHintTexture(canvas);
        }
    }

    private void renderHintTexture(GLCanvas canvas) {
        int top = mHintRect.top;
        for (StringTexture blockTexture : mHintTextures) {
            // Each line is centered in mHintRect and stacked downward by its own height.
            blockTexture.draw(canvas,  
                    mHintRect.left + (mHintRect.width() - blockTexture.getWidth()) / 2, 
                    top);
            top += blockTexture.getHeight();
        }
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // Returns false, so this view claims no touch events.
        return false;
    }

    public void pause() {
        mHintTextures.clear();
    }

    public void resume() {
        requestLayout();
    }

}
