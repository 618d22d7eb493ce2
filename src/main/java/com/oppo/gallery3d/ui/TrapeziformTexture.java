/*
 * Draws a bitmap stretched onto a free four-corner shape by rendering it as a GL mesh. The
 * constructor fits the texture coordinates to the bitmap's share of its padded texture and may
 * swap in a blurred copy. The first draw, and the first after the buffer names are cleared, fills
 * direct buffers and uploads position, texture-coordinate and index data into three GL buffers.
 * Every draw then rewrites the position buffer from the caller's corners before the mesh call, and
 * recycle or clearBufferNames drops the buffers so the next draw rebuilds them.
 */
package com.oppo.gallery3d.ui;

import android.util.Log;
import android.graphics.Bitmap;

import com.oppo.gallery3d.common.Utils;
import com.oppo.launcher.graphic.GaussianBlur;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

public class TrapeziformTexture extends BitmapTexture {
    /**
     * Corner positions as four x,y pairs, in the same corner order as mUv; updateVertex overwrites
     * it on each draw.
     */
    private float mPoints[] = new float[8];

    /**
     * GL names of the position, texture-coordinate and index buffers, in that order; null means
     * draw must build them again.
     */
    private int[] mBufferNames;

    private static final int INDEX_COUNT = 4;
    private static final float[] mUv;
    private static final byte[] mIndex;

    static {
        // One u,v pair per corner; adjustUV scales the 1.0 entries in the per-instance copy
        // mTexUv.
        mUv = new float[] {
                0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };
        mIndex = new byte[] {
                0, 1, 2, 3
        };
    }

    private FloatBuffer mUvBuffer;
    private ByteBuffer mIndexBuffer;
    private FloatBuffer mXyBuffer;
    private final float[] mTexUv = mUv.clone();

    public TrapeziformTexture(Bitmap content, boolean border) {
        super(content);
        // The coordinates come from the original bitmap's size, before any blurred copy replaces
        // mContentBitmap below.
        adjustUV(content.getWidth(), content.getHeight());
        if (border) {
            mContentBitmap = GaussianBlur.getInstance().generateGaussianBitmap(content, 0.9f, true);
        }
    }

    private void adjustUV(int width, int height) {
        // If Utils.nextPowerOf2 gives 512 for a 300-wide bitmap, u = 300 / 512 ≈ 0.586, so the far
        // edge samples the bitmap's last column and not the padding.
        int texWidth = Utils.nextPowerOf2(width);
        int texHeight = Utils.nextPowerOf2(height);
        float u = width * 1.0f / texWidth;
        float v = height * 1.0f / texHeight;

        // Entries 1 and 3 are the v of the first two corners and entries 2 and 6 the u of the
        // second and fourth, so the corners become (0,v), (u,v), (0,0), (u,0).
        mTexUv[3] = mTexUv[1] = v;
        mTexUv[6] = mTexUv[2] = u;
    }

    public void clearBufferNames(GLCanvas canvas) {
        // Without a canvas the names are only forgotten, not deleted in GL; the next draw creates
        // new ones.
        if (canvas == null) {
            mBufferNames = null;
            return;
        }
        if (mBufferNames != null) {
            canvas.deleteBuffer(mBufferNames[0]);
            canvas.deleteBuffer(mBufferNames[1]);
            canvas.deleteBuffer(mBufferNames[2]);
        }
        mBufferNames = null;
    }

    public void draw(GLCanvas canvas, float[] points, float alpha) {
        // prepareData must run first, since prepareBuffers uploads the buffers it fills and then
        // drops the UV and index ones.
        if (mBufferNames == null) {
            prepareData();
            prepareBuffers(canvas);
        }
        updateVertex(canvas, points);
        canvas.drawMesh(this, 0, 0, mBufferNames[0], mBufferNames[1], mBufferNames[2], INDEX_COUNT,
                alpha);
    }

    public void draw(GLCanvas canvas, float[] points) {
        if (mBufferNames == null) {
            prepareData();
            prepareBuffers(canvas);
        }
        updateVertex(canvas, points);
        canvas.drawMesh(this, 0, 0, mBufferNames[0], mBufferNames[1], mBufferNames[2], INDEX_COUNT, 1.0f);
    }

    private void prepareBuffers(GLCanvas canvas) {
        mBufferNames = new int[3];
        GL11 gl = canvas.getGLInstance();
        GLId.glGenBuffers(3, mBufferNames, 0);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferNames[0]);
        // capacity counts floats, so times 4 gives bytes; the index buffer holds bytes, so its
        // capacity is used as is.
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, mXyBuffer.capacity() * 4, mXyBuffer,
                GL11.GL_STATIC_DRAW);
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferNames[1]);
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, mUvBuffer.capacity() * 4, mUvBuffer,
                GL11.GL_STATIC_DRAW);
        gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mBufferNames[2]);
        gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer.capacity(), mIndexBuffer,
                GL11.GL_STATIC_DRAW);
        // Only the position buffer is kept, because updateVertex refills it on every draw.
        mUvBuffer = null;
        mIndexBuffer = null;
    }

    private void prepareData() {
        final float xy[] = mTexUv;
        final byte index[] = mIndex;
        final float points[] = mPoints;
        int indexCount = index.length;
        mUvBuffer = allocateDirectNativeOrderBuffer(xy.length * 4).asFloatBuffer();
        mIndexBuffer = allocateDirectNativeOrderBuffer(indexCount);
        // Sized from the UV array, which also has eight floats, so it holds exactly the eight
        // corner coordinates.
        mXyBuffer = allocateDirectNativeOrderBuffer(xy.length * 4).asFloatBuffer();
        mUvBuffer.put(xy, 0, xy.length).position(0);
        mIndexBuffer.put(index, 0, indexCount).position(0);
        mXyBuffer.put(points, 0, points.length).position(0);
    }

    private void updateVertex(GLCanvas canvas, float[] points) {
        GL11 gl = canvas.getGLInstance();
        // A points array longer than eight throws ArrayIndexOutOfBoundsException; a shorter one
        // leaves the remaining coordinates from the previous call.
        for (int i = 0; i < points.length; i++) {
            mPoints[i] = points[i];
        }
        final float xy[] = mPoints;
        mXyBuffer.put(xy, 0, xy.length).position(0);
        // Buffer 0 is bound again and all 32 bytes uploaded anew, so each mesh call uses the
        // corners just passed.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferNames[0]);
        gl.glBufferData(GL11.GL_ARRAY_BUFFER, mXyBuffer.capacity() * 4, mXyBuffer,
                GL11.GL_STATIC_DRAW);
    }

    private static ByteBuffer allocateDirectNativeOrderBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
    
    public void recycle(GLCanvas canvas) {
        Log.e("lhq", "trapeziformTexture recycle");
       // Unlike clearBufferNames, this path needs a non-null canvas when buffers exist.
       if(mBufferNames != null) {
           canvas.deleteBuffer(mBufferNames[0]);
           canvas.deleteBuffer(mBufferNames[1]);
           canvas.deleteBuffer(mBufferNames[2]);
       }
       mBufferNames = null;
       super.recycle();
    }
}
