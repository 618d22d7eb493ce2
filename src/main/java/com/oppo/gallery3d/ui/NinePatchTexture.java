/*
 * Draws a nine-patch resource as a GL texture at any size. The chunk is parsed from the bitmap's
 * nine-patch data whenever the bitmap is decoded, and gives the stretchy x and y ranges, the
 * paddings and the region colours. For each requested width and height a Mesh places the dividers,
 * builds a triangle strip that skips transparent regions, and uploads it to GL buffers on its
 * first draw. Meshes are cached by size and dropped when the texture is no longer loaded or is
 * recycled, since their buffers belong to the GL context.
 */
package com.oppo.gallery3d.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.oppo.gallery3d.common.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL11;

// A nine-patch drawable as a texture: drawn at any size as a mesh whose stretchy rows and columns
// take up the extra space, as its chunk defines. One mesh is kept per drawn size.
public class NinePatchTexture extends ResourceTexture {
    private Chunk mChunk;
    /**
     * Keyed by the width in the high 32 bits and the height in the low 32.
     */
    private final HashMap<Long, Mesh> mMeshes = new HashMap<Long, Mesh>();

    public NinePatchTexture(Context context, int resId) {
        super(context, resId);
    }

    @Override
    protected Bitmap onGetBitmap() {
        // Decoding the bitmap is also what fills mChunk, so each call here parses the chunk again.
        Bitmap bitmap = super.onGetBitmap();
        byte[] data = bitmap.getNinePatchChunk();
        mChunk = data == null ? null : Chunk.deserialize(data);
        // A bitmap without nine-patch data, or with a zero flag byte, is refused here rather than
        // drawn unstretched.
        if (mChunk == null) {
            throw new RuntimeException("invalid nine-patch image: " + mResId);
        }
        return bitmap;
    }

    /**
     * Lets the chunk be read before the texture is uploaded: the bitmap is decoded only for its
     * chunk and size, then freed.
     */
    private Chunk getChunk() {
        if (mChunk == null) {
            Bitmap bitmap = onGetBitmap();
            // Sets the size only if nothing has set it yet, so that width and height are known
            // when a mesh is built.
            if (mWidth == UNSPECIFIED) {
                setSize(bitmap.getWidth(), bitmap.getHeight());
            }
            onFreeBitmap(bitmap);
        }
        return mChunk;
    }

    // The content paddings of the nine-patch.
    public Rect getPaddings() {
        return getChunk().mPaddings;
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        if (!isLoaded()) {
            // the buffers went with the GL context or with recycle()
            mMeshes.clear();
        }
        // A zero width or height draws nothing and caches no mesh.
        if (w == 0 || h == 0) return;
        // Example: 100 by 40 gives 100 * 2^32 + 40.
        Long key = ((long) w << 32) | h;
        Mesh mesh = mMeshes.get(key);
        if (mesh == null) {
            // The dividers are measured against getWidth() and getHeight(), the bitmap's own size.
            mesh = new Mesh(getChunk(), getWidth(), getHeight(), w, h);
            mMeshes.put(key, mesh);
        }
        mesh.draw(canvas, this, x, y);
    }

    @Override
    public void recycle() {
        // Read before super.recycle() runs; the mesh buffers are deleted through this canvas. With
        // no canvas the cached meshes stay in the map.
        GLCanvas canvas = mCanvasRef;
        super.recycle();
        if (canvas == null) return;
        for (Mesh mesh : mMeshes.values()) {
            mesh.recycle(canvas);
        }
        mMeshes.clear();
    }

    // The nine-patch chunk as Bitmap.getNinePatchChunk gives it: a flag byte, the counts of x
    // divs, y divs and colours, two offsets, the paddings (left, right, top, bottom), one more
    // offset, then the x divs, y divs and region colours.
    private static class Chunk {
        static final int TRANSPARENT_COLOR = 0x00000000;

        final Rect mPaddings = new Rect();
        int[] mDivX;
        int[] mDivY;
        int[] mColor;

        static Chunk deserialize(byte[] data) {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            // Native byte order is used to read the chunk. A zero first byte yields null, which
            // onGetBitmap turns into an exception.
            if (buffer.get() == 0) return null;
            Chunk chunk = new Chunk();
            chunk.mDivX = new int[buffer.get()];
            chunk.mDivY = new int[buffer.get()];
            chunk.mColor = new int[buffer.get()];
            // Dividers come in start/end pairs, so each axis needs a non-zero even count.
            checkDivCount(chunk.mDivX.length);
            checkDivCount(chunk.mDivY.length);
            // Two offsets that are not used here are skipped.
            buffer.getInt();
            buffer.getInt();
            chunk.mPaddings.left = buffer.getInt();
            chunk.mPaddings.right = buffer.getInt();
            chunk.mPaddings.top = buffer.getInt();
            chunk.mPaddings.bottom = buffer.getInt();
            // One more unused offset is skipped; the arrays follow it.
            buffer.getInt();
            readIntArray(chunk.mDivX, buffer);
            readIntArray(chunk.mDivY, buffer);
            readIntArray(chunk.mColor, buffer);
            return chunk;
        }

