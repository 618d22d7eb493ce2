/*
 * Draws one bitmap scaled and panned by its AnimationController, then the edge frame, then the
 * children through GLView. The controller's fit-to-view state needs both the image size and the
 * view size, so it is set up by whichever of setDataModel and onLayout comes last. Each render
 * advances the controller to the shared frame time and asks for another frame while it is still
 * moving.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;

import com.oppo.gallery3d.anim.Animation;
import com.oppo.gallery3d.app.GalleryActivity;

// Shows an image for cropping: the AnimationController keeps the image point at the view's centre
// and the scale (screen pixels per image pixel), and moves them to a target when started. A frame
// marks the view's edge unless hideHighlightRectangle has hidden it.
public class CropView extends GLView {
    private static final String TAG = "CropView";
    private static final int HIGHLIGHT_COLOR = 0xFF33B5E5;

    protected final GalleryActivity mActivity;
    protected AnimationController mAnimation = new AnimationController();
    protected int mImageWidth = -1;
    protected int mImageHeight = -1;
    private BitmapTexture mTexture;
    private boolean mHighlightVisible = true;
    private final GLPaint mHighlightPaint = new GLPaint();

    public class AnimationController extends Animation {
        private static final int ANIMATION_DURATION = 1250;
        private int mDuration = ANIMATION_DURATION;
        protected int mCurrentX;
        protected int mCurrentY;
        protected float mCurrentScale;
        protected int mStartX;
        protected int mStartY;
        protected float mStartScale;
        protected int mTargetX;
        protected int mTargetY;
        protected float mTargetScale;

        // The whole image fits the view, centred.
        public void initialize() {
            // Centre of the image and the largest scale that shows it whole: a 1000x500 view and a
            // 2000x2000 image give min(0.5, 0.25) = 0.25.
            mCurrentX = mImageWidth / 2;
            mCurrentY = mImageHeight / 2;
            mCurrentScale = Math.min((float) getWidth() / mImageWidth, (float) getHeight() / mImageHeight);
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        // Moves from the start to the target values once started.
        @Override
        protected boolean onCalculate(long elapsed) {
            // t is clamped to 1 and eased out quadratically: half the duration (625 of 1250 ms)
            // gives t = 0.5 and progress 0.75, so motion slows toward the target; returns false
            // once t reaches 1.
            float t = Math.min(1f, (float) elapsed / mDuration);
            float progress = 1f - (1f - t) * (1f - t);
            mCurrentX = Math.round(mStartX + (mTargetX - mStartX) * progress);
            mCurrentY = Math.round(mStartY + (mTargetY - mStartY) * progress);
            mCurrentScale = mStartScale + (mTargetScale - mStartScale) * progress;
            return t < 1f;
        }

        public int getCenterX() {
            return mCurrentX;
        }

        public int getCenterY() {
            return mCurrentY;
        }

        public float getScale() {
            return mCurrentScale;
        }
    }

    public CropView(GalleryActivity activity) {
        mActivity = activity;
        mHighlightPaint.setColor(HIGHLIGHT_COLOR);
    }

    public void setDataModel(Bitmap bitmap) {
        mTexture = new BitmapTexture(bitmap);
        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();
        // Before the first layout the width is 0, so initialization is left to onLayout.
        if (getWidth() > 0) mAnimation.initialize();
        invalidate();
    }

    public void initializeHighlightRectangle() {
        mHighlightVisible = true;
        invalidate();
    }

    public void hideHighlightRectangle() {
        mHighlightVisible = false;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // -1 means no bitmap yet; otherwise the fit scale is recomputed for the new size on each
        // layout.
        if (mImageHeight != -1) mAnimation.initialize();
    }

    @Override
    protected void render(GLCanvas canvas) {
        if (mAnimation.calculate(AnimationTime.get())) invalidate();
        if (mTexture != null) {
            float scale = mAnimation.getScale();
            // Puts the centre image point at the view centre: a 1000-wide view, centre x 1000 and
            // scale 0.25 give x = 500 - 250 = 250 and a drawn width of 500, spanning 250 to 750.
            int x = Math.round(getWidth() / 2f - mAnimation.getCenterX() * scale);
            int y = Math.round(getHeight() / 2f - mAnimation.getCenterY() * scale);
            canvas.drawTexture(mTexture, x, y, Math.round(mImageWidth * scale),
                    Math.round(mImageHeight * scale));
        }
        if (mHighlightVisible) {
            // The last pixel row and column are width-1 and height-1, so the frame lies inside the
            // view.
            int w = getWidth() - 1;
            int h = getHeight() - 1;
            canvas.drawLine(0, 0, w, 0, mHighlightPaint);
            canvas.drawLine(w, 0, w, h, mHighlightPaint);
            canvas.drawLine(w, h, 0, h, mHighlightPaint);
            canvas.drawLine(0, h, 0, 0, mHighlightPaint);
        }
        super.render(canvas);
    }
}
