/*
 * Draws solid rectangles, lines, textures and meshes with OpenGL ES 1.1 in pixel coordinates. On
 * the screen the origin is the top left. Callers move and rotate the matrix in mMatrixValues. save
 * and restore push and pop alpha, clip and matrix on mRestoreStack. Texture and buffer names may
 * be queued for deletion from any thread; deleteRecycledResources frees them on the GL thread.
 * beginRenderTarget and endRenderTarget come in pairs and switch drawing between the screen and a
 * texture attached to a framebuffer.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLU;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

// GLCanvas over OpenGL ES 1.1. The model-view matrix is kept here and loaded before each draw;
// rectangles are drawn as a unit square from one vertex buffer, scaled into place.
public class GLCanvasImpl implements GLCanvas {
    /**
     * Alphas from 0.95 upward count as fully opaque: blending may be turned off and the texture
     * colour is not modulated.
     */
    private static final float OPAQUE_ALPHA = 0.95f;

    /**
     * Offsets are vertex indices into BOX_COORDINATES, two floats per vertex: the square is
     * vertices 0 to 3, and the line is vertices 4 and 5 (floats 8 to 11).
     */
    private static final int OFFSET_FILL_RECT = 0;
    private static final int OFFSET_DRAW_LINE = 4;

    private static final float[] BOX_COORDINATES = {
            0, 0, 1, 0, 0, 1, 1, 1,  // a unit square as a triangle strip
            0, 0, 1, 1,              // a unit line
    };

    private final GL11 mGL;
    /**
     * Remembers the GL state last sent, so draws send only what changes.
     */
    private final GLState mGLState;

    /**
     * Column-major, as android.opengl.Matrix uses it, so entries 12 to 15 are the translation
     * column.
     */
    private final float[] mMatrixValues = new float[16];
    /**
     * Only entries 0, 5, 10, 12, 13 and 15 are ever written; the rest stay 0, so the matrix is
     * only a scale and a translation.
     */
    private final float[] mTextureMatrixValues = new float[16];
    /**
     * Entries 0 to 15 hold saveTransform's copy, and rotate writes all 32 entries, so rotate must
     * not run between saveTransform and restoreTransform.
     */
    private final float[] mTempMatrix = new float[32];
    /**
     * Result of mapPoints, overwritten on each call.
     */
    private final float[] mMapPointsBuffer = new float[4];
    /**
     * The current clip in GL window coordinates, origin bottom left, as glScissor takes it.
     */
    private final Rect mClipRect = new Rect();
    /**
     * Scratch copies for drawTexture, so that convertCoordinate can change them.
     */
    private final RectF mDrawTextureSourceRect = new RectF();
    private final RectF mDrawTextureTargetRect = new RectF();
    /**
     * Multiplies the opacity of every later draw; setSize resets it to 1.
     */
    private float mAlpha;

    /**
     * One entry per save call; restore pops the last one.
     */
    private final ArrayList<ConfigState> mRestoreStack = new ArrayList<ConfigState>();
    /**
     * Both queues are guarded by the lock of mUnboundTextures, because other threads add to them
     * while the GL thread empties them.
     */
    private final ArrayList<Integer> mUnboundTextures = new ArrayList<Integer>();
    private final ArrayList<Integer> mDeleteBuffers = new ArrayList<Integer>();

    /**
     * Buffer holding BOX_COORDINATES. It is left bound as the array buffer, so rectangle and line
     * draws need no binding of their own.
     */
    private int mBoxCoords;
    /**
     * Screen size kept while a render target is active, so that setRenderTarget(null) can size
     * back to it.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * null while drawing to the screen.
     */
    private RawTexture mTargetTexture;
    /**
     * One framebuffer name shared by all nested render targets.
     */
    private final int[] mFrameBuffer = new int[1];
    /**
     * Targets outside the current one, innermost last; a null entry stands for the screen.
     */
    private final ArrayList<RawTexture> mTargetStack = new ArrayList<RawTexture>();

    public GLCanvasImpl(GL11 gl) {
        mGL = gl;
        mGLState = new GLState(gl);
        initialize();
    }

    private void initialize() {
        GL11 gl = mGL;
        // 12 floats of 4 bytes each make 48 bytes.
        int size = BOX_COORDINATES.length * Float.SIZE / Byte.SIZE;
        // A direct buffer in native byte order, so GL can read the floats from native memory.
        FloatBuffer xyBuffer = ByteBuffer.allocateDirect(size)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        xyBuffer.put(BOX_COORDINATES, 0, BOX_COORDINATES.length).position(0);

        int[] name = new int[1];
        // The name comes from GLId's counter, not from GL.
        GLId.glGenBuffers(1, name, 0);
        mBoxCoords = name[0];

        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBoxCoords);
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, size, xyBuffer, GL11.GL_STATIC_DRAW);
        // Vertices and texture coordinates both read the same unit coordinates, so a rectangle's
        // texture coordinates run from 0 to 1 and the texture matrix picks the part of the
        // texture.
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
        // The scissor test stays on; clipRect and restore only move the scissor box.
        gl.glEnable(GL11.GL_SCISSOR_TEST);
    }

    @Override
    public GL11 getGLInstance() {
        return mGL;
    }

    @Override
    public void setSize(int width, int height) {
        // The screen size is recorded only while drawing to the screen, so sizing for a render
        // target keeps it for the way back.
        if (mTargetTexture == null) {
            mScreenWidth = width;
            mScreenHeight = height;
        }
        mAlpha = 1.0f;

        GL11 gl = mGL;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadIdentity();
        // An orthographic projection with one unit per pixel and the origin at the bottom left.
        GLU.gluOrtho2D(gl, 0, width, 0, height);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();

        float[] matrix = mMatrixValues;
        Matrix.setIdentityM(matrix, 0);
        // The screen is flipped so that y grows downwards as in android views; a render target
        // is not, so its rows come out in the same order as an uploaded bitmap's.
        if (mTargetTexture == null) {
            // With a height of 480, the view point (10, 20) lands on GL point (10, 460).
            Matrix.translateM(matrix, 0, 0, height, 0);
            Matrix.scaleM(matrix, 0, 1, -1, 1);
        }

        // The clip starts as the whole viewport.
        mClipRect.set(0, 0, width, height);
        gl.glScissor(0, 0, width, height);
    }

    @Override
    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    @Override
    public void translate(float x, float y, float z) {
        Matrix.translateM(mMatrixValues, 0, x, y, z);
    }

    @Override
    public void translate(float x, float y) {
        // Same as Matrix.translateM with z 0, but it reads only the x and y columns. After
        // setSize(320, 480) on the screen, m[5] is -1 and m[13] is 480, so translate(10, 20) gives
        // m[12] 10 and m[13] 460.
        float[] m = mMatrixValues;
        m[12] += m[0] * x + m[4] * y;
        m[13] += m[1] * x + m[5] * y;
        m[14] += m[2] * x + m[6] * y;
        m[15] += m[3] * x + m[7] * y;
    }

    private void scale(float sx, float sy, float sz) {
        Matrix.scaleM(mMatrixValues, 0, sx, sy, sz);
    }

    @Override
    public void rotate(float angle, float x, float y, float z) {
        // A zero angle gives the identity, so the multiply is skipped.
        if (angle == 0) return;
        float[] temp = mTempMatrix;
        Matrix.setRotateM(temp, 0, angle, x, y, z);
        // The product of the current matrix and the rotation goes to entries 16 to 31. The
        // rotation therefore applies in the current local coordinates.
        Matrix.multiplyMM(temp, 16, mMatrixValues, 0, temp, 0);
        System.arraycopy(temp, 16, mMatrixValues, 0, 16);
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        // On a 480-high screen, clipRect(0, 0, 100, 50) maps to (0, 480) and (100, 430). The
        // window rect becomes left 0, top 430, right 100, bottom 480.
        float[] point = mapPoints(mMatrixValues, left, top, right, bottom);
        // The matrix may flip the axes, so the corners are sorted again.
        left = (int) Math.min(point[0], point[2]);
        right = (int) Math.max(point[0], point[2]);
        top = (int) Math.min(point[1], point[3]);
        bottom = (int) Math.max(point[1], point[3]);

        Rect clip = mClipRect;
        // Rect.intersect shrinks the clip only when the rects overlap. Otherwise the clip is
        // emptied, so nothing is drawn until a restore.
        boolean intersect = clip.intersect(left, top, right, bottom);
        if (!intersect) clip.set(0, 0, 0, 0);
        mGL.glScissor(clip.left, clip.top, clip.width(), clip.height());
        return intersect;
    }

    // Maps (x1, y1) and (x2, y2) through the matrix into window coordinates.
    private float[] mapPoints(float[] m, int x1, int y1, int x2, int y2) {
        float[] r = mMapPointsBuffer;
        float x3 = m[0] * x1 + m[4] * y1 + m[12];
        float y3 = m[1] * x1 + m[5] * y1 + m[13];
        // The matrices built here keep the bottom row 0, 0, 0, 1, so w is 1 and the divisions
        // change nothing.
        float w3 = m[3] * x1 + m[7] * y1 + m[15];
        r[0] = x3 / w3;
        r[1] = y3 / w3;
        float x4 = m[0] * x2 + m[4] * y2 + m[12];
        float y4 = m[1] * x2 + m[5] * y2 + m[13];
        float w4 = m[3] * x2 + m[7] * y2 + m[15];
        r[2] = x4 / w4;
        r[3] = y4 / w4;
        return r;
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, GLPaint paint) {
        // Turns texturing off and sets the paint colour times the canvas alpha.
        mGLState.setColorMode(paint.getColor(), mAlpha);
        saveTransform();
        translate(x1, y1);
        // The unit line from (0, 0) to (1, 1), scaled by the deltas, ends at (x2, y2).
        scale(x2 - x1, y2 - y1, 1);
        mGL.glLoadMatrixf(mMatrixValues, 0);
        mGL.glDrawArrays(GL11.GL_LINE_STRIP, OFFSET_DRAW_LINE, 2);
        restoreTransform();
    }

    @Override
    public void fillRect(float x, float y, float width, float height, int color) {
        mGLState.setColorMode(color, mAlpha);
        saveTransform();
        translate(x, y);
        // The unit square scaled to width by height, with its top-left corner at (x, y).
        scale(width, height, 1);
        mGL.glLoadMatrixf(mMatrixValues, 0);
        mGL.glDrawArrays(GL11.GL_TRIANGLE_STRIP, OFFSET_FILL_RECT, 4);
        restoreTransform();
    }

    @Override
    public void drawTexture(BasicTexture texture, int x, int y, int width, int height) {
        // Empty or negative sizes draw nothing, and so does a texture that onBind refuses.
        if (width <= 0 || height <= 0) return;
        if (!bindTexture(texture)) return;
        mGLState.setBlendEnabled(!texture.isOpaque() || mAlpha < OPAQUE_ALPHA);
        mGLState.setTextureAlpha(mAlpha);
        // Only the part of the power-of-two texture that holds the picture is shown. A 300-wide
        // picture in a 512-wide texture gives u from 0 to about 0.586.
        setTextureCoords(0, 0,
                (float) texture.getWidth() / texture.getTextureWidth(),
                (float) texture.getHeight() / texture.getTextureHeight());
        textureRect(x, y, width, height);
    }

    @Override
    public void drawTexture(BasicTexture texture, RectF source, RectF target) {
        // Only the target size is checked; the source is in texture pixels.
        if (target.width() <= 0 || target.height() <= 0) return;
        if (!bindTexture(texture)) return;
        // Copied so that the caller's rectangles stay as they are.
        mDrawTextureSourceRect.set(source);
        mDrawTextureTargetRect.set(target);
        source = mDrawTextureSourceRect;
        target = mDrawTextureTargetRect;
        convertCoordinate(source, target, texture);

        mGLState.setBlendEnabled(!texture.isOpaque() || mAlpha < OPAQUE_ALPHA);
        mGLState.setTextureAlpha(mAlpha);
        setTextureCoords(source.left, source.top, source.right, source.bottom);
        textureRect(target.left, target.top, target.width(), target.height());
    }

    // Turns the source into texture coordinates, and cuts source and target where the source
    // goes beyond the picture within the power-of-two texture.
    private static void convertCoordinate(RectF source, RectF target, BasicTexture texture) {
        int width = texture.getWidth();
        int height = texture.getHeight();
        int texWidth = texture.getTextureWidth();
        int texHeight = texture.getTextureHeight();
        // Pixels become fractions of the full texture size.
        source.left /= texWidth;
        source.right /= texWidth;
        source.top /= texHeight;
        source.bottom /= texHeight;

        float xBound = (float) width / texWidth;
        // For a 300-wide picture in a 512 texture, with source 0 to 400 and target 0 to 200:
        // source.right 0.781 passes xBound 0.586. target.right becomes 200 * 0.586 / 0.781 = 150
        // and source.right becomes 0.586, which keeps the 300 of the 400 pixels that exist.
        if (source.right > xBound) {
            // source.width() is read before source.right is cut, so the ratio uses the full
            // requested width.
            target.right = target.left + target.width() * (xBound - source.left) / source.width();
            source.right = xBound;
        }
        float yBound = (float) height / texHeight;
        if (source.bottom > yBound) {
            target.bottom = target.top + target.height() * (yBound - source.top) / source.height();
            source.bottom = yBound;
        }
    }

    @Override
    public void drawMesh(BasicTexture tex, int x, int y, int xyBuffer, int uvBuffer,
            int indexBuffer, int indexCount, float alpha) {
        // The mesh alpha is multiplied by the canvas alpha, and blending and the texture colour
        // both use the product.
        alpha *= mAlpha;
        if (!bindTexture(tex)) return;
        mGLState.setBlendEnabled(!tex.isOpaque() || alpha < OPAQUE_ALPHA);
        mGLState.setTextureAlpha(alpha);
        // The uv buffer holds texture coordinates already.
        setTextureCoords(0, 0, 1, 1);

        GL11 gl = mGL;
        saveTransform();
        translate(x, y);
        gl.glLoadMatrixf(mMatrixValues, 0);
        // The mesh buffers take the place of the box buffer for both pointers during this draw.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, xyBuffer);
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, uvBuffer);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // Indices are unsigned bytes, so a mesh can address at most 256 vertices.
        gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, indexCount, GL11.GL_UNSIGNED_BYTE, 0);

        // Rebinding the box buffer and both pointers restores what every other draw expects.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBoxCoords);
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, 0);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
        restoreTransform();
    }

    private boolean bindTexture(BasicTexture texture) {
        // When onBind refuses, nothing is bound and the caller skips the draw.
        if (!texture.onBind(this)) return false;
        // Turns texturing back on, since setColorMode turns it off.
        mGLState.setTextureTarget(GL11.GL_TEXTURE_2D);
        mGL.glBindTexture(GL11.GL_TEXTURE_2D, texture.getId());
        return true;
    }

    private void setTextureCoords(float left, float top, float right, float bottom) {
        mGL.glMatrixMode(GL11.GL_TEXTURE);
        float[] m = mTextureMatrixValues;
        // setTextureCoords(0.25, 0, 0.75, 1) maps the unit s range 0 to 1 onto 0.25 to 0.75.
        m[0] = right - left;
        m[5] = bottom - top;
        m[10] = 1;
        m[12] = left;
        m[13] = top;
        m[15] = 1;
        mGL.glLoadMatrixf(m, 0);
        // Switches back to the model-view mode, which every other glLoadMatrixf here expects.
        mGL.glMatrixMode(GL11.GL_MODELVIEW);
    }

    private void textureRect(float x, float y, float width, float height) {
        saveTransform();
        translate(x, y);
        scale(width, height, 1);
        mGL.glLoadMatrixf(mMatrixValues, 0);
        mGL.glDrawArrays(GL11.GL_TRIANGLE_STRIP, OFFSET_FILL_RECT, 4);
        restoreTransform();
    }

    /**
     * This slot holds a single copy: a second saveTransform before restoreTransform overwrites the
     * first.
     */
    private void saveTransform() {
        System.arraycopy(mMatrixValues, 0, mTempMatrix, 0, 16);
    }

    private void restoreTransform() {
        System.arraycopy(mTempMatrix, 0, mMatrixValues, 0, 16);
    }

    @Override
    public void save() {
        save(SAVE_FLAG_ALL);
    }

    @Override
    public void save(int saveFlags) {
        ConfigState config = new ConfigState();
        // -1 marks the alpha as not saved; restore applies only alphas of 0 or more.
        config.mAlpha = (saveFlags & SAVE_FLAG_ALPHA) != 0 ? mAlpha : -1;
        if ((saveFlags & SAVE_FLAG_CLIP) != 0) {
            // A copy, so later clipRect calls do not change the saved clip.
            config.mRect = new Rect(mClipRect);
        }
        if ((saveFlags & SAVE_FLAG_MATRIX) != 0) {
            config.mMatrix = mMatrixValues.clone();
        }
        mRestoreStack.add(config);
    }

    @Override
    public void restore() {
        // A restore without a matching save throws.
        if (mRestoreStack.isEmpty()) throw new IllegalStateException();
        ConfigState config = mRestoreStack.remove(mRestoreStack.size() - 1);
        if (config.mAlpha >= 0) {
            mAlpha = config.mAlpha;
        }
        if (config.mRect != null) {
            mClipRect.set(config.mRect);
            mGL.glScissor(mClipRect.left, mClipRect.top, mClipRect.width(), mClipRect.height());
        }
        if (config.mMatrix != null) {
            System.arraycopy(config.mMatrix, 0, mMatrixValues, 0, 16);
        }
    }

    // What save() kept: an alpha below 0 and null fields were not saved.
    private static class ConfigState {
        float mAlpha;
        Rect mRect;
        float[] mMatrix;
    }

    @Override
    public boolean unloadTexture(BasicTexture texture) {
        synchronized (mUnboundTextures) {
            // Returns false, and queues nothing, for a texture whose isLoaded is false.
            if (!texture.isLoaded()) return false;
            // Only queued here; deleteRecycledResources frees the name on the GL thread.
            mUnboundTextures.add(texture.getId());
            return true;
        }
    }

    @Override
    public void deleteBuffer(int bufferId) {
        // Takes the texture queue's lock, so one lock guards both queues.
        synchronized (mUnboundTextures) {
            mDeleteBuffers.add(bufferId);
        }
    }

    @Override
    public void deleteRecycledResources() {
        synchronized (mUnboundTextures) {
            if (!mUnboundTextures.isEmpty()) {
                // The names are copied to an int array for GL, and the list is cleared under the
                // same lock.
                int[] ids = toArray(mUnboundTextures);
                mGL.glDeleteTextures(ids.length, ids, 0);
                mUnboundTextures.clear();
            }
            if (!mDeleteBuffers.isEmpty()) {
                int[] ids = toArray(mDeleteBuffers);
                mGL.glDeleteBuffers(ids.length, ids, 0);
                mDeleteBuffers.clear();
            }
        }
    }

    private static int[] toArray(ArrayList<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    @Override
    public void beginRenderTarget(RawTexture texture) {
        // Keeps the alpha, clip and matrix of the outer target, which setRenderTarget resets
        // through setSize.
        save(); // the matrix and alpha of the outer target
        mTargetStack.add(mTargetTexture);
        setRenderTarget(texture);
    }

    @Override
    public void endRenderTarget() {
        // Without a matching beginRenderTarget the stack is empty, and remove throws
        // IndexOutOfBoundsException.
        RawTexture texture = mTargetStack.remove(mTargetStack.size() - 1);
        // The target switches before restore, because switching calls setSize, which would
        // overwrite the restored alpha, clip and matrix.
        setRenderTarget(texture);
        restore();
    }

    private void setRenderTarget(RawTexture texture) {
        GL11ExtensionPack gl11ep = (GL11ExtensionPack) mGL;
        // The framebuffer is created only when leaving the screen and deleted only when returning
        // to it; nested targets reuse it and only reattach.
        if (mTargetTexture == null && texture != null) {
            gl11ep.glGenFramebuffersOES(1, mFrameBuffer, 0);
            gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, mFrameBuffer[0]);
        }
        if (mTargetTexture != null && texture == null) {
            gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
            gl11ep.glDeleteFramebuffersOES(1, mFrameBuffer, 0);
        }
        // Set before setSize, which reads it to decide whether to record the screen size and flip
        // y.
        mTargetTexture = texture;
        if (texture == null) {
            setSize(mScreenWidth, mScreenHeight);
        } else {
            setSize(texture.getWidth(), texture.getHeight());
            if (!texture.isLoaded()) texture.prepare(this);
            gl11ep.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
                    GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL11.GL_TEXTURE_2D,
                    texture.getId(), 0);
            // An incomplete framebuffer is reported with its status in hex.
            int status = gl11ep.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
            if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
                throw new RuntimeException("framebuffer incomplete: 0x" + Integer.toHexString(status));
            }
        }
    }

    // The GL state last set, so that unchanged state is not sent again.
    private static class GLState {
        private final GL11 mGL;

        /**
         * These start equal to what the constructor sets, so the first calls that would change
         * nothing send nothing.
         */
        private int mTexEnvMode = GL11.GL_REPLACE;
        private float mTextureAlpha = 1.0f;
        private int mTextureTarget = GL11.GL_TEXTURE_2D;
        private boolean mBlendEnabled = true;

        public GLState(GL11 gl) {
            mGL = gl;
            gl.glDisable(GL11.GL_LIGHTING);
            gl.glEnable(GL11.GL_DITHER);
            gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL11.GL_TEXTURE_2D);
            gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
            gl.glClearColor(0f, 0f, 0f, 0f);
            gl.glEnable(GL11.GL_BLEND);
            // colours and textures are premultiplied by alpha
            gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Uploaded pixel rows are read with 2-byte alignment.
            gl.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 2);
        }

        public void setTexEnvMode(int mode) {
            if (mTexEnvMode == mode) return;
            mTexEnvMode = mode;
            mGL.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, mode);
        }

        public void setTextureAlpha(float alpha) {
            if (mTextureAlpha == alpha) return;
            mTextureAlpha = alpha;
            // GL_REPLACE ignores the current colour, so a near-opaque texture is drawn as is.
            // GL_MODULATE multiplies every channel by alpha, which keeps premultiplied texels
            // consistent.
            if (alpha >= OPAQUE_ALPHA) {
                mGL.glColor4f(1, 1, 1, 1);
                setTexEnvMode(GL11.GL_REPLACE);
            } else {
                mGL.glColor4f(alpha, alpha, alpha, alpha);
                setTexEnvMode(GL11.GL_MODULATE);
            }
        }

        public void setColorMode(int color, float alpha) {
            // Blending is needed when the colour's own alpha is not 255 or the canvas alpha is
            // below the opaque threshold.
            setBlendEnabled((color >>> 24) != 0xFF || alpha < OPAQUE_ALPHA);
            // forces setTextureAlpha to send the texture colour again
            mTextureAlpha = -1.0f;
            setTextureTarget(0);
            // Scales the channels to GL fixed point, where 65536 is 1.0, premultiplied by colour
            // alpha times canvas alpha. Colour 0x80FF0000 at alpha 1 gives a prealpha of about
            // 129, so red and alpha become about 32896, near 0.5.
            float prealpha = (color >>> 24) * alpha * 65535f / 255f / 255f;
            mGL.glColor4x(
                    Math.round(((color >> 16) & 0xFF) * prealpha),
                    Math.round(((color >> 8) & 0xFF) * prealpha),
                    Math.round((color & 0xFF) * prealpha),
                    Math.round(255 * prealpha));
        }

        // 0 turns texturing off.
        public void setTextureTarget(int target) {
            if (mTextureTarget == target) return;
            // The old target is disabled before the new one is enabled; 0 is never passed to
            // glDisable or glEnable.
            if (mTextureTarget != 0) mGL.glDisable(mTextureTarget);
            mTextureTarget = target;
            if (mTextureTarget != 0) mGL.glEnable(mTextureTarget);
        }

        public void setBlendEnabled(boolean enabled) {
            if (mBlendEnabled == enabled) return;
            mBlendEnabled = enabled;
            if (enabled) {
                mGL.glEnable(GL11.GL_BLEND);
            } else {
                mGL.glDisable(GL11.GL_BLEND);
            }
        }
    }
}
