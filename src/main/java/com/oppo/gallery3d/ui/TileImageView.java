/*
 * Keeps the view position in fields and lays the tiles out again whenever the position, the
 * picture index or the model changes. layoutTiles fills the keyed map of tiles that onRenderTiles
 * then draws. A tile moves from activated to queued (queueForDecode), then decoding on a single
 * TileDecoder job, then decoded or failed; render uploads decoded tiles on the GL thread.
 * mActiveTiles, mDecodeQueue and mTileDecoder are shared between the GL thread and the decoder job
 * and are guarded by the mDecodeQueue lock.
 */
package com.oppo.gallery3d.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.oppo.gallery3d.app.GalleryApp;
import com.oppo.gallery3d.app.GalleryContext;
import com.oppo.gallery3d.common.Utils;
import com.oppo.gallery3d.util.Future;
import com.oppo.gallery3d.util.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

// Shows one picture of a model at a position (the image point at the view's centre, a scale
// and a rotation). At full view the screen nail is drawn; zoomed in, the visible region is cut
// into tiles of TILE_SIZE pixels at the level that fits the scale (level n decodes 1/2^n of the
// full size), decoded one by one on the thread pool and uploaded on the GL thread. A model with
// several pictures (MPO, UbiFocus) keeps the tiles of the current and the last index.
public class TileImageView extends GenericImageView {
    private static final String TAG = "TileImageView";
    /**
     * Edge in pixels of a decoded tile bitmap; at level n a tile covers TILE_SIZE << n image
     * pixels, for example 2040 at level 2.
     */
    public static final int TILE_SIZE = 510;
    private static final int PLACEHOLDER_COLOR = 0xFF222222;

    public interface Model {
        // The screen nail of the current item, or null while it loads.
        public ScreenNail getScreenNail();

        public int getImageWidth();

        public int getImageHeight();

        // 0 when the full image cannot be decoded in tiles.
        public int getLevelCount();

        public int getDefaultIndex();

        public void setDefaultIndex(int index);

        // The tile of picture imageIndex at full-size position (x, y), decoded at 1/2^level into
        // a tileSize square bitmap; null on failure.
        public Bitmap getTile(int imageIndex, int level, int x, int y, int tileSize);
    }

    private final GalleryContext mContext;
    private Model mModel;
    protected ScreenNail mScreenNail;
    protected int mLevelCount;
    protected int mImageIndex;
    /**
     * -1 means there is no previous picture whose tiles must be kept.
     */
    protected int mLastImageIndex = -1;
    protected int mCenterX;
    protected int mCenterY;
    protected float mScale;
    protected int mRotation;
    /**
     * The decode level chosen by layoutTiles, clamped to 0..mLevelCount.
     */
    private int mLevel;
    private boolean mShowPlaceholder;

    /**
     * Image-pixel range to cover, with left and top aligned down to the tile span and clipped to
     * the image.
     */
    private final Rect mTileRange = new Rect();
    /**
     * Screen position of the tile range's top-left corner.
     */
    private final Point mViewOffset = new Point();
    private final RectF mSourceRect = new RectF();
    private final RectF mTargetRect = new RectF();
    /**
     * Tiles keyed as "index/x/y/level", for example "0/1020/0/1".
     */
    private final HashMap<String, Tile> mActiveTiles = new HashMap<String, Tile>();
    private final LinkedList<Tile> mDecodeQueue = new LinkedList<Tile>();
    /**
     * Non-null while a decoder job runs. It is set and cleared under the mDecodeQueue lock, so at
     * most one job drains the queue.
     */
    private Future<Void> mTileDecoder;

    public class Tile extends UploadedTexture {
        final int mIndex;
        final int mX;
        final int mY;
        final int mTileLevel;
        /**
         * volatile because the decoder thread writes it and the render thread reads it.
         */
        public volatile int mTileState = STATE_ACTIVATED;
        /**
         * Set by the decoder thread and handed to the upload through onGetBitmap.
         */
        private Bitmap mDecodedTile;

        Tile(int index, int x, int y, int level) {
            mIndex = index;
            mX = x;
            mY = y;
            mTileLevel = level;
            setSize(TILE_SIZE, TILE_SIZE);
        }

        @Override
        protected Bitmap onGetBitmap() {
            return mDecodedTile;
        }

        // Once uploaded, the pixels live in GL only: if GL loses them the tile is decoded again.
        @Override
        protected void onFreeBitmap(Bitmap bitmap) {
            mDecodedTile = null;
            // Only a decoded tile returns to activated; a recycled or failed tile keeps its state,
            // so it is not queued again.
            if (mTileState == STATE_DECODED) mTileState = STATE_ACTIVATED;
        }

