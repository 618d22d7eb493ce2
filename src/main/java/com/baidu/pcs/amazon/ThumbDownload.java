/*
 * Fetches one S3 object synchronously and decodes its bytes into an Android Bitmap. download
 * builds a single AmazonS3Client and reads the whole object into memory through readStream. It
 * maps outcomes to status codes in the response: 0 when the object was fetched, 31209 for a null
 * object or a service error, and 31208 for client-side or other errors. A fetch that succeeds can
 * still leave bitmap null if the bytes don't decode.
 */
package com.baidu.pcs.amazon;

import android.graphics.BitmapFactory;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 类描述: Amazon S3 缩略图下载
 * 
 *
 */
public class ThumbDownload {

    private static final String TAG = "ThumbDownload";

    /**
     * 缩略图下载。
     * @param download 下载对象
     * @return 下载结果
     */
    public static BaiduPCSActionInfo.PCSThumbnailResponse download(BaiduPCSActionInfo.DownloadInfoResponse download) {

        BaiduPCSActionInfo.PCSThumbnailResponse result = new BaiduPCSActionInfo.PCSThumbnailResponse();

        AmazonS3Client mS3Client =
                new AmazonS3Client(new BasicAWSCredentials(download.accessKey, download.secretKey));

        mS3Client.setEndpoint(download.endpoint);

        S3ClientOptions options = new S3ClientOptions();
        options.setPathStyleAccess(true);
        mS3Client.setS3ClientOptions(options);

        // Sets a JVM-wide system property that turns off the SDK's MD5 check of fetched content.
        // It affects every later getObject in the process, not just this client.
        System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");

        GetObjectRequest gor = new GetObjectRequest(download.bucketName, download.fileKey);

        InputStream is = null;
        try {
            S3Object obj = mS3Client.getObject(gor);
            if (obj != null) {
                is = obj.getObjectContent();
                // Success is set before the body is read; if reading throws, the catch blocks
                // overwrite it.
                result.status.errorCode = 0;
                byte[] data = readStream(is);
                if (data != null) {
                    // decodeByteArray returns null when the bytes are not a decodable image. The
                    // status stays 0 in that case and the failure is only logged.
                    result.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                if (result.bitmap == null) {
                    CloudDebugger.w(TAG, "result.bitmap is null");
                }
            } else {
                result.status.errorCode = 31209;
                result.status.message = "obj is null";
            }

        } catch (AmazonServiceException ase) {
        	// Order matters here: AmazonServiceException is a subclass of AmazonClientException,
        	// so server-reported errors must be caught first to keep code 31209.
        	CloudDebugger.e(TAG, "error1: " + ase.toString());
        	result.status.errorCode = 31209;
        	result.status.message = ase.getMessage();
            ase.printStackTrace();
        } catch (AmazonClientException ace) {
        	CloudDebugger.e(TAG, "error2: " + ace.toString());
        	result.status.errorCode = 31208;
        	result.status.message = ace.getMessage();
            ace.printStackTrace();
        } catch (Exception e) {
            CloudDebugger.e(TAG, "error3 :" + e.getMessage());
            result.status.errorCode = 31208;
            result.status.message = e.getMessage();
            e.printStackTrace();
        } finally {
            // readStream already closes the stream on success, so this close mainly covers
            // failures partway through the read.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 从输入流读取字节数组
     * @param inStream 输入流
     * @return 字节数组
     * @throws Exception
     */
    public static byte[] readStream(InputStream inStream) throws Exception {

        // Copies in 1 KB chunks until read returns -1; a 3000-byte stream takes reads of 1024,
        // 1024 and 952 bytes. The input stream is closed here as well, so callers can't reuse it.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;

        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }

        outStream.close();
        inStream.close();

        return outStream.toByteArray();
    }
}
