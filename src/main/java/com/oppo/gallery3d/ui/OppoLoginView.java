/*
 * Draws a full-screen sign-in prompt on the GL canvas: a color fill, an icon, a wrapped hint, and
 * login and register buttons with pressed images. onLayout computes the rects only in portrait. In
 * landscape it clears mRenderable, so render draws nothing and presses are ignored. A button acts
 * on ACTION_UP only if ACTION_DOWN landed on it and the finger is still inside it. Login goes
 * through OppoNetworkChecker, register starts an activity by action string, and with the network
 * flag off a toast appears instead. pause drops the hint textures; resume, or render finding the
 * list empty, requests a new layout.
 */
package com.oppo.gallery3d.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.widget.Toast;

import com.nearme.cs.CloudServiceHelper;
import com.oppo.gallery3d.R;
import com.oppo.gallery3d.app.GalleryActivity;
import com.oppo.gallery3d.app.OppoNetworkChecker;
import com.oppo.gallery3d.util.Debugger;
import com.oppo.gallery3d.util.GalleryUtils;
import com.oppo.gallery3d.util.TextUtil;

import java.util.ArrayList;

public class OppoLoginView extends GLView {

    private static final String TAG = "OppoLoginView";

    private static final boolean DEBUG_CANVAS = false;

    private GalleryActivity mActivity;

    /**
     * Set on ACTION_DOWN inside the matching button and cleared on UP or CANCEL. render uses these
     * flags to choose the pressed nine-patch.
     */
    private boolean isLoginPressed;
    private boolean isRegisterPressed;
    /**
     * Gates both drawing and pressing the buttons. It stays false until setShowButton(true).
     */
    private boolean isShowButton;

    /**
     * Holds a color int, not a texture; it fills the whole view before anything else is drawn.
     */
    private int mBackground;
    private ResourceTexture mIconTexture;

    private TextPaint mHintPaint;
    private String mHintString;
    private ArrayList<StringTexture> mHintTextures = new ArrayList<StringTexture>();

    private StringTexture mLoginTexture;
    private StringTexture mRegisterTexture;

    private NinePatchTexture mLoginBackground;
    private NinePatchTexture mLoginBackgroundPressed;
    private NinePatchTexture mRegisterBackground;
    private NinePatchTexture mRegisterBackgroundPressed;

    private Rect mIconRect = new Rect();
    private Rect mHintRect = new Rect();
    private Rect mLoginText = new Rect();
    private Rect mLoginBg = new Rect();
    private Rect mRegisterText = new Rect();
    private Rect mRegisterBg = new Rect();

    private boolean mRenderable = false;
    /**
     * Inset from resources applied on both sides when computing the hint wrap width.
     */
    private int mLeftMargin = 0;

    public OppoLoginView(GalleryActivity activity) {
        mActivity = activity;
        initializeViews();
    }

    private void initializeViews() {
        Context context = mActivity.getAndroidContext();
        Resources r = context.getResources();

        mBackground = r.getColor(R.color.oppo_background_color);
        mIconTexture = new ResourceTexture(context, R.drawable.oppo_cloud_wizzard);

        mHintPaint = new TextPaint();
        mHintPaint.setAntiAlias(true);
        mHintPaint.setTextSize(GalleryUtils.dpToPixel(12));
        mHintPaint.setColor(r.getColor(R.color.oppo_nearme_wizzard_title_color));
        mHintString = r.getString(R.string.oppo_cloud_gallery_wizzard_hint);

        // This paint is shared by both button labels: white at 18dp.
        TextPaint t = new TextPaint();
        t.setAntiAlias(true);
        t.setTextSize(GalleryUtils.dpToPixel(18));
        t.setColor(0xffffffff);

        mLoginTexture = StringTexture.newInstance(r.getString(R.string.oppo_cloud_gallery_wizzard_login_text),
                t);
        mRegisterTexture = StringTexture.newInstance(r.getString(R.string.oppo_cloud_gallery_wizzard_register_text), t);

        mLoginBackground = new NinePatchTexture(context, R.drawable.button_login_normal);
        mLoginBackgroundPressed = new NinePatchTexture(context, R.drawable.button_login_pressed);

        mRegisterBackground = new NinePatchTexture(context, R.drawable.button_register_normal);
        mRegisterBackgroundPressed = new NinePatchTexture(context, R.drawable.button_register_pressed);
        mLeftMargin  = context.getResources().getDimensionPixelSize(R.dimen.text_margin);
    }