        @Override
        public void recycle() {
            // The state is set first so that a decoder finishing this tile sees RECYCLED and drops
            // its bitmap.
            mTileState = STATE_RECYCLED;
            super.recycle();
            mDecodedTile = null;
        }
    }

    public TileImageView(GalleryContext context) {
        mContext = context;
    }

    public GalleryContext getGalleryContext() {
        return mContext;
    }

    public ThreadPool getThreadPool() {
        // The pool belongs to the application, so the app context must be a GalleryApp or the cast
        // throws.
        return ((GalleryApp) mContext.getAndroidContext().getApplicationContext()).getThreadPool();
    }

    public Model getModel() {
        return mModel;
    }

    @Override
    public void setModel(Model model) {
        mModel = model;
        notifyModelInvalidated();
    }

    @Override
    public void notifyModelInvalidated() {
        if (mModel == null) {
            setScreenNail(null);
            mImageWidth = 0;
            mImageHeight = 0;
            mLevelCount = 0;
        } else {
            setScreenNail(mModel.getScreenNail());
            mImageWidth = mModel.getImageWidth();
            mImageHeight = mModel.getImageHeight();
            mLevelCount = mModel.getLevelCount();
        }
        // Lays out again at the current position so the range matches the new image size and level
        // count.
        layoutTiles(mImageIndex, mCenterX, mCenterY, mScale, mRotation);
        invalidate();
    }

    // Another screen nail is another picture: the tiles of the one before are dropped.
    @Override
    public void setScreenNail(ScreenNail screenNail) {
        // The same screen nail keeps its tiles; the decoder job is not cancelled either way.
        if (screenNail != mScreenNail) recycleTiles(false);
        mScreenNail = screenNail;
    }

    @Override
    public void setShowPlaceholder(boolean showPlaceholder) {
        mShowPlaceholder = showPlaceholder;
    }

    @Override
    public boolean setPosition(int centerX, int centerY, float scale, int rotation) {
        // An unchanged position returns false and skips the new layout and the redraw.
        if (mCenterX == centerX && mCenterY == centerY && mScale == scale
                && mRotation == rotation) {
            return false;
        }
        layoutTiles(mImageIndex, centerX, centerY, scale, rotation);
        invalidate();
        return true;
    }

    @Override
    public void resetImageIndex() {
        resetImageIndex(mModel == null ? 0 : mModel.getDefaultIndex());
    }

    // Shows the picture at once, with no picture to fade from.
    public void resetImageIndex(int index) {
        mLastImageIndex = -1;
        layoutTiles(index, mCenterX, mCenterY, mScale, mRotation);
        invalidate();
    }

    @Override
    public void setImageIndex(int index) {
        // The current picture becomes the last one, so its tiles stay while the new picture's
        // tiles load.
        mLastImageIndex = mImageIndex;
        layoutTiles(index, mCenterX, mCenterY, mScale, mRotation);
        invalidate();
    }

    @Override
    public void prepareTextures() {
        layoutTiles(mImageIndex, mCenterX, mCenterY, mScale, mRotation);
        invalidate();
    }

    @Override
    public void freeTextures() {
        // Also cancels the decoder job; prepareTextures lays the tiles out again later.
        recycleTiles(true);
    }

    private void recycleTiles(boolean stopDecoder) {
        // Holding the lock keeps the decoder from taking a tile while the tiles are cleared.
        synchronized (mDecodeQueue) {
            if (stopDecoder && mTileDecoder != null) {
                mTileDecoder.cancel();
                mTileDecoder = null;
            }
            mDecodeQueue.clear();
            for (Tile tile : mActiveTiles.values()) {
                tile.recycle();
            }
            mActiveTiles.clear();
        }
    }

