/*
 * Wraps a native face-beautification engine held as the handle in ptrSfbEngine, along with the
 * image buffer, format and size given to init. A caller runs init, then detectFaces, fetches each
 * face with getFaceByIndex, passes it through analyzeFace, updateFace and processFace, and finally
 * calls destroy to release the engine.
 */
package com.oppo.gallery3d.docactivity.beautify;

import android.util.Log;

public class Sfb {
	static {
		System.loadLibrary("SfbJni");
	}
	private byte[] imgData;
	private int imgFormat, imgWidth, imgHeight;
	private long ptrSfbEngine;
	private boolean initialized = false;

	/**
	 * Returns false and leaves state unchanged if the object is already initialized or jniInit
	 * yields a zero handle. The image array is kept by reference, so later native calls read its
	 * current contents.
	 */
	public boolean init(byte[] imgData, int imgFormat, int imgWidth, int imgHeight) {
		if (initialized) {
			Log.e("Sfb", "init(): Object already initialized. Call destroy() first.");
		}
		else {
			ptrSfbEngine = jniInit();

			if (ptrSfbEngine != 0l) {
				this.imgData   = imgData;
				this.imgFormat = imgFormat;
				this.imgWidth  = imgWidth;
				this.imgHeight = imgHeight;
				this.initialized = true;
				return true;
			}
		}
		return false;
	}

	public void destroy() {
		// There is nothing to free unless init succeeded. Clearing the handle and the flag lets
		// init be called again.
		if (!initialized || ptrSfbEngine == 0l) {
			return;
		}
		jniUninit(ptrSfbEngine);
		ptrSfbEngine = 0l;

		this.initialized = false;
	}

	/**
	 * This method and the face calls below pass the handle unchecked, so they rely on a successful
	 * init.
	 */
	public int detectFaces() {
		return jniDetectFaces(ptrSfbEngine, imgData, imgFormat, imgWidth, imgHeight);
	}

	public SfbFace getFaceByIndex(int index) {
		SfbFace rstFace = new SfbFace();
		// A zero result from native code is reported as null for that index.
		if (jniGetFaceByIndex(ptrSfbEngine, index, rstFace) == 0) {
			rstFace = null;
		}
		return rstFace;
	}

	public void analyzeFace(SfbFace face) {
		jniAnalyzeFace(ptrSfbEngine, imgData, imgFormat, imgWidth, imgHeight, face);
	}

	public void updateFace(SfbFace face) {
		jniUpdateFace(ptrSfbEngine, face);
	}

	public void processFace(SfbFace face) {
		jniProcessFace(ptrSfbEngine, imgData, imgFormat, imgWidth, imgHeight, face, face.getBeautifyConfiguration());
	}

	private final native long jniInit();
	private final native void jniUninit(long ptrSfbEngine);
	private final native int jniDetectFaces(long ptrSfbEngine, byte[] imgData, int imgFormat, int width, int height);
	private final native int jniGetFaceByIndex(long ptrSfbEngine, int index, SfbFace face);
	private final native int jniAnalyzeFace(long ptrSfbEngine, byte[] imgData, int imgFormat, int imgWidth, int imgHeight, SfbFace face);
	private final native int jniUpdateFace(long ptrSfbEngine, SfbFace face);
	private final native int jniProcessFace(long ptrSfbEngine, byte[] imgData, int imgFormat, int imgWidth, int imgHeight, SfbFace face, SfbConfiguration sfbConfig);
}
