/*
 * Handles each message while holding the GL root's render-thread lock. The finally releases the
 * lock even when a handler throws.
 */
package com.oppo.gallery3d.ui;

import android.os.Handler;
import android.os.Message;

import com.oppo.gallery3d.common.Utils;

public class SynchronizedHandler extends Handler {
    private final GLRoot mRoot;

    public SynchronizedHandler(GLRoot root) {
        mRoot = Utils.checkNotNull(root);
    }

    @Override
    public void dispatchMessage(Message message) {
        mRoot.lockRenderThread();
        try {
            super.dispatchMessage(message);
        } finally {
            mRoot.unlockRenderThread();
        }
    }
}
