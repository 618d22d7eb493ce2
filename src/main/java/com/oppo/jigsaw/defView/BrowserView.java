/*
 * Shows a folder of images one at a time, with the previous and next images placed beside the
 * current one, and lets the user drag, pinch-zoom and swipe between them. setPath lists the files
 * next to the given path and starts ImageTask, which frees bitmaps outside a window of the current
 * index plus or minus one and loads the missing ones in the background. onDraw draws that window.
 * Touch input changes centerX, centerY, ratio and degree; on release the view either moves to the
 * next or previous index and slides it in, or animates the image back inside the crop area.
 * bitmapList is shared with the background task, and both sides guard it by synchronizing on the
 * view.
 */
package com.oppo.jigsaw.defView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.oppo.gallery3d.R;
import com.oppo.jigsaw.utils.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class BrowserView extends View {
    private boolean canRotate;
    private boolean canZoom;
    private int cropWidth;
    private int cropHeight;
    /**
     * Paths in display order. An index into this list is the key used in bitmapList and the
     * meaning of mPosition.
     */
    private ArrayList<String> pathList;
    /**
     * Bitmaps keyed by their pathList index. The UI thread and ImageTask both use it, under a lock
     * on this view.
     */
    private HashMap<Integer, Bitmap> bitmapList;
    private int screenWidth;
    private int screenHeight;
    private boolean isFillScreen;
    /**
     * False while the pinch-release scale animation runs, so startAllAnim skips the bounds
     * correction until it ends.
     */
    private boolean isZoomEnd = true;
    private int horSpace;

    private int mPosition;
    private ImageTask imageTask;

    /**
     * Scale of the current image relative to its screen-fitted size from getRect; 1 means fitted.
     */
    public float ratio = 1;
    /**
     * View-space centre of the current image. Neighbours are placed relative to it, so dragging
     * moves all three images.
     */
    private int centerX;
    private int centerY;
    private int oldX = 0;
    private int oldY = 0;
    private int curX = 0;
    private int curY = 0;
    private int dx = 0;
    private int dy = 0;
    /**
     * Total horizontal drag since ACTION_DOWN. Its size decides a page change and its sign decides
     * the direction.
     */
    private int movedX = 0;
    public float degree;
    /**
     * Vector from pointer 1 to pointer 0 at the previous pinch step. It is compared with the
     * current vector to get the zoom and rotation deltas.
     */
    private float disX1;
    private float disY1;
    private float disX2;
    private float disY2;
    /**
     * Cleared when a second finger lands and only set again on the next ACTION_DOWN. A pinch that
     * drops back to one finger therefore does not turn into a pan.
     */
    private boolean isSinglePoint = true;
    /**
     * Set when a release crosses the swipe threshold toward an existing index; overAnim and
     * startAnima then slide instead of bouncing.
     */
    private boolean isSlideShow = false;

    public BrowserView(Context context) {
        super(context);
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AdvanceZoomView);

        // Attributes are read by index within the styleable. Crop height defaults to 160 pixels
        // when it is not set.
        cropWidth = (int) a.getDimension(0, 0F);
        cropHeight = (int) a.getDimension(1, 160);
        canRotate = a.getBoolean(3, true);
        canZoom = a.getBoolean(4, true);
        isFillScreen = a.getBoolean(2, false);
        horSpace = (int) a.getDimension(6, 50);

        pathList = new ArrayList<String>();
        bitmapList = new HashMap<Integer, Bitmap>();

        // Fill-screen mode overrides any declared crop size with the whole screen.
        if (isFillScreen) {
            cropWidth = screenWidth;
            cropHeight = screenHeight;
        }

        centerX = cropWidth / 2;
        centerY = cropHeight / 2;
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Enables antialiasing and bitmap filtering, because bitmaps are drawn scaled into
        // arbitrary rects.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        synchronized (this) {
            // Only the current index and its two neighbours are drawn. Keys that are absent (such
            // as -1), null or recycled are skipped.
            for (int i = mPosition - 1; i <= mPosition + 1; i++) {
                if (bitmapList != null && bitmapList.containsKey(i)
                        && bitmapList.get(i) != null
                        && !bitmapList.get(i).isRecycled()) {
                    drawBitmap(canvas, i);
                }

            }
        }
    }

    private void drawBitmap(Canvas c, int position) {
        int[] temp = getRect(bitmapList.get(position));
        int orgWidth = temp[0];
        int orgHeight = temp[1];

        int left;
        int right;
        int top;
        int bottom;

        // The current image is scaled by ratio around the centre. Neighbours are drawn at fitted
        // size, one screen width plus horSpace away. For example, with screenWidth 1080, horSpace
        // 50 and centerX 540, the next image is centred at 1670, just off the right edge until
        // dragged.
        if (position == mPosition) {
            left = (int) (centerX - orgWidth * ratio / 2);
            right = (int) (centerX + orgWidth * ratio / 2);
            top = (int) (centerY - orgHeight * ratio / 2);
            bottom = (int) (centerY + orgHeight * ratio / 2);
        } else {
            left = centerX + (position - mPosition)
                    * (screenWidth + horSpace) - orgWidth / 2;
            right = centerX + (position - mPosition)
                    * (screenWidth + horSpace) + orgWidth / 2;
            top = cropHeight / 2 - orgHeight / 2;
            bottom = cropHeight / 2 + orgHeight / 2;
        }

        Rect rect = new Rect(left, top, right, bottom);
        c.drawBitmap(bitmapList.get(position), null, rect, null);
    }

    /**
     * Fits a bitmap to the screen. Bitmaps shorter than the screen are scaled to screen width, and
     * the rest to screen height. For example, 540x720 on a 1080x1920 screen becomes 1080x1440.
     * Returns null for a null bitmap.
     */
    private int[] getRect(Bitmap b) {
        int[] sizes = null;
        if (b != null) {
            int width = b.getWidth();
            int height = b.getHeight();

            if (height < screenHeight) {
                height = screenWidth * height / width;
                width = screenWidth;
            } else {
                width = screenHeight * width / height;
                height = screenHeight;
            }
            sizes = new int[] { width, height };
        }
        return sizes;
    }

    public void setPath(String path) {
        File file = new File(path);
        File parentFile = file.getParentFile();
        File[] fileList = parentFile.listFiles();
        if (fileList != null) {
            // File ordering compares path names, so sorting and then reversing gives descending
            // name order.
            Arrays.sort(fileList);
            Collections.reverse(Arrays.asList(fileList));
            for (int i = 0; i < fileList.length; i++) {
                pathList.add(fileList[i].getPath());
            }
        }
        mPosition = pathList.indexOf(path);

        // Cancelling does not interrupt a running task. The task checks isCancelled only once,
        // after freeing bitmaps, and not during loading.
        if (imageTask != null
                && imageTask.getStatus() != AsyncTask.Status.FINISHED) {
            imageTask.cancel(false);
        }
        imageTask = (ImageTask) new ImageTask().execute();
    }

    /**
     * onPreExecute resets the view transform on the UI thread before loading starts. Each load
     * then calls publishProgress so the UI thread redraws as bitmaps arrive.
     */
    class ImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            centerX = cropWidth / 2;
            centerY = cropHeight / 2;
            ratio = 1;
            degree = 0;
            movedX = 0;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            invalidate();
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (BrowserView.this) {
                // Frees every index below mPosition-1 and above mPosition+1, leaving only the
                // three-image window.
                for (int i = 0; i < mPosition - 1; i++) {
                    BitmapUtil.recycleHashMap(bitmapList, i);
                }

                for (int i = mPosition + 2; i < pathList.size(); i++) {
                    BitmapUtil.recycleHashMap(bitmapList, i);
                }
            }

            if (!isCancelled()) {

                for (int i = mPosition - 1; i <= mPosition + 1; i++) {
                    if ((i < 0) || (i >= pathList.size())) {
                        continue;
                    }

                    synchronized (BrowserView.this) {
                        // Bitmaps already cached for the window are kept, so only missing
                        // neighbours are decoded after a swipe.
                        if (bitmapList != null && bitmapList.containsKey(i)
                                && bitmapList.get(i) != null) {
                            continue;
                        }
                    }

                    // Decoding happens outside the lock so onDraw is not blocked while a bitmap
                    // loads.
                    Bitmap bitmap = BitmapUtil.loadResizedBitmap(
                            pathList.get(i), screenWidth, screenWidth);
                    synchronized (BrowserView.this) {
                        bitmapList.put(i, bitmap);
                    }
                    publishProgress();
                }
            }

            return null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int pointCount = event.getPointerCount();

        // Masking removes the pointer index bits, so secondary pointer events match the POINTER
        // cases.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            oldX = x;
            oldY = y;
            movedX = 0;
            isSinglePoint = true;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            disX1 = event.getX(0) - event.getX(1);
            disY1 = event.getY(0) - event.getY(1);
            isSinglePoint = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Panning only happens with one finger that has never been part of a pinch during this
            // gesture.
            if (pointCount == 1 && isSinglePoint) {
                curX = x;
                curY = y;
                dx = curX - oldX;
                dy = curY - oldY;
                movedX += dx;

                movePhoto(dx, dy);

                // The anchor moves to the current point so each move applies only the increment
                // since the last event.
                oldX = (int) event.getX();
                oldY = (int) event.getY();
            } else if (pointCount == 2 && !isSinglePoint) {
                disX2 = event.getX(0) - event.getX(1);
                disY2 = event.getY(0) - event.getY(1);
                // The previous and current finger vectors drive zoom and rotation, and then the
                // current vector becomes the previous one.
                rotateAndZoom(disX1, disY1, disX2, disY2);
                disX1 = event.getX(0) - event.getX(1);
                disY1 = event.getY(0) - event.getY(1);
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            zoomAnim();
            break;
        // The order matters: the index is updated first so the slide animation and the reload both
        // work on the new position.
        case MotionEvent.ACTION_UP:
            refreshCurrentPosition();
            startAllAnim();
            refreshPhoto();
            break;
        }
        return true;
    }

    private void refreshCurrentPosition() {
        // Half a screen width is the swipe threshold, and a positive drag goes back. For example,
        // with screenWidth 1080, movedX -600 advances by one. At either end the index is clamped
        // and isSlideShow is cleared, so the image bounces back instead.
        if (Math.abs(movedX) >= screenWidth / 2) {
            isSlideShow = true;
            if (movedX > 0) {
                mPosition--;
            } else {
                mPosition++;
            }
            if (mPosition < 0) {
                mPosition = 0;
                isSlideShow = false;
            }
            if (mPosition == pathList.size()) {
                mPosition = pathList.size() - 1;
                isSlideShow = false;
            }
        }
    }

    private void startAllAnim() {
        if (isZoomEnd) {
            overAnim();
        }

    }

    /**
     * Uses the same threshold as refreshCurrentPosition, so a reload starts whenever a swipe was
     * recognised, including one clamped at an end.
     */
    private void refreshPhoto() {
        if (Math.abs(movedX) >= screenWidth / 2) {
            if (imageTask != null
                    && imageTask.getStatus() != AsyncTask.Status.FINISHED) {
                imageTask.cancel(false);
            }

            imageTask = (ImageTask) new ImageTask().execute();
        }
    }

    /**
     * Clamps ratio between 1 and getAnimRatio's maximum and applies it at once. The scale
     * animation starts from old/new so the image appears to begin at its old size. For example,
     * releasing at 0.8 animates from 0.8 to 1 about the crop centre.
     */
    private void zoomAnim() {
        float endRatio = getAnimRatio();
        Animation animation = new ScaleAnimation(ratio / endRatio, 1,
                ratio / endRatio, 1, cropWidth / 2, cropHeight / 2);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isZoomEnd = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isZoomEnd = true;
            }
        });
        ratio = endRatio;
        centerX = cropWidth / 2;
        centerY = cropHeight / 2;
    }

    /**
     * Compares the current image's scaled bounds with the crop rectangle, which is centred on the
     * screen. It then picks a starting offset for a translate animation that ends at zero.
     */
    private void overAnim() {
        if (bitmapList.get(mPosition) != null) {
            int[] temp = getRect(bitmapList.get(mPosition));
            int bmpWidth = (int) (temp[0] * ratio);
            int bmpHeight = (int) (temp[1] * ratio);

            int left = centerX - bmpWidth / 2;
            int right = centerX + bmpWidth / 2;
            int top = centerY - bmpHeight / 2;
            int bottom = centerY + bmpHeight / 2;

            int border_left = (screenWidth - cropWidth) / 2;
            int border_right = (screenWidth + cropWidth) / 2;
            int border_top = (screenHeight - cropHeight) / 2;
            int border_bottom = (screenHeight + cropHeight) / 2;

            int startX = 0;
            int startY = 0;
            int endX = 0;
            int endY = 0;

            // For a slide, the starting offset places the new image where it was as a neighbour,
            // one screen width plus horSpace to the side, so it appears to glide into place.
            if (isSlideShow) {
                if (movedX > 0) {
                    startX = left - border_left - screenWidth - horSpace;
                } else {
                    startX = screenWidth + right - border_right + horSpace;
                }
                startAnima(startX, endX, startY, endY);
            } else {
                // An image wider than the crop is shifted so the gapped edge meets the border; a
                // narrower one is recentred. For example, with a 1080 crop, border_left 0 and a
                // 1200-wide image whose left edge is at 100, startX is 100.
                if (bmpWidth >= cropWidth) {
                    if (left > border_left) {
                        startX = left - border_left;
                    }
                    if (right < border_right) {
                        startX = right - border_right;
                    }
                } else {
                    startX = centerX - cropWidth / 2;
                }

                if (bmpHeight >= cropHeight) {
                    if (top > border_top) {
                        startY = top - border_top;
                    }
                    if (bottom < border_bottom) {
                        startY = bottom - border_bottom;
                    }
                } else {
                    startY = centerY - cropHeight / 2;
                }

                // No animation is needed when the image already covers the whole crop rectangle.
                if (left <= border_left && top <= border_top
                        && right >= border_right && bottom >= border_bottom) {
                } else {
                    startAnima(startX, endX, startY, endY);
                }
            }
        }
    }

    /**
     * The view is animated from the offset back to zero while centerX and centerY jump to their
     * final values. The content therefore starts where it was and eases into its new place.
     */
    private void startAnima(int startX, int endX, int startY, int endY) {
        Animation animation = new TranslateAnimation(startX, endX, startY, endY);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        startAnimation(animation);

        if (isSlideShow) {
            centerX = cropWidth / 2;
            centerY = cropHeight / 2;
        } else {
            centerX -= startX;
            centerY -= startY;
        }

        isSlideShow = false;
    }

    private void movePhoto(int dx, int dy) {

        // Horizontal moves always apply. Vertical moves apply only when the scaled height exceeds
        // the crop height.
        if (bitmapList.get(mPosition) != null) {
            centerX += dx;
            if (getRect(bitmapList.get(mPosition))[1] * ratio > cropHeight) {
                centerY += dy;
            }

            invalidate();
        }
    }

    /**
     * The change is proportional to the current ratio: step*ratio/250. For example, spreading the
     * fingers by 50 pixels at ratio 1 gives 1.2.
     */
    private void zoom(double step) {
        ratio = (float) (ratio + step / (250f / ratio));
    }

    private float getAnimRatio() {
        float maxRatio;
        float minRatio;

        Bitmap current = bitmapList.get(mPosition);
        if (current == null) {
            return ratio;
        }
        // The largest allowed ratio makes the image 1.5 screen widths wide. The result is ratio
        // clamped between 1 and that maximum, and ratio unchanged when no bitmap is loaded.
        maxRatio = 1.5f * screenWidth / getRect(current)[0];
        if (ratio > maxRatio) {
            minRatio = maxRatio;
        } else if (ratio < 1) {
            minRatio = 1;
        } else {
            minRatio = ratio;
        }
        return minRatio;
    }

    private void rotate(double step) {
        degree += (float) step;
    }

    private void rotateAndZoom(float disX1, float disY1, float disX2,
            float disY2) {
        if (canZoom) {
            // The distance delta is old length minus new length, so it is negated to make
            // spreading the fingers zoom in.
            double movedDis = getDistanceByPoint(disX1, disY1, disX2, disY2);
            zoom(-movedDis);
        }
        if (canRotate) {
            double movedAngle = getAngleByLine(disX1, disY1, disX2, disY2);
            rotate(movedAngle);
        }
        invalidate();
    }

    /**
     * Angle of a vector from the x-axis, between 0 and 90 degrees regardless of quadrant. A
     * vertical vector gives 90.
     */
    private double getAngleByPoint(float disX1, float disY1) {
        if (disX1 != 0) {
            return Math.toDegrees(Math.atan(Math.abs(disY1 / disX1)));
        }
        return 90;
    }

    private double getDistanceByPoint(float disX1, float disY1, float disX2,
            float disY2) {
        return Math.sqrt(Math.pow(disX1, 2) + Math.pow(disY1, 2))
                - Math.sqrt(Math.pow(disX2, 2) + Math.pow(disY2, 2));
    }

    private double getAngleByLine(float disX1, float disY1, float disX2,
            float disY2) {
        // The dot product gives the unsigned angle between the two vectors. cos is capped at 1 so
        // rounding cannot push acos out of its domain.
        double cos = (disX1 * disX2 + disY1 * disY2)
                / (Math.sqrt(disX1 * disX1 + disY1 * disY1) * Math
                        .sqrt(disX2 * disX2 + disY2 * disY2));
        if (cos > 1) {
            cos = 1;
        }
        double result = Math.acos(cos);
        double degree = Math.toDegrees(result);

        double angle1 = getAngleByPoint(disX1, disY1);
        double angle2 = getAngleByPoint(disX2, disY2);

        // The sign comes from comparing each vector's angle to the x-axis, with the comparison
        // flipped when the old vector's components have opposite signs.
        if (disX1 * disY1 >= 0) {
            if (angle1 >= angle2) {
                degree = -degree;
            }
        } else {
            if (!(angle1 >= angle2)) {
                degree = -degree;
            }
        }

        return degree;
    }

    public void recycle() {
        // Releases the cached bitmaps through BitmapUtil.
        BitmapUtil.recycleHashMap(bitmapList);
    }
}
