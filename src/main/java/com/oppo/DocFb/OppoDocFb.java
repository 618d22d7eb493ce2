/*
 * Java side of a native engine loaded from the docSrv library. init builds an instance around a
 * native handle, and the other methods are native calls for face detection, reading and writing
 * face data, processing a pixel buffer, copying results into a byte array, cancelling effects and
 * destroying the engine.
 */
package com.oppo.DocFb;

import com.oppo.gallery3d.docactivity.beautify.SfbFace;
import com.oppo.gallery3d.docactivity.data.FaceDetectorConfig;

public class OppoDocFb {
    private static final String TAG = "OppoDocFb";
    /**
     * Native handle passed to the constructor; never zero.
     */
    private final int mNativeDocmain;
    public static final int IMAGE_FORMAT_JPEG = 1;
    public static final int IMAGE_FORMAT_JPS = 2;
    public static final int IMAGE_FORMAT_PNG = 3;
    public static final int IMAGE_FORMAT_GIF = 4;
    public static final int IMAGE_FORMAT_BMP = 5;
    public static final int IMAGE_FORMAT_WBMP = 6;
    public static final int IMAGE_FORMAT_TIFF = 7;
    
    static {
        try{
            System.loadLibrary("docSrv");
        }catch (UnsatisfiedLinkError e){
        }
    }

    public native static OppoDocFb init(Object docInitParams, int viewWidth, int viewHeight, int callSys, int mode);
    
    /**
     * Private, so Java code obtains instances only through the native init method; a zero handle
     * throws.
     */
    private OppoDocFb(int nativeDocmain) {
        if (nativeDocmain == 0) {
            throw new RuntimeException("native mspDocmain creation failed");
        }
        mNativeDocmain = nativeDocmain;
    }

    public native int getFaceCount(Object iBds);

    public native int faceDetect(Object params);

    public native int getFaceRegion(FaceDetectorConfig config, int count);

    public native int getNewFaceCount(int faceCount[]);

    public native int analyzeFace(int currentFaceIndex);

    public native int GetFaceByIndex(int index, SfbFace faceInfo);
    
    /**
     * Fills a new SfbFace through the native call and returns null for any nonzero status.
     */
    public SfbFace getFaceByIndex(int index){
        SfbFace faceInfo = new SfbFace();
        int ret = GetFaceByIndex(index, faceInfo);
        if (ret != 0) {
            faceInfo = null;
        }
        return faceInfo;
    }

    public native int SetFaceByIndex(int index, SfbFace faceInfo);

    public native int performThumbnailDoc(Object pixels, int width, int height,
            int stride, int format);

    public native int cancelPerformDoc();

    public native int performWriteToJavaArray(byte[] dstPixels, int dstWidth,
            int dstHeight);

    public native int cancelEyeEffect(int paramInt);
    
    public native int cancelLipEffect(int paramInt);
    
    public native int destroy();
}
