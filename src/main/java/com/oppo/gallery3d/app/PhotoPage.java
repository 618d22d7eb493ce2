/*
 * Runs one page of the activity's state manager. onCreate picks the model from the bundle: a
 * PhotoDataAdapter when a set path is given, otherwise a SinglePhotoDataAdapter for the one item.
 * It also builds the views, and the model then calls onPhotoChanged whenever its item or decoder
 * changes. onPhotoChanged chooses the view, the menu and the full-view position. The gesture
 * callbacks move a centre point and scale kept in image pixels through setPosition, and a swipe,
 * fling, voice command or slideshow tick ends in switchPhoto, which moves the model and calls
 * onPhotoChanged again. Results from other threads reach the page through mHandler.
 */
package com.oppo.gallery3d.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.oppo.Decoder.MpoRegionDecoder;
import com.oppo.Decoder.RegionDecoder;
import com.oppo.Decoder.UbiFocusRegionDecoder;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.data.DocReferee;
import com.oppo.gallery3d.data.LocalImage;
import com.oppo.gallery3d.data.MediaDetails;
import com.oppo.gallery3d.data.MediaItem;
import com.oppo.gallery3d.data.MediaSet;
import com.oppo.gallery3d.data.Path;
import com.oppo.gallery3d.data.UriImage;
import com.oppo.gallery3d.docactivity.DocActivity;
import com.oppo.gallery3d.speech.SpeechManagement;
import com.oppo.gallery3d.ui.ActionSaveHeper;
import com.oppo.gallery3d.ui.DetailsHelper;
import com.oppo.gallery3d.ui.FileAlertDialog;
import com.oppo.gallery3d.ui.GLView;
import com.oppo.gallery3d.ui.GestureRecognizer;
import com.oppo.gallery3d.ui.MpoControlBarView;
import com.oppo.gallery3d.ui.OppoMenuHelper;
import com.oppo.gallery3d.ui.SynchronizedHandler;
import com.oppo.gallery3d.ui.TileImageView;
import com.oppo.gallery3d.ui.UbiFocusImageView;
import com.oppo.gallery3d.util.DlnaHelper;
import com.oppo.gallery3d.util.RenameHelper;
import com.oppo.widget.OppoEditText;