    // Works out the level and the range of tiles that cover the view, and keeps the tiles of the
    // current and the last picture in that range.
    protected void layoutTiles(int index, int centerX, int centerY, float scale, int rotation) {
        mImageIndex = index;
        mCenterX = centerX;
        mCenterY = centerY;
        mScale = scale;
        mRotation = rotation;
        // With no image or no scale, nothing is covered and the old tiles stay in mActiveTiles.
        if (mImageWidth <= 0 || mImageHeight <= 0 || scale <= 0) {
            mTileRange.setEmpty();
            return;
        }
        // level = floor(log2(1/scale)). For example, scale 0.3 gives log2 3.33 = 1.74, so level 1;
        // a scale of 1 or more gives 0 or less, which is clamped to 0.
        int level = (int) Math.floor(Math.log(1f / scale) / Math.log(2));
        mLevel = Utils.clamp(level, 0, mLevelCount);
        // At 90 or 270 degrees the view's sides lie along the image's other axes, so width and
        // height swap.
        boolean swap = ((rotation / 90) & 1) != 0;
        // View size in image pixels: 1080 at scale 0.5 covers 2160.
        float width = (swap ? getHeight() : getWidth()) / scale;
        float height = (swap ? getWidth() : getHeight()) / scale;
        int size = TILE_SIZE << mLevel;
        // Rounds the left edge down to a multiple of size: with size 1020, an edge at 2500 gives
        // 2040; a negative edge truncates toward 0.
        int left = Math.max(0, (int) Math.floor(centerX - width / 2) / size * size);
        int top = Math.max(0, (int) Math.floor(centerY - height / 2) / size * size);
        int right = Math.min(mImageWidth, (int) Math.ceil(centerX + width / 2));
        int bottom = Math.min(mImageHeight, (int) Math.ceil(centerY + height / 2));
        mTileRange.set(left, top, Math.max(left, right), Math.max(top, bottom));
        // Where the range's corner lands on screen: view 1080 wide, left 2040, centre 3000, scale
        // 0.5 gives 540 + (-960 × 0.5) = 60.
        mViewOffset.set(Math.round(getWidth() / 2f + (left - centerX) * scale),
                Math.round(getHeight() / 2f + (top - centerY) * scale));

        synchronized (mDecodeQueue) {
            HashMap<String, Tile> kept = new HashMap<String, Tile>();
            // Two passes: the current picture, then the last one, which is skipped when it is -1
            // or the same index.
            for (int i = 0; i < 2; i++) {
                int imageIndex = i == 0 ? mImageIndex : mLastImageIndex;
                if (imageIndex < 0 || (i == 1 && imageIndex == mImageIndex)) continue;
                for (int y = mTileRange.top; y < mTileRange.bottom; y += size) {
                    for (int x = mTileRange.left; x < mTileRange.right; x += size) {
                        String key = imageIndex + "/" + x + "/" + y + "/" + mLevel;
                        // Removing each kept tile leaves only the out-of-range tiles in
                        // mActiveTiles for recycling below.
                        Tile tile = mActiveTiles.remove(key);
                        kept.put(key, tile != null ? tile : new Tile(imageIndex, x, y, mLevel));
                    }
                }
            }
            for (Iterator<Tile> it = mActiveTiles.values().iterator(); it.hasNext();) {
                Tile tile = it.next();
                // Dropped from the queue so the decoder does not spend time on tiles no longer
                // shown.
                mDecodeQueue.remove(tile);
                tile.recycle();
            }
            mActiveTiles.clear();
            mActiveTiles.putAll(kept);
        }
    }

    public int getCurrentLevel() {
        return mLevel;
    }

    public Rect getTileRange() {
        return mTileRange;
    }

    public Point getViewOffset() {
        return mViewOffset;
    }

    public RectF getSourceRect() {
        return mSourceRect;
    }

    public RectF getTargetRect() {
        return mTargetRect;
    }

    public Tile getTile(int imageIndex, int x, int y, int level) {
        synchronized (mDecodeQueue) {
            // The key must match the format built in layoutTiles.
            return mActiveTiles.get(imageIndex + "/" + x + "/" + y + "/" + level);
        }
    }

    public void drawTile(Tile tile, GLCanvas canvas, RectF source, RectF target) {
        canvas.drawTexture(tile, source, target);
    }

    public void queueForDecode(Tile tile) {
        synchronized (mDecodeQueue) {
            // Only activated tiles are queued, so a tile sits in the queue at most once until it
            // returns to activated.
            if (tile.mTileState != STATE_ACTIVATED) return;
            tile.mTileState = STATE_IN_QUEUE;
            mDecodeQueue.addLast(tile);
            if (mTileDecoder == null) {
                // A job starts only when none is running; a running job picks up tiles added
                // later.
                mTileDecoder = getThreadPool().submit(new TileDecoder());
            }
        }
    }

