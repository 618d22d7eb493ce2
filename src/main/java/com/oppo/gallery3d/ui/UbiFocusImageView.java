/*
 * Extends the tiled image view with a UbiFocus mode that is driven by a UbiFocusRegionDecoder. The
 * decoder is checked on the thread pool, and when every check passes, an on-screen button is shown
 * that enters the mode. In the mode, judgePosition asks the decoder which image index a point
 * belongs to. That index is saved as the model's default and switched to with a cross-fade: tiles
 * of the previous index are drawn at full alpha, and tiles of the new index at an alpha that rises
 * over twenty frames in which every tile is ready. Listeners of thread-pool jobs write back into
 * shared fields (the focus flags, the mode flag and the image index). A decoder must be supplied
 * through pickUbiFocusRegionDecoder or registerUbiFocusRegionDecoder before detection runs.
 */
package com.oppo.gallery3d.ui;

import android.util.Log;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Toast;

import com.oppo.Decoder.RegionDecoder;
import com.oppo.Decoder.UbiFocusRegionDecoder;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.Config;
import com.oppo.gallery3d.app.GalleryContext;
import com.oppo.gallery3d.app.PhotoDataAdapter;
import com.oppo.gallery3d.app.SinglePhotoDataAdapter;
import com.oppo.gallery3d.common.BitmapUtils;
import com.oppo.gallery3d.data.DecodeUtils;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.FutureListener;
import com.oppo.gallery3d.util.ThreadPool;

import java.lang.ref.WeakReference;

public class UbiFocusImageView extends TileImageView {

    private static final String TAG = "UbiFocusImageView";
    /**
     * Number of fully loaded frames a switch cross-fade takes; the alpha of the new image moves by
     * 1/20 per such frame.
     */
    private static final int SWITCH_ANIMATION_DURATION = 20;
    private static final float SWITCH_ANIMATION_FROM_VALUE = 0.0f;
    private static final float SWITCH_ANIMATION_TO_VALUE = 1.0f;

    /**
     * Copied from the last detection result; the button click and judgePosition treat focusing as
     * successful only when this and mIsUbiFocusIntegrality are both true.
     */
    private boolean mIsUbiFocusSuccessed = false;
    private boolean mIsUbiFocusIntegrality = false;
    /**
     * True between a button click and quitUbiFocusMode or resetStates; a failed detection also
     * clears it.
     */
    private boolean mIsUnderUbiFocusMode = false;
    private float mAnimationFactor = SWITCH_ANIMATION_FROM_VALUE;
    private Button mBtnUbiFocus = null;
    private FocusTipView mFtvFocusTip = null;
    /**
     * While true, the button is not rendered and detection results do not change its visibility.
     */
    private boolean mIsFilmMode = false;
    /**
     * Set by setImageIndex when the index changes and cleared when the animation progress reaches
     * SWITCH_ANIMATION_DURATION; judgePosition ignores taps while it is set.
     */
    private boolean mIsSwitchProcessing = false;
    /**
     * Set by resume so that the next detection result pushes the current mode to the menu bar
     * notifier exactly once.
     */
    private boolean mNeedInitilizeOnResume = false;
    private int mSwitchAnimationProgress = 0;
    private JudgePositionListener mJudgePositionJobListener = null;
    private UpdateScreenNailListener mUpdateScreenNailListener = null;
    private DetectUbiFocusImageListener mDetectUbiFocusImageListener = null;
    /**
     * Held weakly, so this view does not keep the decoder reachable; users must check get() for
     * null and fall back when it has been cleared.
     */
    private WeakReference<UbiFocusRegionDecoder> mRefUbiFocusDecoder = null;
    /**
     * Created lazily on the main looper the first time a detection result arrives, so the damage
     * toast is shown from the main thread.
     */
    private Handler mHandler = null;
    /**
     * Static, so every instance shares the margins most recently written by onLayout from the
     * portrait or landscape config.
     */
    private static int UbifocusButtonMarginTop = 320;

    private static int UbifocusButtonMarginRight = 0;

    private Config.PhotoPage mConfig = null;
    /**
     * Receives true when the UbiFocus mode is entered (menu bar to hide) and false when it is
     * left.
     */
    public interface MenuBarNotifier {
        void onMenuBarNotify(boolean toHide);
    }
    private MenuBarNotifier mMenuBarNotifier = null;

    public interface OnClickListener {
        void onClicked();
    }

    /**
     * Shows the ubifocus_damage_toast message; it is posted through mHandler whenever detection
     * reports a failed or cancelled check.
     */
    private Runnable mRblToastBreakUbifocusInfo = null;

