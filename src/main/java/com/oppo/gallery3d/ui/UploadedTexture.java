package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL11;

// A texture whose pixels come from a bitmap that a subclass supplies; it is uploaded on its first
// draw (or by a TextureUploader), and the bitmap is handed back to the subclass after that.
public abstract class UploadedTexture extends BasicTexture {
    private boolean mContentValid = true;
    private boolean mOpaque;
    private Bitmap mBitmap;

    private Bitmap getBitmap() {
        if (mBitmap == null) {
            mBitmap = onGetBitmap();
            if (mBitmap != null && mWidth == UNSPECIFIED) {
                setSize(mBitmap.getWidth(), mBitmap.getHeight());
            }
        }
        return mBitmap;
    }

    private void freeBitmap() {
        onFreeBitmap(mBitmap);
        mBitmap = null;
    }

    @Override
    public int getWidth() {
        if (mWidth == UNSPECIFIED) getBitmap();
        return mWidth;
    }

    @Override
    public int getHeight() {
        if (mWidth == UNSPECIFIED) getBitmap();
        return mHeight;
    }

    protected abstract Bitmap onGetBitmap();

    protected abstract void onFreeBitmap(Bitmap bitmap);

    // The bitmap has changed: it is fetched and uploaded again on the next draw.
    protected void invalidateContent() {
        if (mBitmap != null) freeBitmap();
        mContentValid = false;
        mWidth = UNSPECIFIED;
        mHeight = UNSPECIFIED;
    }

    public boolean isContentValid() {
        return isLoaded() && mContentValid;
    }

    // Uploads the bitmap, or only its pixels into the texture already there when the content
    // has changed.
    public void updateContent(GLCanvas canvas) {
        if (!isLoaded()) {
            uploadToCanvas(canvas);
        } else if (!mContentValid) {
            Bitmap bitmap = getBitmap();
            canvas.getGLInstance().glBindTexture(GL11.GL_TEXTURE_2D, mId);
            uploadBitmap(canvas.getGLInstance(), bitmap, false);
            mOpaque = !bitmap.hasAlpha();
            freeBitmap();
            mContentValid = true;
        }
    }

    private void uploadToCanvas(GLCanvas canvas) {
        GL11 gl = canvas.getGLInstance();
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            mState = STATE_ERROR;
            throw new RuntimeException("Texture load fail, no bitmap");
        }
        int[] id = new int[1];
        try {
            GLId.glGenTextures(1, id, 0);
            gl.glBindTexture(GL11.GL_TEXTURE_2D, id[0]);
            gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
            gl.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            uploadBitmap(gl, bitmap, true);
            mOpaque = !bitmap.hasAlpha();
        } finally {
            freeBitmap();
        }
        mId = id[0];
        setAssociatedCanvas(canvas);
        mState = STATE_LOADED;
        mContentValid = true;
    }

    // The one place where pixels go to GL (GLUtils hands the bitmap to the current GL context):
    // into the top-left corner of the bound texture, which is first defined at its power-of-two
    // size when define is set.
    private void uploadBitmap(GL11 gl, Bitmap bitmap, boolean define) {
        int texWidth = getTextureWidth();
        int texHeight = getTextureHeight();
        if (define && bitmap.getWidth() == texWidth && bitmap.getHeight() == texHeight) {
            GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
            return;
        }
        if (define) {
            int format = GLUtils.getInternalFormat(bitmap);
            int type = GLUtils.getType(bitmap);
            gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, texWidth, texHeight, 0, format, type,
                    null);
        }
        GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, bitmap);
    }

    @Override
    protected boolean onBind(GLCanvas canvas) {
        updateContent(canvas);
        return isContentValid();
    }

    @Override
    public boolean isOpaque() {
        return mOpaque;
    }

    @Override
    public void recycle() {
        super.recycle();
        if (mBitmap != null) freeBitmap();
    }
}
