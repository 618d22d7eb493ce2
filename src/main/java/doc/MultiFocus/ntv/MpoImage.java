/*
 * Java peer for a native multi-picture image. Its native methods open a file, report width, height
 * and JPEG count, hand out MpoJpeg peers by index or by coordinate, and free native memory in
 * Release. The Java code here only ever sets mNativePtr to 0, and GetId returns its current value.
 */
package doc.MultiFocus.ntv;

public final class MpoImage
{
    /**
     * Status codes where zero means success and each negative value names a separate kind of
     * failure.
     */
    public static final int ST_OK = 0;
    public static final int ST_FAIL = -1;
    public static final int ST_CANCELLED = -2;
    public static final int ST_NO_SYSTEM_RESOURCES = -3;
    public static final int ST_INVALID_ARG = -4;
    public static final int ST_NOT_SUPPORTED = -5;
    public static final int ST_FMT_NOT_SUPPORTED = -6;
    /**
     * Native handle, also used as the identity that GetId returns.
     */
    private long mNativePtr;

    //----------------
    /** Constructor */
    //----------------
    public MpoImage()
    {
        // Zero means no native object is attached.
        mNativePtr = 0;
    }

    static
    {
        try
        {
            // This runs once at class initialization, before any native method of this class can
            // be called.
            System.loadLibrary("mpoapi");
        }
        catch(Exception ignored)
        {
        }
    }

    //---------------
    /** Get handle */
    //---------------
    public long GetId()
    {
        return mNativePtr;
    }

    //-----------
    /** Open() */
    //-----------
    public static native MpoImage Open(String filePath);

    //------------
    /** Width() */
    //------------
    public native int GetWidth();

    //-------------
    /** Height() */
    //-------------
    public native int GetHeight();

    //--------------------
    /** JpegCount() */
    //--------------------
    public native int GetJpegCount();

    //---------------------------
    /** GetJpegAt() */
    //---------------------------
    public native MpoJpeg GetJpegAt(int index);

    //---------------------------
    /** GetJpeg() */
    //---------------------------
    public native MpoJpeg GetJpeg(int x, int y);

    //--------------------
    /** Is this MP format? */
    //--------------------
    public static native boolean IsMpo(String pathName);

    //----------------------------
    /** Release() */
    //----------------------------
    public native void Release();
}
