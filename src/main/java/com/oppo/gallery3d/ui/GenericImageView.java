/*
 * Abstract base for GL views that show a tiled image. It declares the model, position, texture and
 * rendering operations that subclasses implement, along with shared size and tile-state constants.
 */
package com.oppo.gallery3d.ui;

public abstract class GenericImageView extends GLView {

	/**
	 * Image width and height keep this value until the real size is known.
	 */
	protected static final int SIZE_UNKNOWN = -1;
	
	/**
	 * Each state is a distinct bit, so states can be combined and tested with bit masks.
	 */
	protected static final int STATE_ACTIVATED = 0x01;
	protected static final int STATE_IN_QUEUE = 0x02;
	protected static final int STATE_DECODING = 0x04;
	protected static final int STATE_DECODED = 0x08;
	
	protected static final int STATE_DECODE_FAIL = 0x10;
	protected static final int STATE_RECYCLING = 0x20;
	protected static final int STATE_RECYCLED = 0x40;
	
	protected int mImageWidth = SIZE_UNKNOWN;
	protected int mImageHeight = SIZE_UNKNOWN;
	
	abstract public void prepareTextures();
	abstract public void freeTextures();
	abstract public void notifyModelInvalidated();
	abstract public void onRenderTiles(GLCanvas canvas);
	abstract public void resetImageIndex();
	abstract public void setImageIndex(int index);
	abstract public void setModel(TileImageView.Model model);
	abstract public boolean setPosition(int centerX, int centerY, float scale, int rotation);
	abstract public void setScreenNail(ScreenNail screennail);
	abstract public void setShowPlaceholder(boolean showPlaceholder);
	
}