        private static void checkDivCount(int length) {
            if (length == 0 || (length & 0x01) != 0) {
                throw new RuntimeException("invalid nine-patch: " + length);
            }
        }

        private static void readIntArray(int[] data, ByteBuffer buffer) {
            for (int i = 0; i < data.length; ++i) {
                data[i] = buffer.getInt();
            }
        }
    }

    // The vertex, texture-coordinate and index buffers for one drawn size.
    private static class Mesh {
        private FloatBuffer mXyBuffer;
        private FloatBuffer mUvBuffer;
        private ByteBuffer mIndexBuffer;
        private int[] mBufferNames;
        private int mIdxCount;

        Mesh(Chunk chunk, int texWidth, int texHeight, int width, int height) {
            // Two extra slots per axis hold the outer edges, 0 and the full length, around the
            // chunk's dividers.
            float[] divX = new float[chunk.mDivX.length + 2];
            float[] divY = new float[chunk.mDivY.length + 2];
            float[] divU = new float[chunk.mDivX.length + 2];
            float[] divV = new float[chunk.mDivY.length + 2];
            int nx = stretch(divX, divU, chunk.mDivX, texWidth, width);
            int ny = stretch(divY, divV, chunk.mDivY, texHeight, height);
            // After stretch drops empty segments, nx and ny can be less than the array lengths;
            // only the first nx and ny entries are used.
            prepareVertexData(divX, divY, divU, divV, nx, ny, chunk.mColor);
        }

        // Places the dividers of the source (fixed and stretchy segments in turn) on a target of
        // the given length: fixed segments keep their size, stretchy ones share the rest in
        // proportion. x gets the positions on the target, u the texture coordinates; returns
        // how many dividers are left once empty segments are dropped.
        private static int stretch(float[] x, float[] u, int[] div, int source, int target) {
            // Texture coordinates are fractions of the power-of-two texture size, and textureBound
            // is where the bitmap's own pixels end. Example: a 30-pixel source sits in 32, so the
            // bound is 0.9375.
            int textureSize = Utils.nextPowerOf2(source);
            float textureBound = (float) source / textureSize;

            float stretch = 0;
            for (int i = 0, n = div.length; i < n; i += 2) {
                stretch += div[i + 1] - div[i];
            }
            // Space left for the stretchy segments: the target minus the fixed part, which is
            // source - stretch.
            float remaining = target - source + stretch;

            float lastX = 0;
            float lastU = 0;
            x[0] = 0;
            u[0] = 0;
            // Example: source 30, div {10, 20}, target 50 gives stretch 10 and remaining 30. x
            // becomes {0, 10.5, 40, 50} and u becomes {0, 10.5/32, 19.5/32, 0.9375}, so the one
            // stretchy segment takes all 30 spare pixels.
            for (int i = 0, n = div.length; i < n; i += 2) {
                // half a pixel in, so that a stretchy segment never samples its fixed neighbours
                x[i + 1] = lastX + (div[i] - lastU) + 0.5f;
                u[i + 1] = Math.min((div[i] + 0.5f) / textureSize, textureBound);

                float partU = div[i + 1] - div[i];
                // Each stretchy segment takes its share of what remains, and both totals then
                // shrink. The last segment therefore gets exactly the rest, whatever rounding came
                // before.
                float partX = remaining * partU / stretch;
                remaining -= partX;
                stretch -= partU;

                lastX = x[i + 1] + partX;
                lastU = div[i + 1];
                x[i + 2] = lastX - 0.5f;
                u[i + 2] = Math.min((lastU - 0.5f) / textureSize, textureBound);
            }
            x[div.length + 1] = target;
            u[div.length + 1] = textureBound;

            // Compacts in place: a divider less than one pixel past the last kept one is dropped
            // along with its u, so no zero-width column of vertices is built. x[0] is always kept.
            int last = 0;
            for (int i = 1, n = div.length + 2; i < n; ++i) {
                if ((x[i] - x[last]) < 1f) continue;
                x[++last] = x[i];
                u[last] = u[i];
            }
            return last + 1;
        }

