/*
 * Wraps a native multi-picture image and its embedded JPEGs. It answers size queries, maps a
 * coordinate to a picture index, saves one picture to a file and decodes a region of one picture
 * into a Bitmap. newInstance opens the file and caches one JPEG peer per index in GetJpegAt order,
 * so every index used here follows that order. recycle releases the native image and drops the
 * list, so instance methods other than recycle and isRecycled need an instance that is not yet
 * recycled. The static helpers work from a path and keep no state.
 */
package doc.MultiFocus;

import android.graphics.Bitmap;

import doc.MultiFocus.ntv.MpoImage;
import doc.MultiFocus.ntv.MpoJpeg;

import java.util.Vector;

public class MultiFocusRegionDecoder
{
    /**
     * Owns the native image; null marks a recycled instance, which isRecycled reports.
     */
    private MpoImage        mImg = null;
    /**
     * JPEG peers in native index order, filled once by newInstance and cleared by recycle.
     */
    private Vector<MpoJpeg> mJpegs = null;

    //------------------------
    /** Check if the file is a multi-focus (MPO) image */
    //------------------------
    public static boolean isMultiFocusImage(String pathName)
    {
        return MpoImage.IsMpo(pathName);
    }

    //------------------------------
    /** Create multi-focus image */
    //------------------------------
    public static MultiFocusRegionDecoder newInstance(String filePath)
    {
        MpoImage mi = MpoImage.Open(filePath);

        // A failed open yields no instance rather than a half-built one.
        if(mi == null)
            return null;

        MultiFocusRegionDecoder rd = new MultiFocusRegionDecoder();
        rd.mImg = mi;
        rd.mJpegs = new Vector<MpoJpeg>();
        int jpegCount = mi.GetJpegCount();

        // A count of 3 caches the peers for indexes 0, 1 and 2, in that order.
        for(int i = 0; i < jpegCount; ++i)
            rd.mJpegs.add(mi.GetJpegAt(i));
        return rd;
    }

    //-------------------------
    /** JPEG image file out */
    //-------------------------
    public static boolean outputImage(int index, String sourceFilePath, String outFilePath)
    {
        boolean result = false;
        MpoImage mi = MpoImage.Open(sourceFilePath);

        if(mi == null)
            return false;
        
        // A missing picture gives null; the image opened above is released on both paths, so no
        // native handle outlives this call.
        MpoJpeg mj = mi.GetJpegAt(index);

        if(mj == null)
            mi.Release();
        else {
            result = mj.Save(outFilePath);
            mi.Release();
        }
        return result;
    }

    //-------------------------
    /** JPEG image file out */
    //-------------------------
    public boolean outputImage(int index, String outFilePath)
    {
        // Only the upper bound is checked here, so callers must pass an index of at least 0.
        if(index >= mJpegs.size())
            return false;
        else
            return mJpegs.elementAt(index).Save(outFilePath);
    }

    //---------------------
    /** Get photo count */
    //---------------------
    public int size()
    {
        return mJpegs.size();
    }

    //--------------------
    /** Get source width */
    //--------------------
    public int getWidth()
    {
        return mImg.GetWidth();
    }

    //---------------------
    /** Get source height */
    //---------------------
    public int getHeight()
    {
        return mImg.GetHeight();
    }

    //---------------------
    /** Discard previous */
    //---------------------
    public void recycle()
    {
        // The null check lets recycle run more than once, so finalize after an explicit recycle
        // does nothing.
        if(mImg != null) {
            mJpegs = null;
            mImg.Release();
            mImg = null;
        }
    }

    //----------------
    /** Destructor */
    //----------------
    @Override
    protected void finalize() throws Throwable
    {
        // The finally block runs the superclass finalizer even if the native release throws.
        try {
            recycle();
        }
        finally {
            super.finalize();
        }
    }

    //-------------------
    /** Check if null */
    //-------------------
    public final boolean isRecycled()
    {
        return mImg == null;
    }

    //-------------------------------
    /** Image index corresponding to the coordinate */
    //-------------------------------
    public int getImageIndex(int x, int y)
    {
        // The peer found at the coordinate is matched to a cached peer by native handle value from
        // GetId, not by object identity.
        MpoJpeg mj = mImg.GetJpeg(x, y);
        int sz = mJpegs.size();
        long id = mj.GetId();

        for(int i = 0; i < sz; ++i)
            if(id == mJpegs.elementAt(i).GetId())
                return i;
        // If no cached peer has the same handle, the first picture is chosen.
        return 0;
    }

    //----------------------
    /** Get bitmap image */
    //----------------------
    public Bitmap getBitmap(int index,
                            int x, int y,
                            int inSampleSize,
                            int outWidth, int outHeight,
                            Bitmap reuseBitmap)
    {
        Bitmap bmp;

        if(index >= mJpegs.size())
            return null;
        // A sample size below 1 is treated as 1, meaning no downsampling.
        if(inSampleSize < 1)
            inSampleSize = 1;
        // Align sizes and coordinates to even values
        outWidth &= ~1;
        outHeight &= ~1;
        x &= ~1;
        y &= ~1;
        // The source region is the output size times the sample size, kept even. For example,
        // outWidth 101 becomes 100, and with inSampleSize 3 srcWidth is 300 and zoomRatio is
        // 100/300, about 0.333.
        int   srcWidth = (outWidth * inSampleSize) & ~1;
        int   srcHeight = (outHeight * inSampleSize) & ~1;
        float zoomRatio = (float) outWidth / srcWidth;
        // A caller's bitmap is passed to CopyPixels as given, and its size is not checked here.
        bmp = reuseBitmap;
        if(bmp == null)
            bmp = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if(bmp == null)
            return null;
        MpoJpeg mj = mJpegs.elementAt(index);
        int rv = mj.CopyPixels(x, y, srcWidth, srcHeight, zoomRatio, bmp);

        // Any nonzero CopyPixels result counts as failure. Only a bitmap created in this call is
        // recycled, because the caller still owns reuseBitmap, and null is returned either way.
        if(rv != 0) {
            if(bmp != reuseBitmap)
                bmp.recycle();
            bmp = null;
        }
        return bmp;
    }
}