    private class TileDecoder implements ThreadPool.Job<Void> {
        @Override
        public Void run(ThreadPool.JobContext jc) {
            while (!jc.isCancelled()) {
                Tile tile;
                synchronized (mDecodeQueue) {
                    tile = mDecodeQueue.pollFirst();
                    if (tile == null) {
                        // Cleared under the same lock as the empty check, so a later
                        // queueForDecode starts a new job.
                        mTileDecoder = null;
                        return null;
                    }
                    tile.mTileState = STATE_DECODING;
                }
                // A local copy, because mModel can change on the GL thread while the decode runs
                // outside the lock.
                Model model = mModel;
                Bitmap bitmap = model == null ? null : model.getTile(
                        tile.mIndex, tile.mTileLevel, tile.mX, tile.mY, TILE_SIZE);
                synchronized (mDecodeQueue) {
                    // A tile recycled during its decode drops the bitmap.
                    if (tile.mTileState == STATE_RECYCLED) continue;
                    tile.mDecodedTile = bitmap;
                    // A failed tile is never queued again; the screen nail's part is drawn in its
                    // place.
                    tile.mTileState = bitmap == null ? STATE_DECODE_FAIL : STATE_DECODED;
                }
                // Redraws so the next frame uploads the decoded tile.
                invalidate();
            }
            return null;
        }
    }

    @Override
    protected void render(GLCanvas canvas) {
        boolean rotate = mRotation != 0;
        if (rotate) {
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            // Rotates about the view centre for the tiles only; the matrix is restored before
            // super.render.
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
            canvas.translate(cx, cy);
            canvas.rotate(mRotation, 0, 0, 1);
            canvas.translate(-cx, -cy);
        }
        onRenderTiles(canvas);
        if (rotate) canvas.restore();
        super.render(canvas);
        // a GIF's frames change on their own
        if (mScreenNail instanceof GifScreenNail) invalidate();
    }

    // At the screen nail's level the screen nail (of picture 0) is drawn; closer, or for another
    // picture, each tile or, until it is decoded, the screen nail's part under it.
    @Override
    public void onRenderTiles(GLCanvas canvas) {
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            if (mShowPlaceholder) canvas.fillRect(0, 0, getWidth(), getHeight(), PLACEHOLDER_COLOR);
            return;
        }
        // mLevel equals mLevelCount when scale is small enough: with 2 levels, scale 0.25 gives
        // log2 4 = 2, so level 2.
        if (mLevel == mLevelCount && mImageIndex == 0) {
            if (mScreenNail != null) {
                mSourceRect.set(0, 0, mScreenNail.getWidth(), mScreenNail.getHeight());
                // Places the image origin so the image point (mCenterX, mCenterY) lands at the
                // view centre.
                mTargetRect.set(getWidth() / 2f - mCenterX * mScale,
                        getHeight() / 2f - mCenterY * mScale, 0, 0);
                mTargetRect.right = mTargetRect.left + mImageWidth * mScale;
                mTargetRect.bottom = mTargetRect.top + mImageHeight * mScale;
                mScreenNail.draw(canvas, mSourceRect, mTargetRect);
            }
            return;
        }
        int size = TILE_SIZE << mLevel;
        float length = size * mScale;
        for (int row = 0, y = mTileRange.top; y < mTileRange.bottom; y += size, row++) {
            for (int col = 0, x = mTileRange.left; x < mTileRange.right; x += size, col++) {
                mTargetRect.set(mViewOffset.x + col * length, mViewOffset.y + row * length,
                        mViewOffset.x + (col + 1) * length, mViewOffset.y + (row + 1) * length);
                Tile tile = getTile(mImageIndex, x, y, mLevel);
                // The upload happens here on the GL thread, during the draw.
                if (tile != null && tile.mTileState == STATE_DECODED && !tile.isContentValid()) {
                    tile.updateContent(canvas);
                }
                if (tile != null && tile.isContentValid()) {
                    mSourceRect.set(0, 0, TILE_SIZE, TILE_SIZE);
                    drawTile(tile, canvas, mSourceRect, mTargetRect);
                    continue;
                }
                // Queuing does nothing unless the tile is activated, so queued, decoding and
                // failed tiles stay as they are.
                if (tile != null) queueForDecode(tile);
                if (mScreenNail != null) {
                    int right = Math.min(x + size, mImageWidth);
                    int bottom = Math.min(y + size, mImageHeight);
                    // Ratio of screen nail to image: a 1024-wide nail of a 4096-wide image gives
                    // 0.25, so a tile from 2040 to 3060 maps to 510 to 765.
                    float scaleX = (float) mScreenNail.getWidth() / mImageWidth;
                    float scaleY = (float) mScreenNail.getHeight() / mImageHeight;
                    mSourceRect.set(x * scaleX, y * scaleY, right * scaleX, bottom * scaleY);
                    // An edge tile covers less than a full span, so the target shrinks to the
                    // image's part.
                    mTargetRect.right = mTargetRect.left + (right - x) * mScale;
                    mTargetRect.bottom = mTargetRect.top + (bottom - y) * mScale;
                    mScreenNail.draw(canvas, mSourceRect, mTargetRect);
                }
            }
        }
    }
}
