package com.oppo.gallery3d;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.oppo.gallery3d.ui.BasicTexture;
import com.oppo.gallery3d.ui.GLCanvasImpl;
import com.oppo.gallery3d.ui.GLRootView;
import com.oppo.gallery3d.ui.StringTexture;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import stubs.gl.NullGL11;

/** Draws an activity's GL root through the GPU stand-in and records the texts of each frame. */
public class GLFrames {
    public final GLRootView root;
    /** The texts that the last frame drew. */
    public final LinkedHashSet<String> texts = new LinkedHashSet<String>();
    /** The textures that the last frame drew, with the size they were drawn at as "WxH". */
    public final List<BasicTexture> textures = new ArrayList<BasicTexture>();
    public final List<String> sizes = new ArrayList<String>();
    private final GL11 mGl = NullGL11.create();
    private long mDownTime;

    /** The native graphics runtime must first be reached from the main thread. */
    public static void warmUp() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    public GLFrames(Activity activity) throws Exception {
        root = (GLRootView) activity.findViewById(R.id.gl_root_view);
        final Field text = StringTexture.class.getDeclaredField("mText");
        text.setAccessible(true);
        root.onSurfaceCreated(mGl, null);
        Field canvas = GLRootView.class.getDeclaredField("mCanvas");
        canvas.setAccessible(true);
        canvas.set(root, new GLCanvasImpl(mGl) {
            @Override
            public void drawTexture(BasicTexture texture, int x, int y, int width, int height) {
                if (texture instanceof StringTexture) {
                    try {
                        texts.add((String) text.get(texture));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
                textures.add(texture);
                sizes.add(width + "x" + height);
                super.drawTexture(texture, x, y, width, height);
            }

            @Override
            public void drawTexture(BasicTexture texture, RectF source, RectF target) {
                textures.add(texture);
                sizes.add(Math.round(target.width()) + "x" + Math.round(target.height()));
                super.drawTexture(texture, source, target);
            }
        });
        root.onSurfaceChanged(mGl, 720, 1280);
    }

    /** Draws frames 50 ms apart (in real time for the loaders, in the main looper's time for animations). */
    public GLFrames draw(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            texts.clear();
            textures.clear();
            sizes.clear();
            root.onDrawFrame(mGl);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    /** Draws frames until the last one drawn meets the condition; false if 200 frames did not. */
    public boolean drawUntil(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            draw(1);
            if (shown.getAsBoolean()) return true;
        }
        return false;
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        root.dispatchTouchEvent(MotionEvent.obtain(mDownTime, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    public void tap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        draw(20);
    }

    public void longPress(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, x, y);
        draw(10);
    }

    /** Pulls the page down past its top, a frame drawn after each move as on a device. */
    public void pullDown() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 360, 300);
        for (int i = 1; i <= 30; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(MotionEvent.ACTION_MOVE, 360, 300 + 800 * i / 30);
            draw(1);
        }
        touch(MotionEvent.ACTION_UP, 360, 1100);
        draw(40);
    }
}
