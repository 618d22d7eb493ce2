/*
 * Shows an image full-screen for wallpaper cropping and turns touch gestures into pan, pinch-zoom
 * and snap-back motion of the image behind a fixed, view-sized window. A full-size child view
 * sends every touch to a GestureRecognizer. Its listener drives a custom animation controller that
 * holds the image-space center and scale. After a pinch, or when the finger lifts, the controller
 * animates back inside the allowed scale range and bounds. The preview methods step the center
 * sideways by view widths and remember the position from before the preview; getCropRectangle
 * turns the center and scale into an image-space crop, using that remembered position while a
 * preview is in effect.
 */
package com.oppo.gallery3d.ui;

import android.util.Log;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.common.Utils;

public class SetWallpaperView extends CropView {
    private static final String TAG = "SetWallpaperView";
    /**
     * Counts preview steps since the last gesture. At 0, the next step records the starting
     * center, and in previewPhoto the parity picks the left or right side.
     */
    private int mPreviewCount;
    /**
     * False after a preview step and set back to true by any pan or pinch; while false,
     * getCropRectangle crops at the remembered pre-preview center instead of the previewed one.
     */
    private boolean mbPreview =true;
    /**
     * Set when a preview step hit the left or right image edge, so the step on the other side
     * stays exactly one view width from that clamped position.
     */
    private boolean mbPreviewLeft = false;
    private boolean mbPreviewRight = false;
    /**
     * Image-space X center recorded at the first preview step; every step starts from it rather
     * than from the previous step's result.
     */
    private int mCurrentPreview;
    private final GestureRecognizer mGestureRecognizer;
    private final MyGestureListener mGestureListener;
    private final ScreenRectangle mScreenRectangle;


    private class MyGestureListener
            implements com.oppo.gallery3d.ui.GestureRecognizer.Listener{
        public boolean onSingleTapUp(float x, float y)    {return false;}
        public boolean onSingleTapConfirmed(float x,float y){return false;}
        public boolean onDoubleTap(float x, float y)       {return false;}
        public boolean onFling(float velocitX, float velocitY)  {return false;}

        public boolean onScroll(MotionEvent motionevent, float dx, float dy, float totalX, float totalY){
        	// A pan resets preview state, so the next preview starts from where the user has moved
        	// the image.
        	mbPreview = true;
        	mPreviewCount = 0;
        	mbPreviewLeft = false;
        	mbPreviewRight = false;

            ((SetWallpaperAnimationController)mAnimation).scroll(dx, dy);
            return true;
        }

        public void onRotate(double angle)   {}

        public void onRotateEnd(double angle)   {}

        public boolean onScaleBegin(float focusX, float focusY){
        	// Starting a pinch marks the controller as scaling, so a finger-up during the pinch
        	// does not snap back yet.
        	mbPreview = true;
        	mPreviewCount = 0;
        	mbPreviewLeft = false;
        	mbPreviewRight = false;

            ((SetWallpaperAnimationController)mAnimation).beginScale(focusX, focusY);
            return true;
        }

        public boolean onScale(float focusX, float focusY, float scale){
        	mbPreview = true;
        	mPreviewCount = 0;
        	mbPreviewLeft = false;
        	mbPreviewRight = false;

            ((SetWallpaperAnimationController)mAnimation).scaleBy(scale, focusX, focusY);
            return true;
        }

        public void onScaleEnd(){
            ((SetWallpaperAnimationController)mAnimation).endScale();
        }

        public void onDown(float x, float y)  {
            // Stops any running snap-back so the finger takes over from the current position.
            mAnimation.forceStop();
        }

        /**
         * Finger lifted: animate back into range, unless a pinch is still running, in which case
         * endScale does it.
         */
        public void onUp(){
            ((SetWallpaperAnimationController)mAnimation).startSnapback();
        }

    }

    /**
     * Keeps the image point shown at the view center in mCurrentX/mCurrentY (image pixels) and
     * mCurrentScale as screen pixels per image pixel; the mBound fields are the allowed center
     * range at a given scale.
     */
    private class SetWallpaperAnimationController extends AnimationController {