        // The nx * ny vertices row by row, drawn as one triangle strip that runs along each row
        // pair, forwards and backwards in turn. A transparent region is skipped with a
        // degenerate triangle.
        private void prepareVertexData(float[] x, float[] y, float[] u, float[] v, int nx,
                int ny, int[] color) {
            int pntCount = 0;
            // Vertices go row by row, so vertex (i, j) has index j * nx + i.
            float[] xy = new float[nx * ny * 2];
            float[] uv = new float[nx * ny * 2];
            for (int j = 0; j < ny; ++j) {
                for (int i = 0; i < nx; ++i) {
                    int xIndex = (pntCount++) << 1;
                    int yIndex = xIndex + 1;
                    xy[xIndex] = x[i];
                    xy[yIndex] = y[j];
                    uv[xIndex] = u[i];
                    uv[yIndex] = v[j];
                }
            }

            // Each row first steps back one slot, because its first index is the same vertex as
            // the last one of the row before; the strip carries on without a repeat. Starting at 1
            // makes the first row begin at slot 0.
            int idxCount = 1;
            boolean isForward = false;
            // Room for four indices per column of each row pair, two for the column and two for a
            // transparent skip, plus one.
            byte[] index = new byte[(ny - 1) * nx * 4 + 1];
            for (int row = 0; row < ny - 1; row++) {
                --idxCount;
                isForward = !isForward;

                int start, end, inc;
                if (isForward) {
                    start = 0;
                    end = nx;
                    inc = 1;
                } else {
                    start = nx - 1;
                    end = -1;
                    inc = -1;
                }

                for (int col = start; col != end; col += inc) {
                    int k = row * nx + col;
                    if (col != start) {
                        // Colour of the cell between this column and the one visited just before
                        // it: col - 1 to col going forwards, col to col + 1 going backwards, with
                        // nx - 1 cells per row.
                        int colorIdx = row * (nx - 1) + col;
                        if (isForward) colorIdx--;
                        // For a transparent cell the previous index and this column's top vertex
                        // are repeated, so the triangles spanning the cell have zero area.
                        if (color[colorIdx] == Chunk.TRANSPARENT_COLOR) {
                            index[idxCount] = index[idxCount - 1];
                            ++idxCount;
                            index[idxCount++] = (byte) k;
                        }
                    }
                    // The column's vertex in this row and the one below it, in rows row and row +
                    // 1.
                    index[idxCount++] = (byte) k;
                    index[idxCount++] = (byte) (k + nx);
                }
            }
            mIdxCount = idxCount;

            // Two floats of four bytes each per vertex.
            int size = (pntCount * 2) * (Float.SIZE / Byte.SIZE);
            mXyBuffer = allocateDirectNativeOrderBuffer(size).asFloatBuffer();
            mUvBuffer = allocateDirectNativeOrderBuffer(size).asFloatBuffer();
            // Indices are single bytes, so the index buffer is mIdxCount bytes long.
            mIndexBuffer = allocateDirectNativeOrderBuffer(mIdxCount);
            mXyBuffer.put(xy, 0, pntCount * 2).position(0);
            mUvBuffer.put(uv, 0, pntCount * 2).position(0);
            mIndexBuffer.put(index, 0, idxCount).position(0);
        }

        private static ByteBuffer allocateDirectNativeOrderBuffer(int size) {
            return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }

        /**
         * Uploads positions, texture coordinates and indices into three GL buffer objects, then
         * drops the client copies. From then on draw uses only the buffer names.
         */
        private void prepareBuffers(GLCanvas canvas) {
            mBufferNames = new int[3];
            GL11 gl = canvas.getGLInstance();
            GLId.glGenBuffers(3, mBufferNames, 0);

            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferNames[0]);
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, mXyBuffer.capacity() * (Float.SIZE / Byte.SIZE),
                    mXyBuffer, GL11.GL_STATIC_DRAW);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mBufferNames[1]);
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, mUvBuffer.capacity() * (Float.SIZE / Byte.SIZE),
                    mUvBuffer, GL11.GL_STATIC_DRAW);
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mBufferNames[2]);
            gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer.capacity(), mIndexBuffer,
                    GL11.GL_STATIC_DRAW);
            mXyBuffer = null;
            mUvBuffer = null;
            mIndexBuffer = null;
        }

        void draw(GLCanvas canvas, NinePatchTexture tex, int x, int y) {
            // Buffers are created on the first draw, when a canvas and its GL context are at hand.
            if (mBufferNames == null) {
                prepareBuffers(canvas);
            }
            canvas.drawMesh(tex, x, y, mBufferNames[0], mBufferNames[1], mBufferNames[2],
                    mIdxCount, 1f);
        }

        void recycle(GLCanvas canvas) {
            // Deletes the buffers through the canvas and clears the names, so a second call does
            // nothing.
            if (mBufferNames != null) {
                canvas.deleteBuffer(mBufferNames[0]);
                canvas.deleteBuffer(mBufferNames[1]);
                canvas.deleteBuffer(mBufferNames[2]);
                mBufferNames = null;
            }
        }
    }
}
