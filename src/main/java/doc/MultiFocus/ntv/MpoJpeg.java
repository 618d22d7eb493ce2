/*
 * Java peer for one JPEG inside a multi-picture image, handed out by MpoImage. Its native methods
 * report format and size, size a pixel buffer for a region at a zoom, copy scaled pixels into a
 * Bitmap and save the JPEG to a file. MultiFocusRegionDecoder treats a CopyPixels result of zero
 * as success and matches peers by GetId.
 */
package doc.MultiFocus.ntv;

import android.graphics.Bitmap;

public final class MpoJpeg
{
    /**
     * getImageIndex treats two peers with equal values here as the same picture.
     */
    private long mNativePtr;

    //----------------
    /** Constructor */
    //----------------
    public MpoJpeg()
    {
        // Zero means no native JPEG is attached.
        mNativePtr = 0;
    }

    //---------------
    /** Get handle */
    //---------------
    public long GetId()
    {
        // Returns the raw handle value that serves as the key for matching peers.
        return mNativePtr;
    }

    //--------------
    /** GetFormat() */
    //--------------
    public native int GetFormat();

    //--------------
    /** GetWidth() */
    //--------------
    public native int GetWidth();

    //---------------
    /** GetHeight() */
    //---------------
    public native int GetHeight();

    //-------------------------
    /** GetPixelBufferSize() */
    //-------------------------
    public native int GetPixelBufferSize(int rx, int ry, float zoomRatio);

    //---------------------------
    /** CopyPixels() */
    //---------------------------
    public native int CopyPixels(int x, int y,
                                 int width,
                                 int height,
                                 float zoomRatio,
                                 Bitmap bmp);

    //---------------
    /** Save() */
    //---------------
    public native boolean Save(String outputFilename);
}