        private static final int ANIMATION_DURATION = 300;
        private float mMinScale;
        private float mMaxScale;
        private int mBoundLeft;
        private int mBoundRight;
        private int mBoundTop;
        private int mBoundBottom;
        private boolean mInScale;

        /**
         * The center may only move where a view-sized window stays inside the image, so each bound
         * lies half the view size, in image pixels, from an edge. For example, a 720-wide view at
         * scale 0.5 gives mBoundLeft 720 and, for a 2000-wide image, mBoundRight 1280.
         */
        private void calculateStableBound(float scale) {
            int w = getWidth();
            int h = getHeight();
            mBoundLeft = (int) (w / (2 * scale));
            mBoundRight = mImageWidth - mBoundLeft;
            mBoundTop = (int) (h / (2 * scale));
            mBoundBottom = mImageHeight - mBoundTop;
        }

        public SetWallpaperAnimationController(){
            super();
            setDuration(ANIMATION_DURATION);
        }

        public void initialize()
        {
            // Starts centered; a 1-pixel dimension uses 1 instead of the truncated 0.
            super.mCurrentX = mImageWidth / 2;
            super.mCurrentY = mImageHeight / 2;
            if (mImageWidth == 1) {
                super.mCurrentX = 1;
            }
            if (mImageHeight == 1) {
               super.mCurrentY = 1;
            }
            // Fill scale: the larger ratio makes the image cover the whole view. A 720x1280 view
            // over a 1440x1920 image gives max(0.5, 0.667) = 0.667, which also becomes the minimum
            // zoom.
            super.mCurrentScale = Math.max(getWidth()/(float)mImageWidth, getHeight()/(float)mImageHeight);
            mMinScale = super.mCurrentScale;
            // Zoom may go up to 4x, or to twice the fill scale when filling already needs more
            // than 4x.
            mMaxScale = (mMinScale > 4F) ? (mMinScale * 2) : 4F;
            calculateStableBound(super.mCurrentScale);
        }

        /**
         * Places the center at a start derived from the remembered position, plus initX view
         * widths, so an initX from 0 to 1 pans across one view width. With w/scale = 720, a
         * 2160-wide image and a remembered X of 1080, the start is 1080 - 360 = 720, and initX 1
         * gives 1440.
         */
        private void previewPhotoScroll(float initX) {
            int w = getWidth();
            if (mPreviewCount == 0) {
                mCurrentPreview = super.mCurrentX ;
            }

            super.mCurrentX = mCurrentPreview;
            // left and right here lie a full view width on either side of the remembered center,
            // and they decide whether the start is pinned to an image edge.
            int left = (int)(super.mCurrentX -  w / super.mCurrentScale);
            int right = (int)(super.mCurrentX + w / super.mCurrentScale);

            super.mCurrentX -= (int) (w / (2 * super.mCurrentScale));

            if ( left <= 0){
                // Near the left edge the start is half a view in; near the right edge it is one
                // and a half views from that edge, so the pan still fits.
                super.mCurrentX = (int) (w / (2 * super.mCurrentScale));
            } else if (right >= mImageWidth) {
                super.mCurrentX = mImageWidth - (int) (3 * w / (2 * super.mCurrentScale));
            }

            super.mCurrentX += (int) (getWidth()/super.mCurrentScale * initX);

            mPreviewCount ++;
            invalidate();
        }