    @Override
    protected void onLayout(boolean changeSize, int left, int top, int right,
            int bottom) {
        if (changeSize || mHintTextures.size() == 0) {
            // Treated as portrait when the view is narrower than tall; otherwise nothing is laid
            // out.
            if (right - left < bottom - top) {
                layoutPortrait(left, top, right, bottom);
                mRenderable = true;
            } else {
                // landscape is not rendered
                mRenderable = false;
            }
        }
    }

    private void layoutPortrait(int left, int top, int right, int bottom) {
        Context context = mActivity.getAndroidContext();
        Resources r = context.getResources();
        // The icon starts 120dp below the top.
        top = top + GalleryUtils.dpToPixel(120);
        // icon
        createHintTexture(right - left - mLeftMargin * 2);
        // With inJustDecodeBounds, BitmapFactory reports only the drawable's pixel size and
        // allocates no bitmap. render stretches mIconTexture into this size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, R.drawable.oppo_cloud_wizzard, opts);
        int iconWidth = opts.outWidth;
        int iconHeight = opts.outHeight;
        int iconLeft = (right - left - iconWidth) / 2;
        mIconRect.set(iconLeft, top, iconLeft + iconWidth, top + iconHeight);
        // buttons
        int buttonBg = r.getDimensionPixelSize(R.dimen.button_height);
        // Hint block height is the line count times the first line's height.
        int hintHeight = mHintTextures.size() * mHintTextures.get(0).getHeight();
        // Vertical space left below the icon after the hint and one button height. Part of it
        // positions the hint.
        int leisureSpace = bottom - mIconRect.bottom - hintHeight - buttonBg;

        // Button positions and sizes come straight from dimension resources and do not depend on
        // the view size.
        int loginButtonLeft = r.getDimensionPixelSize(R.dimen.login_left);
        int loginButtonWidth = r.getDimensionPixelSize(R.dimen.button_width);
        int loginButtonTop = r.getDimensionPixelSize(R.dimen.login_top);
        int loginBackgroundHeight = buttonBg;

        int registerButtonLeft = r.getDimensionPixelSize(R.dimen.register_left);
        // Both buttons share top, width and height; only their left edges differ.
        mLoginBg.set(loginButtonLeft, loginButtonTop, loginButtonLeft
                + loginButtonWidth, loginButtonTop + loginBackgroundHeight);
        mRegisterBg.set(registerButtonLeft, loginButtonTop, registerButtonLeft
                + loginButtonWidth, loginButtonTop + loginBackgroundHeight);
        
        // Centers the label in its button: a button 300 wide with a label 120 wide puts the label
        // 90px in from the left.
        int xleft = mLoginBg.left + (loginButtonWidth - mLoginTexture.getWidth()) / 2;
        int yleft = mLoginBg.top + (loginBackgroundHeight - mLoginTexture.getHeight()) / 2; 
        mLoginText.set(xleft, yleft, xleft + mLoginTexture.getWidth(), yleft + mLoginTexture.getHeight());

        xleft = mRegisterBg.left + (loginButtonWidth - mRegisterTexture.getWidth()) / 2;
        yleft = mRegisterBg.top + (loginBackgroundHeight - mRegisterTexture.getHeight()) / 2;
        mRegisterText.set(xleft, yleft, xleft +mRegisterTexture.getWidth(), yleft + mRegisterTexture.getHeight());
        // show hint
        int hintLeft = (int) (mIconRect.bottom + leisureSpace * 0.273);
        // The hint area spans the full width, and each line is centered inside it.
        mHintRect.set(left, hintLeft, right, hintLeft + hintHeight);
    }

