package com.oppo.gallery3d.ui;

import java.util.ArrayDeque;

// Uploads textures on the render thread while it is idle, one per idle turn, so that a frame is
// not held up by many uploads at once.
public class TextureUploader implements GLRoot.OnGLIdleListener {
    private static final int QUOTA_PER_FRAME = 1;

    private final ArrayDeque<UploadedTexture> mFgTextures = new ArrayDeque<UploadedTexture>();
    private final GLRoot mGLRoot;
    private boolean mIsQueued = false;

    public TextureUploader(GLRoot root) {
        mGLRoot = root;
    }

    public synchronized void addFgTexture(UploadedTexture t) {
        if (t.isContentValid()) return;
        mFgTextures.addLast(t);
        if (mIsQueued) return;
        mIsQueued = true;
        mGLRoot.addOnGLIdleListener(this);
    }

    @Override
    public boolean onGLIdle(GLCanvas canvas, boolean renderRequested) {
        int quota = QUOTA_PER_FRAME;
        while (quota > 0) {
            UploadedTexture t;
            synchronized (this) {
                if (mFgTextures.isEmpty()) break;
                t = mFgTextures.removeFirst();
            }
            if (t.isContentValid()) continue;
            t.updateContent(canvas);
            --quota;
        }
        if (quota < QUOTA_PER_FRAME) mGLRoot.requestRender();
        synchronized (this) {
            mIsQueued = !mFgTextures.isEmpty();
            return mIsQueued;
        }
    }
}