    /**
     * A GL-drawn button with a normal and a pressed texture, positioned by the top-left corner of
     * mRenderRect; it reports a click only when both the down and the up events land inside that
     * rectangle.
     */
    public class Button {
        private boolean mIsPressed = false;
        private Rect mRenderRect = new Rect();
        private ResourceTexture mNormalTexture = null;
        private ResourceTexture mPressedTexture = null;
        private GalleryContext mContext = null;
        private boolean mIsVisible = true;
        private OnClickListener mOnClickListener = null;

        public Button(GalleryContext context, int normalResId, int pressedResId) {
            mContext = context;
            // With equal resource ids, a single texture is loaded and shared for both states
            // instead of being loaded twice.
            if (normalResId == pressedResId) {
                mNormalTexture = new ResourceTexture(mContext.getAndroidContext(), normalResId);
                mPressedTexture = mNormalTexture;
            } else {
                mNormalTexture = new ResourceTexture(mContext.getAndroidContext(), normalResId);
                mPressedTexture = new ResourceTexture(mContext.getAndroidContext(), pressedResId);
            }

            // The hit and draw rectangle starts at the origin and takes the larger width and the
            // larger height of the two textures, so either state fits.
            mRenderRect.set(
                    0, 
                    0, 
                    Math.max(mNormalTexture.getWidth(),  mPressedTexture.getWidth()), 
                    Math.max(mNormalTexture.getHeight(), mPressedTexture.getHeight())
            );
        }

        public void setPosition(int x, int y) {
            mRenderRect.offsetTo(x, y);
        }

        /**
         * Keeps the top-left corner and resizes from it; setPosition moves the rectangle without
         * changing its size.
         */
        public void setSize(int width, int height) {
            mRenderRect.right  = mRenderRect.left + width;
            mRenderRect.bottom = mRenderRect.top  + height;
        }

        public int getWidth() {
            return mRenderRect.width();
        }

        public int getHeight() {
            return mRenderRect.height();
        }

        public void setVisilbe(boolean visible) {
            mIsVisible = visible;
        }

        public boolean getVisible() {
            return mIsVisible;
        }

        /**
         * The texture is stretched to mRenderRect. The method always returns false, so it never
         * asks the caller for another frame.
         */
        public boolean render(GLCanvas canvas) {
            if (mIsVisible) {
                canvas.save();
                if (mIsPressed) {
                    if (mPressedTexture != null) {
                        mPressedTexture.draw(
                                canvas, 
                                mRenderRect.left, 
                                mRenderRect.top, 
                                mRenderRect.width(), 
                                mRenderRect.height()
                        );
                    }
                } else {
                    if (mNormalTexture != null) {
                        mNormalTexture.draw(
                                canvas,
                                mRenderRect.left,
                                mRenderRect.top, 
                                mRenderRect.width(),
                                mRenderRect.height()
                        );
                    }
                }
                canvas.restore();
            }

            return false;
        }

        public void setOnClickListener(OnClickListener listener) {
            mOnClickListener = listener;
        }

        public boolean onTouchEvent(MotionEvent event) {
            boolean isHandled = false;

            if (mIsVisible) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press starts only inside the rectangle; a down event outside leaves
                        // mIsPressed false, and the later events are not consumed.
                        if (mRenderRect.contains((int)event.getX(), (int)event.getY())) {
                            mIsPressed = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A click fires only if the press began inside and the finger is released
                        // inside; releasing outside just cancels the press.
                        if (mIsPressed && mOnClickListener != null) {
                            if (mRenderRect.contains((int)event.getX(), (int)event.getY())) {
                                mOnClickListener.onClicked();
                            }
                        }
                        // Because the press is cleared before the return, the up event itself is
                        // reported as not handled and reaches the base view.
                        mIsPressed = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mIsPressed = false;
                        break;
                    default:
                }
                // The event is consumed while the button stays pressed
                isHandled = mIsPressed;
            }