    private void layoutLandscape(int left, int top, int right, int bottom) {
        // Landscape variant: the icon is centered vertically below a 48dp shift, with the hint and
        // stacked buttons to its right.
        top = top + GalleryUtils.dpToPixel(48);
        // icon
        int iconTop = (bottom - top - mIconTexture.getHeight()) / 2 + top;
        // The icon's left inset equals its gap below the shifted top: with top 48 and iconTop 200,
        // the icon sits 152px from the left.
        int iconLeft = left + iconTop - top;
        mIconRect.set(iconLeft, iconTop, iconLeft + mIconTexture.getWidth(),
                iconTop + mIconTexture.getHeight());
        // hints
        createHintTexture(right - mIconRect.right - mLeftMargin * 2);
        int hintTop = top + GalleryUtils.dpToPixel(20);
        mHintRect.set(mIconRect.right, hintTop, right,
                hintTop + mHintTextures.size() * mHintTextures.get(0).getHeight());
        // buttons
        int buttonWidth = (right - mIconRect.right - GalleryUtils.dpToPixel(6)) / 2;
        // Button height is the label height plus 25dp of padding.
        int buttonHeight = mLoginTexture.getHeight() + GalleryUtils.dpToPixel(25);
        int buttonLeft = (right - mIconRect.right - buttonWidth - GalleryUtils.dpToPixel(6)) / 2
                + mIconRect.right;
        int buttonTop = mHintRect.bottom + GalleryUtils.dpToPixel(20);
        mLoginBg.set(buttonLeft, buttonTop, buttonLeft + buttonWidth, buttonTop + buttonHeight);
        mRegisterBg.set(mLoginBg.left, mLoginBg.bottom + GalleryUtils.dpToPixel(6), mLoginBg.left
                + buttonWidth, mLoginBg.bottom + GalleryUtils.dpToPixel(6) + buttonHeight);
        int txtLeft = mLoginBg.left + (buttonWidth - mLoginTexture.getWidth()) / 2;
        int txtTop = mLoginBg.top + (buttonHeight - mLoginTexture.getHeight()) / 2; 
        mLoginText.set(txtLeft, txtTop, txtLeft + mLoginTexture.getWidth(), txtTop + mLoginTexture.getHeight());

        txtLeft = mRegisterBg.left + (buttonWidth - mRegisterTexture.getWidth()) / 2;
        txtTop = mRegisterBg.top + (buttonHeight - mRegisterTexture.getHeight()) / 2;
        mRegisterText.set(txtLeft, txtTop, txtLeft +mRegisterTexture.getWidth(), txtTop + mRegisterTexture.getHeight());

    }

    /**
     * Replaces all hint lines with textures wrapped to the given width.
     */
    private void createHintTexture(int requiredWidth) {
        mHintTextures.clear();
        ArrayList<String> hintStrings = TextUtil.splitText(mHintString, mHintPaint.getTextSize(),
                requiredWidth);
        for (String hintString : hintStrings) {
            mHintTextures.add(StringTexture.newInstance(hintString, mHintPaint));
        }
    }

    @Override
    protected void render(GLCanvas canvas) {
        if (!mRenderable) {
            return;
        }
        if (mHintTextures.size() == 0) {
            requestLayout();
        } else {
            // Draw order is fill, icon, hint, then buttons, so later items appear on top.
            canvas.fillRect(0, 0, getWidth(), getHeight(), mBackground);
            mIconTexture.draw(canvas, mIconRect.left, mIconRect.top, mIconRect.width(),
                    mIconRect.height());
            renderHintTexture(canvas);
            if (isShowButton) {
                if (isLoginPressed) {
                    mLoginBackgroundPressed.draw(canvas, mLoginBg.left, mLoginBg.top,
                            mLoginBg.width(), mLoginBg.height());
                } else {
                    mLoginBackground.draw(canvas, mLoginBg.left, mLoginBg.top, mLoginBg.width(),
                            mLoginBg.height());
                }
                // The label is drawn after its background so it stays visible on either state.
                mLoginTexture.draw(canvas, mLoginText.left, mLoginText.top, mLoginText.width(), mLoginText.height());
                if (isRegisterPressed) {
                    mRegisterBackgroundPressed.draw(canvas, mRegisterBg.left, mRegisterBg.top,
                            mRegisterBg.width(), mRegisterBg.height());
                } else {
                    mRegisterBackground.draw(canvas, mRegisterBg.left, mRegisterBg.top,
                            mRegisterBg.width(), mRegisterBg.height());
                }
                mRegisterTexture.draw(canvas, mRegisterText.left, mRegisterText.top, mRegisterText.width(), mRegisterText.height());
            }
        }
    }