// The photo page: one item full screen, from a media set (swiping shows its neighbours) or on its
// own (an item opened by URI). Double tap and pinch zoom, and tiles of the full image are decoded
// for what is shown. A UbiFocus photo shows in a UbiFocusImageView, whose focus mode refocuses
// where tapped; an MPO photo gets the MPO control bar, and a tap picks its picture there.
// The option menu bar offers the photo's actions (details, rename, set as wallpaper, save a copy),
// the action bar the DLNA push while a device is around, the beautify button shows for a photo the
// DocReferee accepts, and with the voice switch on "next" and "previous" show the neighbours.
public class PhotoPage extends ActivityState implements SinglePhotoDataAdapter.DataListener,
        MpoControlBarView.Listener, GestureRecognizer.Listener, DlnaHelper.Listener,
        DocReferee.Listener {
    private static final String TAG = "PhotoPage";
    public static final String KEY_MEDIA_SET_PATH = "media-set-path";
    public static final String KEY_MEDIA_ITEM_PATH = "media-item-path";
    /**
     * PhotoDataAdapter falls back on this index when the item's path is not among the set's items
     * after a reload.
     */
    public static final String KEY_INDEX_HINT = "index-hint";
    // The set's items one after another, from the first again after the last, until Back.
    public static final String KEY_SLIDESHOW = "slideshow";
    /**
     * Kept apart from what 4, which the speech listener's messages carry.
     */
    private static final int MSG_SLIDESHOW_NEXT = 1;
    /**
     * Milliseconds between slides. onResume posts the first message, and each one handled posts
     * the next.
     */
    private static final long SLIDESHOW_DELAY = 3000;
    /**
     * Pinch zoom is capped at the larger of this value and twice the full-view scale. For a fit of
     * 0.25 the cap is 4; for a small image whose fit is 3, the cap is 6.
     */
    private static final float MAX_SCALE = 4f;

    // Opens the item among the items of the set, at about the index given.
    static void open(AbstractGalleryActivity activity, MediaSet set, MediaItem item, int index) {
        Bundle data = new Bundle();
        data.putString(KEY_MEDIA_SET_PATH, set.getPath().toString());
        data.putString(KEY_MEDIA_ITEM_PATH, item.getPath().toString());
        data.putInt(KEY_INDEX_HINT, index);
        activity.getStateManager().startState(PhotoPage.class, data);
    }

    /**
     * One of the two adapters. Only a PhotoDataAdapter has neighbours, so switchPhoto checks the
     * type before moving.
     */
    private SinglePhotoDataAdapter mModel;
    private TileImageView mTileView;
    private UbiFocusImageView mUbiFocusView;
    /**
     * The view showing the item, either mTileView or mUbiFocusView. Position changes and image
     * indexes go to it, and onPhotoChanged switches it.
     */
    private TileImageView mImageView;
    private MpoControlBarView mMpoControlBar;
    private GestureRecognizer mGestureRecognizer;
    /**
     * The item that onPhotoChanged saw last; comparing against it tells a new item from a reload
     * of the same one.
     */
    private MediaItem mShownItem;
    /**
     * The decoder last given to the MPO control bar, so the bar hears only of changes.
     */
    private RegionDecoder mShownDecoder;

    // the image point at the view's centre, screen pixels per image pixel
    private int mCenterX;
    private int mCenterY;
    private float mScale;
    /**
     * The scale at which the whole turned image fits the pane. isZoomed and onScaleEnd measure
     * mScale against it.
     */
    private float mFullScale;
    /**
     * True from onScaleBegin to onScaleEnd; scrolls, flings and onUp leave the image alone
     * meanwhile.
     */
    private boolean mScaling;
    /**
     * The horizontal drag at full view, in screen pixels. It is cleared on each down and by
     * resetPosition.
     */
    private float mSwipeX;
    /**
     * Set by a horizontal fling: 1 for the next item, -1 for the previous, 0 for none. onUp
     * prefers it to the drag distance.
     */
    private int mSwipeDirection;
    private boolean mMpoMenuShown;
    /**
     * The menu resource last set, so the menu bar is rebuilt only for a new item or a different
     * menu.
     */
    private int mMenu;
    /**
     * showDlnaButton writes this state and onCreateActionBar reads it.
     */
    private int mDlnaButtonState = DlnaHelper.BUTTON_STATE_INVISIBLE;
    private SpeechManagement mSpeech;
    private DocReferee mDocReferee;
    private SynchronizedHandler mHandler;
    private boolean mSlideshow;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Each child fills the pane. A size change redoes the fit, because mFullScale depends
            // on the pane's size.
            mTileView.layout(0, 0, right - left, bottom - top);
            mUbiFocusView.layout(0, 0, right - left, bottom - top);
            mMpoControlBar.layout(0, 0, right - left, bottom - top);
            if (changed) resetPosition();
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            // Every touch goes to the recognizer, which calls back this page's listener methods;
            // returning true claims the event.
            mGestureRecognizer.onTouchEvent(event);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        Path itemPath = Path.fromString(data.getString(KEY_MEDIA_ITEM_PATH));
        String setPath = data.getString(KEY_MEDIA_SET_PATH);
        mSlideshow = data.getBoolean(KEY_SLIDESHOW);
        if (setPath != null) {
            MediaSet set = mActivity.getDataManager().getMediaSet(setPath);
            // Bundle.getInt gives 0 when no index hint was stored.
            mModel = new PhotoDataAdapter(mActivity, set, itemPath, data.getInt(KEY_INDEX_HINT));
        } else {
            // With no set, the path is looked up and cast to MediaItem, so it has to name an item.
            mModel = new SinglePhotoDataAdapter(mActivity,
                    (MediaItem) mActivity.getDataManager().getMediaObject(itemPath));
        }
        mModel.setDataListener(this);
        mGestureRecognizer = new GestureRecognizer(mActivity.getAndroidContext(), this);
        mTileView = new TileImageView(mActivity);
        mUbiFocusView = new UbiFocusImageView(mActivity);
        // Hidden until onPhotoChanged finds a UbiFocus file.
        mUbiFocusView.setVisibility(GLView.INVISIBLE);
        if (mModel instanceof PhotoDataAdapter) {
            // Only the set model is handed over here; for a single item, onPhotoChanged registers
            // the UbiFocus decoder itself once it is loaded.
            mUbiFocusView.pickUbiFocusRegionDecoder((PhotoDataAdapter) mModel);
        }
        mMpoControlBar = new MpoControlBarView(mActivity);
        mMpoControlBar.setListener(this);
        mRootPane.addComponent(mTileView);
        mRootPane.addComponent(mUbiFocusView);
        mRootPane.addComponent(mMpoControlBar);
        // The tile view is the default until a UbiFocus file is shown.
        mImageView = mTileView;
        mDocReferee = DocReferee.getDocReferee(mActivity);
        mDocReferee.setListener(this);
        // a recognized "next" or "previous" shows that neighbour; the slideshow shows the next
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 4 && (message.arg1 == 7 || message.arg1 == 8)
                        && isUpdateMenuEnable()) {
                    // arg1 7 gives 1 (next) and arg1 8 gives -1 (previous).
                    switchPhoto(message.arg1 == 7 ? 1 : -1);
                } else if (message.what == MSG_SLIDESHOW_NEXT) {
                    // At the last item switchPhoto fails and the show wraps to index 0. With three
                    // items at index 2, moveTo(3) fails and moveTo(0) succeeds. moveTo refuses
                    // when the current index is already 0, as in a set of one, and then nothing
                    // changes.
                    if (!switchPhoto(1) && ((PhotoDataAdapter) mModel).moveTo(0)) onPhotoChanged();
                    // The message posts itself again whatever happened, so the chain runs until
                    // onPause removes it.
                    sendEmptyMessageDelayed(MSG_SLIDESHOW_NEXT, SLIDESHOW_DELAY);
                }
            }
        };
        // The click reads the item shown at click time and opens DocActivity on its content URI.
        mActivity.getOppoDocImageButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.startActivity(new Intent(mActivity, DocActivity.class)
                        .setData(mModel.getMediaItem().getContentUri()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UbiFocusDataManager.getInstance(mActivity.getAndroidContext()).resume();
        setContentPane(mRootPane);
        // Clearing the shown item makes the onPhotoChanged below treat the item as new, so its
        // view index, menu and DLNA photo are set again.
        mShownItem = null;
        // The model resumes before onPhotoChanged reads it. A PhotoDataAdapter reloads the set and
        // settles the current index here.
        mModel.resume();
        mUbiFocusView.resume();
        mActivity.getDlnaHelper().setListener(this);
        // Speech is built anew on each resume, only while the voice switch is on, and its results
        // arrive as messages on mHandler.
        if (SpeechManagement.SWITCHER_SPEECH) {
            mSpeech = new SpeechManagement(mActivity.getAndroidContext(),
                    new SpeechManagement.AwaitingWakeListener(mHandler));
            mSpeech.start();
        }
        onPhotoChanged();
        if (mSlideshow) mHandler.sendEmptyMessageDelayed(MSG_SLIDESHOW_NEXT, SLIDESHOW_DELAY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the slideshow chain before the model pauses.
        mHandler.removeMessages(MSG_SLIDESHOW_NEXT);
        mMpoControlBar.saveStatus();
        mModel.pause();
        mTileView.freeTextures();
        mUbiFocusView.pause();
        UbiFocusDataManager.getInstance(mActivity.getAndroidContext()).pause();
        mActivity.getDlnaHelper().onPause();
        // The button belongs to the activity, so it is hidden when this page leaves.
        mActivity.getOppoDocImageButton().setVisibility(View.GONE);
        // The speech object is stopped, destroyed and dropped here, matching its creation in
        // onResume.
        if (mSpeech != null) {
            mSpeech.stopAwaitingWaked();
            mSpeech.destroy();
            mSpeech = null;
        }
    }

    @Override
    protected void onBackPressed() {
        // In focus mode the first Back only leaves focus mode, and a second Back leaves the page.
        if (mImageView == mUbiFocusView && mUbiFocusView.isUbiFocusMode()) {
            mUbiFocusView.quitUbiFocusMode();
        } else {
            super.onBackPressed();
        }
    }

    // The current item, or what has been loaded of it, has changed: the view that fits its file
    // shows it, at full view when the item is new.
    @Override
    public void onPhotoChanged() {
        MediaItem item = mModel.getMediaItem();
        // This is a reference comparison: a reload that reports the same item object does not
        // count as new.
        boolean newItem = item != mShownItem;
        mShownItem = item;
        // The choice rests on the file path; a null item gets the tile view.
        boolean ubiFocus = item != null && UbiFocusRegionDecoder.isUbiFocus(item.getFilePath());
        mImageView = ubiFocus ? mUbiFocusView : mTileView;
        mTileView.setVisibility(ubiFocus ? GLView.INVISIBLE : GLView.VISIBLE);
        mUbiFocusView.setVisibility(ubiFocus ? GLView.VISIBLE : GLView.INVISIBLE);
        // The model is set on the chosen view on every call, since the view may have just
        // switched.
        mImageView.setModel(mModel);
        // The decoder may arrive after the item is first reported, so a changed decoder is passed
        // on even for the same item.
        if (newItem || mModel.mRegionDecoder != mShownDecoder) {
            mShownDecoder = mModel.mRegionDecoder;
            mMpoControlBar.setRegionDecoder(mShownDecoder);
        }
        // Only for the single-item model: while it holds a UbiFocus decoder, each call registers
        // that decoder and starts detection.
        if (ubiFocus && !(mModel instanceof PhotoDataAdapter)
                && mModel.mRegionDecoder instanceof UbiFocusRegionDecoder) {
            mUbiFocusView.registerUbiFocusRegionDecoder((UbiFocusRegionDecoder) mModel.mRegionDecoder);
            mUbiFocusView.triggerUbiFocusDetection();
        }
        if (newItem) {
            // A new UbiFocus item starts at the model's default picture index; any other item
            // starts at 0.
            if (ubiFocus) mUbiFocusView.resetStates();
            mImageView.resetImageIndex(ubiFocus ? mModel.getDefaultIndex() : 0);
        }
        // an MPO photo is known once its decoder is loaded
        int menu = item instanceof UriImage ? R.menu.uri_operation_save
                : ubiFocus ? R.menu.ubifocus_photo_operation
                : mModel.mRegionDecoder instanceof MpoRegionDecoder ? R.menu.mpo_photo_operation
                : R.menu.photo;
        // The menu is chosen in this order: URI image (save), UbiFocus, MPO once its decoder is
        // in, then a plain photo. It is set again for a new item, or when the choice changes, such
        // as a plain menu turning into the MPO menu as an MPO decoder loads.
        if (item != null && (newItem || menu != mMenu)) {
            mMenu = menu;
            setOptionMenu(menu, 0);
            OppoMenuHelper.updateMediaObjectMenu(mActivity.getOppoOptionMenuBar(),
                    item.getSupportedOperations());
        }
        if (newItem && item != null) {
            mActivity.getDlnaHelper().updateCurrentPhoto(item);
            // The button stays hidden until the assessment of the new item reaches onAssess.
            mActivity.getOppoDocImageButton().setVisibility(View.GONE);
            mDocReferee.requestAssess(mActivity, item);
        }
        // Every call re-fits the image, so zoom is lost even when the same item is reloaded.
        resetPosition();
    }

    // Full view: the whole (turned) image fits the view, centred.
    private void resetPosition() {
        int width = mModel.getImageWidth();
        int height = mModel.getImageHeight();
        // Nothing is fitted before the image size is known or the pane is laid out; onLayout calls
        // here again once the pane's size changes.
        if (width <= 0 || height <= 0 || mRootPane.getWidth() == 0) return;
        // A rotation of 90 or 270 degrees swaps the image's sides on screen.
        if (isTurned()) {
            int t = width;
            width = height;
            height = t;
        }
        // For example, a 4000x3000 image in a 1080x1920 pane gives min(0.27, 0.64) = 0.27, so the
        // width fits.
        mFullScale = Math.min((float) mRootPane.getWidth() / width,
                (float) mRootPane.getHeight() / height);
        mSwipeX = 0;
        // The centre is kept in the image's own, unturned pixels.
        setPosition(mModel.getImageWidth() / 2, mModel.getImageHeight() / 2, mFullScale);
    }

    private boolean isTurned() {
        // Rotation/90 is odd for 90 and 270: 270/90 = 3 is turned, while 180/90 = 2 is not.
        return ((getRotation() / 90) & 1) != 0;
    }

    private int getRotation() {
        MediaItem item = mModel.getMediaItem();
        return item == null ? 0 : item.getRotation();
    }

    // Keeps the image over the view where it is larger than the view, and centred where not.
    private void setPosition(float centerX, float centerY, float scale) {
        mScale = scale;
        // These are the view's extents in image pixels along the image's axes; when the image is
        // turned, the screen's height lies along the image's width.
        float viewWidth = (isTurned() ? mRootPane.getHeight() : mRootPane.getWidth()) / scale;
        float viewHeight = (isTurned() ? mRootPane.getWidth() : mRootPane.getHeight()) / scale;
        mCenterX = Math.round(clampCenter(centerX, viewWidth, mModel.getImageWidth()));
        mCenterY = Math.round(clampCenter(centerY, viewHeight, mModel.getImageHeight()));
        mImageView.setPosition(mCenterX, mCenterY, mScale, getRotation());
    }

    private static float clampCenter(float center, float view, int image) {
        // If the image fits along this axis it is centred. Otherwise the centre stays half a view
        // from each edge: an image of 4000 with a view of 1000 keeps the centre between 500 and
        // 3500.
        if (view >= image) return image / 2f;
        return Utils.clamp(center, view / 2, image - view / 2);
    }

    // A vector on the screen in the image's own axes and pixels.
    private float[] toImage(float dx, float dy) {
        // Undoes the image's rotation, then divides by the scale. At rotation 0 and scale 2, a
        // 100-pixel drag is 50 image pixels.
        double angle = Math.toRadians(-getRotation());
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        return new float[] {(dx * cos - dy * sin) / mScale, (dx * sin + dy * cos) / mScale};
    }

    // The image point under a point of the view.
    private float[] imagePoint(float x, float y) {
        // The point's offset from the pane centre, added to the centre image point.
        float[] d = toImage(x - mRootPane.getWidth() / 2f, y - mRootPane.getHeight() / 2f);
        return new float[] {mCenterX + d[0], mCenterY + d[1]};
    }

    private boolean isZoomed() {
        // A 1% margin keeps float error at full view from counting as zoomed.
        return mScale > mFullScale * 1.01f;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // A tap-up does nothing; taps act in onSingleTapConfirmed.
        return false;
    }

    // In focus mode a tap refocuses there; on an MPO photo it picks the picture there.
    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        float[] p = imagePoint(x, y);
        // Taps that fall outside the image's bounds are ignored and return false.
        if (p[0] < 0 || p[1] < 0 || p[0] >= mModel.getImageWidth() || p[1] >= mModel.getImageHeight()) {
            return false;
        }
        if (mImageView == mUbiFocusView && mUbiFocusView.isUbiFocusMode()) {
            // Focus mode gets both the image point and the screen point.
            mUbiFocusView.judgePosition((int) p[0], (int) p[1], (int) x, (int) y);
        } else if (mMpoControlBar.isUserControlValid()) {
            mMpoControlBar.judgePosition((int) p[0], (int) p[1]);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        // At zoom a double tap returns to full view. Otherwise the image zooms to twice the
        // full-view scale, but at least 1, about the tapped point: a fit of 0.27 gives 1, and a
        // fit of 0.6 gives 1.2. setPosition may still shift the centre to keep the image over the
        // view.
        if (isZoomed()) {
            resetPosition();
        } else {
            float[] p = imagePoint(x, y);
            setPosition(p[0], p[1], Math.max(1f, mFullScale * 2));
        }
        return true;
    }

    // Zoomed in, the image follows the finger; at full view a horizontal drag is a swipe.
    @Override
    public boolean onScroll(MotionEvent e, float dx, float dy, float totalX, float totalY) {
        // While a pinch is in progress, the fingers belong to onScale.
        if (mScaling) return true;
        if (isZoomed()) {
            float[] d = toImage(dx, dy);
            setPosition(mCenterX + d[0], mCenterY + d[1], mScale);
        } else {
            // At full view the image only slides sideways and mCenterX is kept, so onUp can snap
            // back or switch.
            mSwipeX = totalX;
            // With totalX at -200 and scale 0.5, the view is centred 400 image pixels to the
            // right, so the image follows the finger left.
            mImageView.setPosition(Math.round(mCenterX - totalX / mScale), mCenterY, mScale,
                    getRotation());
        }
        return true;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        // Only a mostly horizontal fling at full view counts, and a leftward (negative) velocity
        // means next.
        if (!isZoomed() && !mScaling && Math.abs(velocityX) > Math.abs(velocityY)) {
            mSwipeDirection = velocityX < 0 ? 1 : -1;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(float focusX, float focusY) {
        mScaling = true;
        return true;
    }

    // The image point under the fingers' focus stays there.
    @Override
    public boolean onScale(float focusX, float focusY, float scale) {
        float[] p = imagePoint(focusX, focusY);
        // Only an upper cap applies here; a scale below full view is undone in onScaleEnd.
        mScale = Math.min(Math.max(MAX_SCALE, mFullScale * 2), mScale * scale);
        // d is the focus's offset from the pane centre at the new scale, so placing the centre at
        // p minus d keeps p under the fingers, unless clamping moves it.
        float[] d = toImage(focusX - mRootPane.getWidth() / 2f, focusY - mRootPane.getHeight() / 2f);
        setPosition(p[0] - d[0], p[1] - d[1], mScale);
        return true;
    }

    // Smaller than full view springs back to it.
    @Override
    public void onScaleEnd() {
        mScaling = false;
        // Zooming out below the fit never stays.
        if (mScale < mFullScale) resetPosition();
    }

    /**
     * Two-finger rotation does nothing on this page.
     */
    @Override
    public void onRotate(double angle) {
    }

    @Override
    public void onRotateEnd(double angle) {
    }

    @Override
    public void onDown(float x, float y) {
        // Each gesture starts with no swipe recorded.
        mSwipeDirection = 0;
        mSwipeX = 0;
    }

    // A swipe past a quarter of the width, or a fling, shows the neighbour on that side.
    @Override
    public void onUp() {
        // A zoomed image or a pinch never leads to a switch.
        if (isZoomed() || mScaling) return;
        int direction = mSwipeDirection;
        // In a 1080-pixel pane the drag has to pass 270 pixels; a negative (leftward) drag means
        // next.
        if (direction == 0 && Math.abs(mSwipeX) > mRootPane.getWidth() / 4f) {
            direction = mSwipeX < 0 ? 1 : -1;
        }
        // A failed switch at the end of the set or on a single item, or too short a drag, slides
        // back to full view.
        if (direction == 0 || !switchPhoto(direction)) resetPosition();
    }

    // Shows the neighbour on that side (1 the next, -1 the previous), if there is one.
    private boolean switchPhoto(int direction) {
        if (!(mModel instanceof PhotoDataAdapter)) return false;
        PhotoDataAdapter model = (PhotoDataAdapter) mModel;
        // moveTo refuses any index outside the set, so at either end this returns false.
        if (!model.moveTo(model.getCurrentIndex() + direction)) return false;
        onPhotoChanged();
        return true;
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        // The DLNA entry sits in the action bar and shows only while the helper reports a visible
        // state.
        mActivity.getMenuInflater().inflate(R.menu.dlna, menu);
        menu.findItem(R.id.action_dlna).setVisible(
                mDlnaButtonState != DlnaHelper.BUTTON_STATE_INVISIBLE);
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem menuItem) {
        final MediaItem item = mModel.getMediaItem();
        // With no item, no action applies.
        if (item == null) return false;
        switch (menuItem.getItemId()) {
            case R.id.action_details:
                // The details of this one item: there is nothing to page through, so the index is
                // 0 and the hint comes back unchanged.
                new DetailsHelper(mActivity, new DetailsHelper.DetailsSource() {
                    public int getIndex() {
                        return 0;
                    }

                    public int findIndex(int indexHint) {
                        return indexHint;
                    }

                    public MediaDetails getDetails() {
                        return item.getDetails();
                    }
                }).show();
                return true;
            case R.id.action_rename:
                showRenameDialog(item);
                return true;
            case R.id.action_save:
                new ActionSaveHeper(mActivity).performSave(item, null);
                return true;
            case R.id.action_setas:
                // Set as: opens CropImage on the item's URI and MIME type.
                mActivity.startActivity(new Intent(mActivity, CropImage.class)
                        .setDataAndType(item.getContentUri(), item.getMimeType()));
                return true;
            case R.id.action_dlna:
                mActivity.getDlnaHelper().showDeviceDialog(mActivity.getOppoOptionMenuBar());
                return true;
        }
        return false;
    }

    // OK keeps the dialog open when RenameHelper refuses the name; after a rename the shown photo
    // reads its row again, and the DLNA device is sent the renamed file.
    private void showRenameDialog(final MediaItem item) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.details_rename_layout, null);
        final FileAlertDialog dialog = new FileAlertDialog(mActivity);
        final RenameHelper helper = new RenameHelper(mActivity,
                (OppoEditText) view.findViewById(R.id.rename_dialog_edit), dialog, item.getContentUri());
        dialog.setTitle(R.string.rename_dialog_title);
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                mActivity.getString(R.string.rename_dialog_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        boolean renamed = helper.confirm();
                        dialog.setCanDissmissed(renamed);
                        if (renamed && item instanceof LocalImage) {
                            // The item's fields are read again by querying its own URI with
                            // LocalImage.PROJECTION; only a LocalImage is refreshed.
                            Cursor cursor = mActivity.getContentResolver().query(item.getContentUri(),
                                    LocalImage.PROJECTION, null, null, null);
                            if (cursor != null) {
                                // An empty cursor leaves the item as it was, and the cursor is
                                // closed either way.
                                if (cursor.moveToFirst()) ((LocalImage) item).updateContent(cursor);
                                cursor.close();
                            }
                            mActivity.getDlnaHelper().updateCurrentPhoto(item);
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mActivity.getString(R.string.rename_dialog_btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Cancel always lets the dialog close.
                        dialog.setCanDissmissed(true);
                    }
                });
        dialog.show();
    }

    // Called on the DLNA helper's thread.
    @Override
    public void showDlnaButton(final int state) {
        // Posting to mHandler changes the state and requests the menu on the handler's side;
        // invalidateOptionsMenu makes onCreateActionBar run again with the new state.
        mHandler.post(new Runnable() {
            public void run() {
                mDlnaButtonState = state;
                mActivity.invalidateOptionsMenu();
            }
        });
    }

    // Called on a worker thread; the beautify entry shows for the photo still shown.
    @Override
    public void onAssess(final MediaItem item, final boolean isDoc) {
        mHandler.post(new Runnable() {
            public void run() {
                // The result is dropped if another item has been shown since the request.
                if (item == mModel.getMediaItem() && isUpdateMenuEnable()) {
                    mActivity.getOppoDocImageButton().setVisibility(isDoc ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void onClickMenuButton() {
        // Each press toggles the MPO bar's menu.
        mMpoMenuShown = !mMpoMenuShown;
        mMpoControlBar.setState(mMpoMenuShown);
    }

    @Override
    public void onIndexChange(int index) {
        // The picture chosen on the MPO bar is shown in the current view.
        mImageView.setImageIndex(index);
    }

    @Override
    public MediaItem getCurrentPhoto() {
        return mModel.getMediaItem();
    }

    @Override
    public void onDecoderChange(boolean isMpo) {
        // The bar shows only while the decoder reports MPO.
        mMpoControlBar.setVisibility(isMpo ? GLView.VISIBLE : GLView.INVISIBLE);
    }
}