            return isHandled;
        }

    }

    /**
     * Leaves the mode flag false without touching the button or the menu bar, unlike
     * quitUbiFocusMode.
     */
    public void resetStates(){
    	mIsUnderUbiFocusMode = false;
    }
    /**
     * Hides the button until the next detection result decides its visibility, and marks that
     * result as the one to resync the menu bar.
     */
    public void resume() {
        mNeedInitilizeOnResume = true;
        mBtnUbiFocus.setVisilbe(false);
    }

    public void pause() {
        freeTextures();
    }

    /**
     * initializeControls must run before initializeListeners, because the listener is attached to
     * mBtnUbiFocus, which initializeControls creates.
     */
    public UbiFocusImageView(GalleryContext context) {
        super(context);
        mConfig = Config.PhotoPage.get(getGalleryContext().getAndroidContext());
        mJudgePositionJobListener = new JudgePositionListener();
        mUpdateScreenNailListener = new UpdateScreenNailListener();
        mDetectUbiFocusImageListener = new DetectUbiFocusImageListener();
        initializeControls();
        initializeListeners();
        initializeRunnables();
    }

    private void initializeControls() {
        mFtvFocusTip     = new FocusTipView(
                new ResourceTexture(getGalleryContext().getAndroidContext(), R.drawable.ic_focus_focusing),
                new ResourceTexture(getGalleryContext().getAndroidContext(), R.drawable.ic_focus_focused),
                new ResourceTexture(getGalleryContext().getAndroidContext(), R.drawable.ic_focus_failed)
        );
        // The same drawable is passed for both states, so the pressed look is identical to the
        // normal one.
        mBtnUbiFocus = new Button(
                getGalleryContext(),
                R.drawable.btn_focusing_normal,
                R.drawable.btn_focusing_normal
        );
        mBtnUbiFocus.setVisilbe(false);
    }

    private void initializeListeners() {
        mBtnUbiFocus.setOnClickListener(new UbiFocusImageView.OnClickListener() {
            @Override
            public void onClicked() {
                // Entering the mode hides the menu bar and the button, then plays the focusing
                // animation at the view centre, followed by a delayed success or failure result.
                if (mMenuBarNotifier != null) {
                    mMenuBarNotifier.onMenuBarNotify(true);
                }
                mBtnUbiFocus.setVisilbe(false);
                mIsUnderUbiFocusMode = true;
                invalidate();
                // Success requires both detection flags; either flag being false shows the failed
                // result.
                boolean isUbiFocused = mIsUbiFocusIntegrality && mIsUbiFocusSuccessed;
                FocusTipView.FocusingResult result = isUbiFocused ? FocusTipView.FocusingResult.FocusSuccessed
                        : FocusTipView.FocusingResult.FocusFailed;
                mFtvFocusTip.setPosition(getWidth() / 2, getHeight() / 2);
                mFtvFocusTip.triggerFocusingAnimationForResult();
                mFtvFocusTip.triggerFocusingResultDelayed(result);
            }
        });
    }

    private void initializeRunnables() {
        mRblToastBreakUbifocusInfo = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        getGalleryContext().getAndroidContext(), 
                        getGalleryContext().getAndroidContext().getResources().getString(R.string.ubifocus_damage_toast), 
                        Toast.LENGTH_SHORT
                ).show();
            }
        };
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Recomputes the margins on every layout, so a rotation takes effect at the next layout pass.
     */
    @Override
    protected void onLayout(boolean changeSize, int left, int top, int right, int bottom) {
        super.onLayout(changeSize, left, top, right, bottom);

        boolean isPortrait = getGalleryContext().getResources().getConfiguration().orientation == 
        		Configuration.ORIENTATION_PORTRAIT;
        if(isPortrait)
	    {
        	 UbifocusButtonMarginTop = mConfig.ubifocusButtonMarginTopPort;
	          UbifocusButtonMarginRight = mConfig.ubifocusButtonMarginRightPort;
	    }
	    else
	    {
	          UbifocusButtonMarginTop = mConfig.ubifocusButtonMarginTopLand;
	          UbifocusButtonMarginRight = mConfig.ubifocusButtonMarginRightLand;
	    }
        // Right-aligns the button. For example, a width of 1080, a button width of 120 and a right
        // margin of 30 put its left edge at 930.
        mBtnUbiFocus.setPosition(
                getWidth() - mBtnUbiFocus.getWidth()  - UbifocusButtonMarginRight, 
                UbifocusButtonMarginTop                );
    }

    public void setMenuBarState(boolean isVisible) {
    }

    public void registerMenuBarNotifier(MenuBarNotifier notifier) {
        mMenuBarNotifier = notifier;
    }

    /**
     * Does nothing for a null adapter. Otherwise, detection starts as soon as the adapter reports
     * a ready decoder that is a UbiFocusRegionDecoder; other decoder types are ignored.
     */
    public void pickUbiFocusRegionDecoder(PhotoDataAdapter adapter) {
        if (adapter != null) {
            adapter.setRegionDecoderReadyListener(new PhotoDataAdapter.RegionDecoderReadyListener() {
                @Override
                public void onRegionDecoderReadyListener(RegionDecoder regionDecoder) {
                    if (regionDecoder != null && regionDecoder instanceof UbiFocusRegionDecoder) {
                        android.util.Log.w(TAG, "[onRegionDecoderReadyListener] regionDecoder = " + 
                        		((UbiFocusRegionDecoder)regionDecoder).getUbiFileParser().getAllFocusImagePath());
                        mRefUbiFocusDecoder = new WeakReference<UbiFocusRegionDecoder>((UbiFocusRegionDecoder)regionDecoder);
                        detectUbiFocus();
                    }
                }
            });
        }
    }
    
    /**
     * Only stores the decoder; unlike pickUbiFocusRegionDecoder, it does not start detection,
     * which triggerUbiFocusDetection does later.
     */
    public void registerUbiFocusRegionDecoder(UbiFocusRegionDecoder regionDecoder){
    	 if (mRefUbiFocusDecoder != null) {
             mRefUbiFocusDecoder.clear();
             mRefUbiFocusDecoder = null;
         }
         mRefUbiFocusDecoder = new WeakReference<UbiFocusRegionDecoder>(regionDecoder);

    }

    public void triggerUbiFocusDetection() {
        detectUbiFocus();
    }

    /**
     * mRefUbiFocusDecoder must have been set by pick or register before this runs; if the decoder
     * has since been collected, no job is submitted and the flags keep their old values.
     */
    private void detectUbiFocus() {
        UbiFocusRegionDecoder ubiFocusRegionDecoder = mRefUbiFocusDecoder.get();
        if (ubiFocusRegionDecoder != null) {
            getThreadPool().submit(
                    new DetectUbiFocusImageJob(ubiFocusRegionDecoder),
                    mDetectUbiFocusImageListener
            );
        }
    }

    @Override
    protected void render(GLCanvas canvas) {
        super.render(canvas);

        // The button is hidden in film mode, but the focus tip is still drawn.
        if (!mIsFilmMode) {
            if (mBtnUbiFocus != null) {
                if (mBtnUbiFocus.render(canvas)) {
                    invalidate();
                }
            }
        }

        if (mFtvFocusTip != null) {
            // The tip returns true while its animation needs more frames, and each such frame
            // schedules another draw.
            if (mFtvFocusTip.render(canvas)) {
                invalidate();
            }
        }
    }

    /**
     * drawGradualTils returns true when some tile is still missing, so during a switch the
     * animation advances only on frames where every tile was drawn. For example, after 5 such
     * frames the factor is 5/20 = 0.25, and at 20 the switch ends.
     */
    @Override
    public void onRenderTiles(GLCanvas canvas) {
        boolean isFullCovered = true;
        if (mIsSwitchProcessing) {
            isFullCovered = !drawGradualTils(canvas, mAnimationFactor);
            if (isFullCovered) {
                mSwitchAnimationProgress++;
                mSwitchAnimationProgress = mSwitchAnimationProgress > SWITCH_ANIMATION_DURATION ? 
                                             SWITCH_ANIMATION_DURATION : mSwitchAnimationProgress;
                mAnimationFactor         = SWITCH_ANIMATION_FROM_VALUE + (SWITCH_ANIMATION_TO_VALUE - SWITCH_ANIMATION_FROM_VALUE) * 
                                             ((float)mSwitchAnimationProgress / (float)SWITCH_ANIMATION_DURATION);
                if (mSwitchAnimationProgress == SWITCH_ANIMATION_DURATION) {
                    mIsSwitchProcessing = false;
                }
                isFullCovered = true; 
            }
            // ORing a flag with its own negation yields true, so a redraw is requested on every
            // frame while a switch is in progress.
            isFullCovered |= !isFullCovered;
        } else {
            // Outside a switch, a redraw is requested only while some tile is still pending.
            isFullCovered = drawGradualTils(canvas, mAnimationFactor);
        }

        if (isFullCovered) {
            invalidate();
        }
    }

    /**
     * Cross-fades two images tile by tile: for each tile, the previous index is drawn at full
     * alpha and the current index at factor over it. The method returns true if any tile of either
     * image still needed decoding or uploading.
     */
    private boolean drawGradualTils(GLCanvas canvas, float factor) {
        boolean isFullCovered = false;

        int  level          = getCurrentLevel();
        // Tile edge in image pixels, doubled per level. At level 2 it is 510 << 2 = 2040, and with
        // mScale 0.25 the tile covers 2040 × 0.25 = 510 screen pixels.
        int  tileSize       = 510 << level;
        float ux             = tileSize * mScale;
        Rect xRect           = getTileRange();
        Point viewOffset    = getViewOffset();

        // y and xIndex walk image coordinates over the visible tile range, while row and col place
        // each tile on screen from the view offset in steps of ux.
        for (int row = 0, y = xRect.top; y < xRect.bottom; y += tileSize, row++) {
            float uy = viewOffset.y + row *  ux;
            for (int col = 0,xIndex = xRect.left; xIndex < xRect.right; xIndex += tileSize, col++) {
                float tileX = viewOffset.x + col *  ux;
                isFullCovered |= drawLastIndexTiles(canvas, xIndex, y, level, tileX, uy,  ux, SWITCH_ANIMATION_TO_VALUE);
                isFullCovered |= drawCurrentIndexTiles(canvas, xIndex, y, level, tileX, uy,  ux, factor);
            }
        }

        return isFullCovered;
    }

    /**
     * Draws one tile of mLastImageIndex. A valid tile is drawn at the given alpha. A tile without
     * valid content is updated if its state is 8, queued for decode if its state is anything other
     * than 16, and in every such case is reported as pending.
     */
    private boolean drawLastIndexTiles(
            GLCanvas canvas, 
            int       xIndex, 
            int       y, 
            int       level, 
            float    x, 
            float    y2, 
            float    w, 
            float    alpha
    ) {
        boolean isFullCovered = false;
        boolean needCallUpload = false;
        RectF source      = getSourceRect();
        RectF target      = getTargetRect();
        // Target is a square of w screen pixels at (x, y2); the source is the full 510-pixel tile
        // texture.
        target.set(x, y2, x + w, y2 + w);
        source.set(
                0, 
                0, 
                510, 
                510
        );

        Tile tile  = getTile(mLastImageIndex, xIndex, y, level);
        if (tile != null) {
            if (tile.isContentValid()) {
                // The canvas state is saved and restored around the alpha change, so later drawing
                // is not affected by it.
                canvas.save(1);
                canvas.setAlpha(alpha);
                drawTile(tile, canvas, source, target);
                canvas.restore();
            } else {
                if (tile.mTileState == 8) {
                    tile.updateContent(canvas);
                } else if (tile.mTileState != 16) {
                    needCallUpload = true;
                    queueForDecode(tile);
                }
                isFullCovered |= true;
            }
        }

        // Without a tile, the matching part of the screen nail is drawn instead. scaleX maps image
        // pixels to screen-nail pixels: an image 4000 wide with a nail 1000 wide gives 0.25, so a
        // tile at xIndex 2040 of size 2040 samples nail x 510 to 1020.
        if (tile == null && mScreenNail != null) {
            if (mScreenNail != null) {
                int size    = 510 << level;
                float  scaleX  = (float) mScreenNail.getWidth()  / mImageWidth;
                float  scaleY  = (float) mScreenNail.getHeight() / mImageHeight;
                source.set(xIndex * scaleX, y * scaleY, (xIndex + size) * scaleX, (y + size) * scaleY);
                mScreenNail.draw(canvas, source, target);
            }
        }

        if (needCallUpload) {
            isFullCovered = true;
        }
        return isFullCovered;
    }

    /**
     * Same steps as drawLastIndexTiles, but for mImageIndex; called after it, so the current image
     * is drawn over the previous one.
     */
    private boolean drawCurrentIndexTiles(
            GLCanvas canvas, 
            int      xIndex, 
            int      y, 
            int      level, 
            float   x, 
            float   y2, 
            float   w, 
            float    alpha
    ) {
        boolean isFullCovered = false;
        boolean needCallUpload = false;
        RectF source      = getSourceRect();
        RectF target      = getTargetRect();
        target.set(x, y2, x + w, y2 + w);
        source.set(
                0, 
                0, 
                510, 
                510
        );

        Tile tile  = getTile(mImageIndex, xIndex, y, level);
        if (tile != null) {
            if (tile.isContentValid()) {
                canvas.save(1);
                canvas.setAlpha(alpha);
                drawTile(tile, canvas, source, target);
                canvas.restore();
            } else {
                if (tile.mTileState == 8) {
                    tile.updateContent(canvas);
                } else if (tile.mTileState != 16) {
                    needCallUpload = true;
                    queueForDecode(tile);
                }
                isFullCovered |= true;
            }
        }

        if (tile == null && mScreenNail != null) {
            if (mScreenNail != null) {
                int size    = 510 << level;
                float  scaleX  = (float) mScreenNail.getWidth()  / mImageWidth;
                float  scaleY  = (float) mScreenNail.getHeight() / mImageHeight;
                source.set(xIndex * scaleX, y * scaleY, (xIndex + size) * scaleX, (y + size) * scaleY);
                mScreenNail.draw(canvas, source, target);
            }
        }

        if (needCallUpload) {
            isFullCovered = true;
        }
        return isFullCovered;
    }

    public void notifyFilmMode(boolean isFilmMode) {
        mIsFilmMode = isFilmMode;
    }

    public void loadFavoriteImageIndex() {
        int favoriteImageIndex = 0;
        Model model = getModel();
        if (model != null) {
            favoriteImageIndex = model.getDefaultIndex();
        }
        resetImageIndex(favoriteImageIndex);
    }

    public void saveFavoriteImageIndex(int index) {
        Model model = getModel();
        if (model != null) {
            model.setDefaultIndex(index);
        }
    }

    public int getImageIndex() {
        return mImageIndex;
    }

    /**
     * Any change of index restarts the cross-fade from alpha 0; setting the same index leaves a
     * running animation untouched.
     */
    @Override
    public void setImageIndex(int index) {
        int lastImageIndex = mImageIndex;
        if (index != lastImageIndex) {
            mIsSwitchProcessing = true;
            mSwitchAnimationProgress = 0;
            mAnimationFactor         = SWITCH_ANIMATION_FROM_VALUE;
        }
        super.setImageIndex(index);
    }

    public boolean isUbiFocusMode() {
        return mIsUnderUbiFocusMode;
    }

    /**
     * Reverses the button click: shows the button again, restores the menu bar and redraws.
     */
    public void quitUbiFocusMode() {
        mIsUnderUbiFocusMode = false;
        if (mBtnUbiFocus != null) {
            mBtnUbiFocus.setVisilbe(true);
        }
        if (mMenuBarNotifier != null) {
            mMenuBarNotifier.onMenuBarNotify(false);
        }
        invalidate();
    }

    /**
     * The button gets each event first, and the base view sees only the events the button did not
     * consume.
     */
    @Override
    protected boolean onTouch(MotionEvent event) {
        boolean isTouchEventHandled = false;

        if (mBtnUbiFocus != null) {
            isTouchEventHandled |= mBtnUbiFocus.onTouchEvent(event);
        }
        if (!isTouchEventHandled) {
            isTouchEventHandled = super.onTouch(event);
        }

        return isTouchEventHandled;
    }

    /**
     * Finds the current UbiFocusRegionDecoder through the model type and asks it which index
     * covers (mX, mY). It returns -1 when there is no model or usable decoder, when focusing did
     * not succeed, or when the job was cancelled.
     */
    private class JudgePositionJob implements ThreadPool.Job<Integer> {

        private int mX = 0;
        private int mY = 0;

        public JudgePositionJob(int x, int y) {
            mX = x;
            mY = y;
        }

        @Override
        public Integer run(ThreadPool.JobContext jc) {
            Integer  focusIndex    = -1;
            Model model = getModel();

            if (model != null) {
                UbiFocusRegionDecoder regionDecoder = null;
                // A single-photo adapter exposes its decoder through the TileImageViewAdapter
                // field, and the type is checked before casting.
                if (model instanceof SinglePhotoDataAdapter) {
                    TileImageViewAdapter   imageViewAdapter = (TileImageViewAdapter)model;
                    if (imageViewAdapter.mRegionDecoder instanceof UbiFocusRegionDecoder) {
                        regionDecoder = (UbiFocusRegionDecoder)imageViewAdapter.mRegionDecoder;
                    }
                } else if (model instanceof PhotoDataAdapter) {
                    // A list adapter's decoder for offset 0 is cast directly; a decoder of another
                    // type throws and is treated as absent.
                    try {
                        regionDecoder = (UbiFocusRegionDecoder)((PhotoDataAdapter)model).getRegionDecoder(0);
                    } catch (ClassCastException exp) {
                        android.util.Log.w(TAG, "[JudgePositionJob] ", exp);
                        regionDecoder = null;
                    }
                }

                if (regionDecoder != null && !regionDecoder.isRecycled() && 
                    regionDecoder.isUbiFocusSuccessed()) {
                    focusIndex = regionDecoder.judgePosition(mX, mY);
                } else {
                    android.util.Log.w(TAG, "[judgePosition] UbiFocus Failed");
                }

                // Checked after the lookup, so a cancelled job discards any index it found.
                if (jc.isCancelled()) {
                    focusIndex = -1;
                }
            }

            return focusIndex;
        }
    }

    /**
     * The decoder index is shifted by one before use. For example, a result of 2 selects image
     * index 3, and a failed lookup of -1 becomes 0. A changed index is saved as the model default
     * and starts a switch.
     */
    private class JudgePositionListener implements  FutureListener<Integer>  {
        @Override
        public void onFutureDone(Future<Integer>  future) {
            int focusIndex = -1;

            if (future.get() != null) {
                focusIndex = future.get().intValue();
                focusIndex++;

                android.util.Log.w("FocusDebug", "[JudgePositionListener] focusIndex = " + focusIndex + ", mImageIndex = " + mImageIndex);

                if (focusIndex != mImageIndex) {
                    saveFavoriteImageIndex(focusIndex);
                    setImageIndex(focusIndex);
                    invalidate();
                }
                invalidate();
            }
        }
    }

    /**
     * x and y are handed to the decoder, while screenX and screenY only place the focus tip. Taps
     * during a switch animation are dropped entirely.
     */
    public void judgePosition(int x, int y, int screenX, int screenY) {
        if (!mIsSwitchProcessing) {
            android.util.Log.w(TAG, "[judgePosition] x = " + x + ", y = " + y);
            mFtvFocusTip.setPosition(screenX,  screenY);
            mFtvFocusTip.triggerFocusingAnimation((mIsUbiFocusIntegrality && mIsUbiFocusSuccessed) ? true : false);

            getThreadPool().submit(new JudgePositionJob(x, y), mJudgePositionJobListener);
        }
    }

    /**
     * Reloads the screen nail and dimensions from the model, or clears them when there is none. In
     * both cases mLastImageIndex is reset to -1 before the tiles are laid out again.
     */
    @Override
    public void notifyModelInvalidated() {
        Model model = getModel();
        if (model == null) {
            mScreenNail  = null;
            mImageWidth  = 0;
            mImageHeight = 0;
            mLevelCount  = 0;
            mLastImageIndex = -1;
        } else {
            setScreenNail(model.getScreenNail());
            mImageWidth  = model.getImageWidth();
            mImageHeight = model.getImageHeight();
            mLevelCount  = model.getLevelCount();
            mLastImageIndex = -1;
        }

        layoutTiles(mImageIndex, mCenterX, mCenterY, mScale, mRotation);
        invalidate();
    }

    /**
     * Decodes an ARGB_8888 thumbnail for one index. The image comes from the decoder's region
     * image path while the weak reference still holds a decoder, and from the media item's file
     * otherwise. A cancelled or failed decode yields null.
     */
    private class UpdateScreenNailJob implements ThreadPool.Job<ScreenNail> {

        private int mImageIndex = -1;

        public UpdateScreenNailJob(int index) {
            mImageIndex = index;
        }

        @Override
        public ScreenNail run(ThreadPool.JobContext jc) {
            BitmapScreenNail screenNail = null;

            UbiFocusRegionDecoder ubiFocusRegionDecoder = mRefUbiFocusDecoder.get();
            if (ubiFocusRegionDecoder != null) {
                Model model = getModel();
                MediaItem mediaItem        = null;
                BitmapFactory.Options options  = new BitmapFactory.Options();
                int targetSize   = MediaItem.getTargetSize(1);
                if (model instanceof SinglePhotoDataAdapter) {
                    mediaItem = ((SinglePhotoDataAdapter)model).getMediaItem();
                } else if (model instanceof PhotoDataAdapter) {
                    mediaItem = ((PhotoDataAdapter)model).getMediaItem(0);
                }

                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = (Bitmap)DecodeUtils.decodeThumbnail(
                        jc,
                        ubiFocusRegionDecoder.getUbiFileParser().getRegionImagePath(mImageIndex),
                        options,
                        targetSize, 
                        1
                );

                if (jc.isCancelled()) {
                    screenNail = null;
                } else if (bmp != null) {
                    // Rotates by the difference between the item's rotation and its full-image
                    // rotation. For example, 90 and 0 turn the bitmap by 90 degrees.
                    bmp = BitmapUtils.rotateBitmap(bmp, mediaItem.getRotation() - mediaItem.getFullImageRotation(), true);
                    screenNail = new BitmapScreenNail(bmp);
                }
            } else {
                Model model = getModel();
                MediaItem mediaItem        = null;
                BitmapFactory.Options options  = new BitmapFactory.Options();
                int targetSize   = MediaItem.getTargetSize(1);
                if (model instanceof SinglePhotoDataAdapter) {
                    mediaItem = ((SinglePhotoDataAdapter)model).getMediaItem();
                } else if (model instanceof PhotoDataAdapter) {
                    mediaItem = ((PhotoDataAdapter)model).getMediaItem(0);
                }

                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = (Bitmap)DecodeUtils.decodeThumbnail(
                        jc,
                        mediaItem.getFilePath(),
                        options,
                        targetSize, 
                        1
                );

                if (jc.isCancelled()) {
                    screenNail = null;
                } else if (bmp != null) {
                    bmp = BitmapUtils.rotateBitmap(bmp, mediaItem.getRotation() - mediaItem.getFullImageRotation(), true);
                    screenNail = new BitmapScreenNail(bmp);
                }
            }

            return screenNail;
        }
    }

    /**
     * Installs a non-null screen nail and relayouts at the current position, then always reapplies
     * the current index and invalidates the model state, which reloads the model's screen nail and
     * dimensions.
     */
    private class UpdateScreenNailListener implements FutureListener<ScreenNail> {

        @Override
        public void onFutureDone(Future<ScreenNail> future) {
            ScreenNail screenNail = future.get();
            if (screenNail != null) {
                setScreenNail(screenNail);
                layoutTiles(mImageIndex, mCenterX, mCenterY, mScale, mRotation);
                invalidate();
            }
            setImageIndex(mImageIndex);
            notifyModelInvalidated();
        }
    }

    /**
     * Decodes the flag bits into the shared focus fields. Outside film mode, the button is shown
     * only when all three bits are set and the mode is not already active; otherwise the mode is
     * left, the button hidden and the toast posted.
     */
    private class DetectUbiFocusImageListener implements FutureListener<Integer> {

        @Override
        public void onFutureDone(Future<Integer> future) {
            Integer flags = future.get();
            if (flags != null) {
                if (mHandler == null) {
                    mHandler = new Handler(getGalleryContext().getMainLooper());
                }

                // A cancelled job lacks RESULT_VAILD. For example, flags 3 gives isValid false, so
                // cancellation is handled like a failed check.
                boolean isValid       = (flags.intValue() & DetectUbiFocusImageJob.RESULT_VAILD) 
                        == DetectUbiFocusImageJob.RESULT_VAILD;
                boolean isIntegrality = (flags.intValue() & DetectUbiFocusImageJob.INTEGRALITY_VAILD)
                        == DetectUbiFocusImageJob.INTEGRALITY_VAILD;
                boolean isSuccessed   = (flags.intValue() & DetectUbiFocusImageJob.SUCCESSED_VAILD)
                        == DetectUbiFocusImageJob.SUCCESSED_VAILD;
                boolean isFilmMode    = mIsFilmMode;

                mIsUbiFocusIntegrality = isIntegrality;
                mIsUbiFocusSuccessed   = isSuccessed;

                if (!isFilmMode) {
                    if (isValid && isIntegrality && isSuccessed) {
                        if (!mIsUnderUbiFocusMode) {
                            mBtnUbiFocus.setVisilbe(true);
                        }
                    } else {
                        mIsUnderUbiFocusMode = false;
                        mBtnUbiFocus.setVisilbe(false);
                        mHandler.post(mRblToastBreakUbifocusInfo);
                    }

                    invalidate();
                }

                // Only the first result after resume reaches here with the flag set; it tells the
                // menu bar to hide if the mode is still active.
                if (mNeedInitilizeOnResume) {
                    if (mMenuBarNotifier != null) {
                        mMenuBarNotifier.onMenuBarNotify(mIsUnderUbiFocusMode);
                    }
                    mNeedInitilizeOnResume = false;
                }
            }
        }
    }

    /**
     * Reads the decoder's two checks into a bit set: integrality is 1, success is 2, and
     * completion is 4. A finished job with both checks passing returns 7.
     */
    private class DetectUbiFocusImageJob implements ThreadPool.Job<Integer> {

        public static final int INVAILD             = 0;
        public static final int INTEGRALITY_VAILD   = 0x01 << 0;
        public static final int SUCCESSED_VAILD     = 0x01 << 1;
        public static final int RESULT_VAILD        = 0x01 << 2;

        /**
         * Masks off RESULT_VAILD while keeping the two check bits, so the listener sees a
         * cancelled result as not valid.
         */
        public static final int CANCAL_RESULT_MASK  = 0x03; 

        private UbiFocusRegionDecoder mDecoder = null;

        public DetectUbiFocusImageJob(UbiFocusRegionDecoder decoder) {
            mDecoder = decoder;
        }

        @Override
        public Integer run(ThreadPool.JobContext jc) {
            Integer flags = INVAILD;
            if (mDecoder != null) {
                boolean intergRet = mDecoder.isIntegrality();
                boolean suRet     = mDecoder.isUbiFocusSuccessed();
                flags = (intergRet ? INTEGRALITY_VAILD  : INVAILD) | (suRet ? SUCCESSED_VAILD : INVAILD);
            }

            if (jc.isCancelled()) {
                // cancelled
                flags = flags & CANCAL_RESULT_MASK;
            } else {
                // complete
                flags = flags | RESULT_VAILD;
            }

            // Drops the decoder reference once the flags are computed, so the finished job no
            // longer holds it.
            mDecoder = null;

            return flags;
        }
        
    }
}