        /**
         * Alternates the center between half a view width left and half a view width right of the
         * remembered position, one view width apart, clamping at the image edges. With w/scale =
         * 720 and a remembered X of 500, the left step gives 140, which is clamped to 360 with
         * mbPreviewLeft set; the right step then uses 3 * 360 = 1080.
         */
        private void previewPhoto() {
            int w = getWidth();
            if (mPreviewCount == 0) {
                mCurrentPreview = super.mCurrentX ;
            }
            if (mPreviewCount % 2 == 0) {
                super.mCurrentX = mCurrentPreview;
                int right = (int)(super.mCurrentX + (int) (getWidth()/ (2* super.mCurrentScale)) + w / (2 * super.mCurrentScale));
                super.mCurrentX -= (int) (getWidth()/ (2* super.mCurrentScale));
                super.mCurrentY = super.mCurrentY;
                int left = (int)(super.mCurrentX - w / (2 * super.mCurrentScale));
                if (left < 0){
                    super.mCurrentX = (int) (w / (2 * super.mCurrentScale));
                    mbPreviewLeft = true;
                }

                // Once the right side has been clamped, the left step sits one view width to the
                // left of that clamped center.
                if ((mbPreviewRight) || (right >= mImageWidth)) {
                    super.mCurrentX = mImageWidth - (int) (w / (2 * super.mCurrentScale) * 3F);
                }
            } else {

                super.mCurrentX = mCurrentPreview;
                super.mCurrentX += (int) (getWidth()/ (2* super.mCurrentScale));
                super.mCurrentY = super.mCurrentY;
                int right = (int)(super.mCurrentX + w / (2 * super.mCurrentScale));

                if (right >= mImageWidth){
                    super.mCurrentX = mImageWidth - (int) (w / (2 * super.mCurrentScale));
                    mbPreviewRight = true;
                }

                if (mbPreviewLeft) {
                    super.mCurrentX = (int) (w / (2 * super.mCurrentScale) * 3F);
                }
            }
            mPreviewCount ++;
            invalidate();
        }

        /**
         * Allows overshoot during a pinch, from 0.7 times the minimum to twice the maximum;
         * startSnapback later brings the scale back into [mMinScale, mMaxScale].
         */
        private float clampScale(float s) {
            return Utils.clamp(s, 0.7F * mMinScale, 2F * mMaxScale);
        }

        /**
         * Inside [min, max] the offset passes through unchanged. Outside it, the offset is damped
         * by how far current already lies past the bound, relative to a quarter of min + max. With
         * min 360, max 1640 and current 1890, an overshoot of 250 over 500 halves an offset of 10
         * to 5.
         */
        private int clampDown(int offset, int current, int min, int max) {
            if (current < min || current > max) {
                int d = (int) (offset * (1.0F - ((current <= min) ? (min - current) : (current - max)) / ((max + min) / 4F)));
                return d;
            } else {
                return offset;
            }
        }

        private void startSnapback() {
            // During a pinch the snap-back waits; endScale calls this again once mInScale is
            // cleared.
            if (mInScale) return;
            super.mStartX = super.mCurrentX;
            super.mStartY = super.mCurrentY;
            super.mStartScale = super.mCurrentScale;
            super.mTargetScale = Utils.clamp(super.mCurrentScale, mMinScale, mMaxScale);
            // Bounds depend on scale, so they are recomputed for the target scale; when the scale
            // is unchanged, scaleBy has already left them current.
            if (super.mTargetScale != super.mCurrentScale) {
                calculateStableBound(super.mTargetScale);
            }
            super.mTargetX = Utils.clamp(super.mCurrentX, mBoundLeft, mBoundRight);
            super.mTargetY = Utils.clamp(super.mCurrentY, mBoundTop, mBoundBottom);
            // Starts an animation only when the center or the scale actually lies out of range.
            if (super.mCurrentX != super.mTargetX || super.mCurrentY != super.mTargetY || super.mCurrentScale != super.mTargetScale) {
                start();
                invalidate();
            }
        }

        public void scroll(float dx, float dy)
        {
            // Finger motion arrives in screen pixels; dividing by the scale converts it to image
            // pixels before adding, with damping past the bounds.
            float dxi = dx / super.mCurrentScale;
            float dyi = dy / super.mCurrentScale;
            super.mCurrentX += clampDown(Math.round(dxi), super.mCurrentX, mBoundLeft, mBoundRight);
            super.mCurrentY += clampDown(Math.round(dyi), super.mCurrentY, mBoundTop, mBoundBottom);
            invalidate();
        }

        public void beginScale(float focusX, float focusY) {
            mInScale = true;
        }

        public int scaleBy(float factor, float focusX, float focusY)
        {
            // Offset of the pinch focus from the view center. Moving the center by (factor - 1)
            // times this offset, in image pixels at the new scale, keeps the area under the
            // fingers roughly in place.
            float dx = focusX - getWidth()/ 2;
            float dy = focusY - getHeight()/ 2;
            float newScale = clampScale(super.mCurrentScale * factor);
            super.mCurrentX += (int) (((factor - 1) * dx) / newScale + 0.5F);
            super.mCurrentY += (int) (((factor - 1) * dy) / newScale + 0.5F);
            super.mCurrentScale = newScale;
            calculateStableBound(super.mCurrentScale);
            invalidate();
            // The return value is always 0.
            return 0;
        }