    private void debugCanvas(GLCanvas canvas) {
        // Outlines the icon, hint and both button rects for layout checks and logs three of them.
        Debugger.drawGrid(canvas, mIconRect);
        Debugger.d(TAG, "debugCanvas: mIconRect = " + mIconRect);
        Debugger.drawGrid(canvas, mHintRect);
        Debugger.d(TAG, "debugCanvas: mHintRect = " + mHintRect);
        Debugger.drawGrid(canvas, mLoginBg);
        Debugger.d(TAG, "debugCanvas: mLoginBg = " + mLoginBg);
        Debugger.drawGrid(canvas, mRegisterBg);
    }

    private void renderHintTexture(GLCanvas canvas) {
        int top = mHintRect.top;
        for (StringTexture blockTexture : mHintTextures) {
            blockTexture.draw(canvas,  
                    mHintRect.left + (mHintRect.width() - blockTexture.getWidth()) / 2, 
                    top);
            top += blockTexture.getHeight();
        }
    }

    public void setShowButton(boolean isShow) {
        // Takes effect on the next frame and next ACTION_DOWN. Pressed flags are not reset here.
        isShowButton = isShow;
    }

    public void pause() {
        mHintTextures.clear();
    }

    public void resume() {
        requestLayout();
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // Presses are ignored while the buttons are hidden or the view is in landscape.
            if (!isShowButton || !mRenderable) {
                break;
            }
            // Login is tested first, so a point inside both rects counts as login.
            if (mLoginBg.contains((int) event.getX(), (int) event.getY())) {
                isLoginPressed = true;
            } else if (mRegisterBg.contains((int) event.getX(), (int) event.getY())) {
                isRegisterPressed = true;
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            // Checked before any hit test, so every ACTION_UP shows the toast while the flag is
            // off, whether or not a button was pressed.
            if (!GalleryUtils.mNetworkEnable) {
                ((Activity) mActivity).runOnUiThread(new Runnable() {
                    public void run() {
                        final GLRoot root = mActivity.getGLRoot();
                        root.lockRenderThread();
                        try {
                            Toast.makeText((Context) mActivity,
                                    R.string.oppo_cloud_gallery_wizzard_network_disconnected,
                                    Toast.LENGTH_LONG).show();
                        } finally {
                            root.unlockRenderThread();
                        }
                    }
                });
                isRegisterPressed = false;
                isLoginPressed = false;
                invalidate();
                return true;
            }
            // A click counts only if the same button was pressed on DOWN and the UP point is still
            // inside it.
            if (isLoginPressed && mLoginBg.contains((int) event.getX(), (int) event.getY())) {
                isLoginPressed = false;
                invalidate();
                // Clears the pressed image before handing off. The runnable given to connect calls
                // inspectChange with two nulls.
                OppoNetworkChecker.connect(mActivity.getAndroidContext(), new Runnable() {
                    public void run() {
                        CloudServiceHelper.inspectChange(null, null);
                    }
                });
                return true;
            } else if (isRegisterPressed && mRegisterBg.contains((int) event.getX(), (int) event.getY())) {
                isRegisterPressed = false;
                invalidate();
                Debugger.d(TAG, "onTouch click Register");
                try {
                    // Starts an activity through an action string. Any exception, such as no
                    // matching activity, is printed, and the touch is still reported as consumed.
                    Intent register = new Intent("oppo.intent.action.regcheckemail");
                    Activity activity = (Activity) mActivity;
                    activity.startActivity(register);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            // An UP outside the pressed button just releases both buttons.
            isRegisterPressed = false;
            isLoginPressed = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            isLoginPressed = false;
            isRegisterPressed = false;
            break;
        }
        // Redraws so pressed-state changes show. Every event is consumed, unlike
        // NetConnectErrorView, which claims none.
        invalidate();
        return true;
    }
}