        public void endScale() {
            // Clearing the flag first is required; otherwise startSnapback would return at once.
            mInScale = false;
            startSnapback();
        }

    }

    /**
     * Full-size child whose only job is to feed every touch to the gesture recognizer and consume
     * it.
     */
    private class ScreenRectangle extends GLView{
            public ScreenRectangle(){}

            protected boolean onTouch(MotionEvent motionevent){
                mGestureRecognizer.onTouchEvent(motionevent);
                return true;
            }
    }

    public SetWallpaperView(GalleryActivity activity){
        super(activity);
        mPreviewCount = 0;
        mbPreviewLeft = false;
        mbPreviewRight = false;

        // Replaces the controller inherited from CropView; the listener and the preview methods
        // cast mAnimation to SetWallpaperAnimationController.
        mAnimation = new SetWallpaperAnimationController();
        mGestureListener = new MyGestureListener();
        mGestureRecognizer = new GestureRecognizer(activity.getAndroidContext(), mGestureListener);
        mScreenRectangle = new ScreenRectangle();

        addComponent(mScreenRectangle);
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the touch target covering the whole view, in local coordinates.
        mScreenRectangle.layout(0, 0, right - left, bottom - top);
    }

    public void initializeHighlightRectangle(){
        hideHighlightRectangle();
    }

    /**
     * Returns the crop in image pixels: the view-sized window around the center or, for a
     * wide-screen wallpaper, a window two view widths wide.
     */
    public RectF getCropRectangle(boolean mIsWideScreenWallpaper){
        int w = getWidth();
        int h = getHeight();
        // While a preview is shown, the crop uses the remembered center; this also moves the live
        // center back to it.
        if (!mbPreview) {
           super.mAnimation.mCurrentX = mCurrentPreview;
        }

        float centerX = super.mAnimation.getCenterX();
        float centerY = super.mAnimation.getCenterY();
        float scale = super.mAnimation.getScale();
        float min = Math.max(w / (float) mImageWidth, h / (float) mImageHeight);

        // During a pinch the scale can fall below the fill scale; flooring it keeps the window no
        // larger than the image.
        if (scale < min)
            scale = min;
        Log.v(TAG, "getCropRectangle\t viewW = " + w + ",viewH = " + h + "," + "currentY = " +
                centerY + ",currentX = " + centerX + ",scale = " + scale + "mAnimation.isActive()" + mAnimation.isActive());
        int top = (int) (centerY - (h / (2F * scale)));
        int bottom = (int) (h / (2F * scale) + centerY);
        int left = (int) (centerX - w / (2F * scale));
        int right = (int) (w / (2F * scale) + centerX);

        // Widens the window by half a view width on each side; when that would cross an image
        // edge, the two-view-wide window is pinned to that edge instead. With w/scale = 720 and
        // center 1000, the window 640..1360 becomes 280..1720; with center 500 it becomes 0..1440.
        if (mIsWideScreenWallpaper) {
            int left1 = (int) (left - w / (2F * scale));
            int right1 = (int) (right + w / (2F * scale));
            if (left1 < 0) {
                right = (int) (right1 + w / (2F * scale) - left);
                left = 0;
            } else if (right1 > mImageWidth) {
                left = (int) (left - w / (2F * scale) - (right1 - mImageWidth));
                right = mImageWidth;
            }else{
                left = (int) (left - w / (2F * scale));
                right = (int) (right + w / (2F * scale));
            }
        }
        return new RectF(left, top, right, bottom);
    }

    public void previewImage(){
        ((SetWallpaperAnimationController) super.mAnimation).previewPhoto();
        // Cleared after the step so getCropRectangle uses the remembered center.
        mbPreview = false;
    }

    public void previewImageScroll(float initX){
        ((SetWallpaperAnimationController) super.mAnimation).previewPhotoScroll(initX);
        mbPreview = false;
    }
}
