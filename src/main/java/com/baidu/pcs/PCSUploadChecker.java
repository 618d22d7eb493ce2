/*
 * Gathers a local file's size, suffix, name, gallery, image size and two MD5 hashes, and sends
 * them as query parameters in two POST requests: ask to the AskUpload endpoint and check to the
 * UploadFileInfo endpoint. Building FileInfo hashes at most the first 256 KB on the calling thread
 * and starts a background thread that hashes the whole file. getFileMd5 joins that thread before
 * reading the result. ask stores the upload path from the server's reply in FileInfo, and check
 * sends it as file_path, so check should follow a successful ask.
 */
package com.baidu.pcs;

import android.graphics.BitmapFactory;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Upload Checker
 *
 */
public class PCSUploadChecker extends BaiduPCSActionBase {
    private final static String TAG = "PCSUploadChecker";
    /**
     * Built once by the constructor and read by both ask and check, so the hashes and the upload
     * path found by ask carry over to check.
     */
    private FileInfo mFileInfo = null;
    /**
     * 256 * 1024 = 262144 bytes; it is the read buffer size for the full hash and also the most
     * bytes the partial hash ever covers.
     */
    private final static int FILE_MINI_LENGTH = 256 * 1024;

    // 16进制下数字到字符的映射数组
    private final static char[] hexChar = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
            'd', 'e', 'f' };

    /**
     * The constructor blocks while the partial hash is read; only the full-file hash runs in the
     * background.
     */
    public PCSUploadChecker(String accessToken, String localFilePath, String gallery) {
        setAccessToken(accessToken);
        mFileInfo = new FileInfo(localFilePath, gallery);
    }

    /**
     * When the path is null, empty or names no existing file, every metadata field stays null; ask
     * then reports the missing file, and check sends these null values.
     */
    class FileInfo {
        private String localFilePath = null;
        private File file = null;
        private String fileSize = null;
        private String fileSuffix = null;
        private String gallery = null;
        private String fileMd5 = null;
        private String fileCorrectMd5 = null;
        private String picWidth = null;
        private String picHeight = null;
        private String fileName = null;
        private String fileUploadPath = null;
        /**
         * Volatile so that getFileMd5, on another thread, sees the thread reference that
         * setFileMd5 writes.
         */
        private volatile Thread threadSetFileMd5 = null;

        public FileInfo(String localFilePath, String gallery) {
            this.localFilePath = localFilePath;
            if (this.localFilePath != null && this.localFilePath.length() > 0) {
                file = new File(localFilePath);
                if (file.exists()) {
                    fileSize = String.valueOf(file.length());
                    // The suffix is whatever follows the last dot, for example
                    // "/sdcard/DCIM/img.jpg" gives "jpg". A path with no dot gives "".
                    int sufIdx = this.localFilePath.lastIndexOf('.');
                    if (sufIdx >= 0) {
                        fileSuffix = this.localFilePath.substring(sufIdx + 1);
                    }
                    if (fileSuffix == null) {
                        fileSuffix = "";
                    }
                    // The name is the text after the last slash, so "/sdcard/DCIM/img.jpg" gives
                    // "img.jpg", while a path with no slash gives "" rather than the whole path.
                    sufIdx = this.localFilePath.lastIndexOf('/');
                    if (sufIdx >= 0) {
                        fileName = this.localFilePath.substring(sufIdx + 1);
                    }
                    if (fileName == null) {
                        fileName = "";
                    }
                    this.gallery = gallery;
                    if (this.gallery == null) {
                        this.gallery = "";
                    }
                    // The partial hash runs synchronously before the full-hash thread starts, so
                    // it is ready as soon as construction returns.
                    fileCorrectMd5 = getFileCorrectMD5(this.localFilePath);
                    setFileMd5();
                }
            }
        }

        /**
         * Each call replaces threadSetFileMd5 with a new thread, and getFileMd5 waits only for the
         * most recent one.
         */
        public void setFileMd5() {
            threadSetFileMd5 = new Thread() {
                @Override
                public void run() {
                    // Locks the FileInfo instance, matching the synchronized read in getFileMd5,
                    // so the write to fileMd5 is seen by the reader.
                    synchronized (FileInfo.this) {
                        fileMd5 = getFileMD5(localFilePath);
                        if (fileMd5 == null) {
                            fileMd5 = "";
                        }
                    }
                }
            };
            threadSetFileMd5.start();
        }

        public void setFileUploadPath(String fileUploadPath) {
            this.fileUploadPath = fileUploadPath;
        }

        /**
         * With inJustDecodeBounds set, BitmapFactory reads only the image bounds into options and
         * allocates no pixels.
         */
        public void setPicResolution() {
            BitmapFactory.Options options = new  BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.localFilePath, options);
            this.picWidth = String.valueOf(options.outWidth);
            this.picHeight = String.valueOf(options.outHeight);
            if (this.picWidth == null) {
                this.picWidth = "";
            }
            if (this.picHeight == null) {
                this.picHeight = "";
            }
        }

        public String getLolcaFilePath() {
            return this.localFilePath;
        }

        public File getFile() {
            return file;
        }

        public String getFileSize() {
            return this.fileSize;
        }

        public String getSuffix() {
            return this.fileSuffix;
        }

        public String getGallery() {
            return this.gallery;
        }

        /**
         * Blocks until the background hash finishes. If the wait is interrupted, the interrupt
         * flag is restored and the current fileMd5 is returned, which may still be null if the
         * thread has not finished.
         */
        public String getFileMd5() {
            Thread hashThread = threadSetFileMd5;
            if (hashThread != null) {
                try {
                    hashThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (this) {
                return this.fileMd5;
            }
        }

        public String getFileCorrectMd5() {
            return this.fileCorrectMd5;
        }

        public String getPicWidth() {
            return this.picWidth;
        }

        public String getPicHeight() {
            return this.picHeight;
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getFileUploadPath() {
            return this.fileUploadPath;
        }
    }

    /**
     * The first call normally passes false, so file_gid is sent as "" and ask does not wait for
     * the full hash. If the server reports errorCode 0 and result true, the request is repeated
     * once with true, now carrying the full hash. That nested call cannot recurse again, so at
     * most two requests are made, and the second reply is what gets returned.
     */
    public BaiduPCSActionInfo.UploadInfoResponse ask(boolean isNeedPid) {
        BaiduPCSActionInfo.UploadInfoResponse ret = new BaiduPCSActionInfo.UploadInfoResponse();
        if (mFileInfo.getFile() != null && mFileInfo.getFile().exists()) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("access_token", getAccessToken()));
            params.add(new BasicNameValuePair("file_size", mFileInfo.getFileSize()));
            params.add(new BasicNameValuePair("file_filesuffix", mFileInfo.getSuffix()));
            params.add(new BasicNameValuePair("gallery_name", mFileInfo.getGallery()));
            // correct md5 value the upload server exepected
            params.add(new BasicNameValuePair("file_pid", mFileInfo.getFileCorrectMd5()));
            String fileMd5 = null;
            if (isNeedPid) {
                fileMd5 = mFileInfo.getFileMd5();
            }
            if (fileMd5 == null) {
                fileMd5 = "";
            }
            params.add(new BasicNameValuePair("file_gid", fileMd5));
            String url = "http://cloudpic.example/AskUpload?" + buildParams(params);
            CloudDebugger.i(TAG, "ask");
            HttpPost httppost = new HttpPost(url);
            PCSRawHTTPResponse response = sendHttpRequest(httppost);
            if (response != null) {
                // The transport message survives only when there is no body; a parsed body
                // replaces ret entirely.
                ret.status.message = response.message;
                if (response.response != null) {
                    ret = parseUploadInfo(response.response);
                    // Saved for check, which sends it as file_path.
                    mFileInfo.setFileUploadPath(ret.upload_path);
                    if (ret.status.errorCode == 0 && ret.result == true && isNeedPid == false) {
                        ret = ask(true);
                    }
                }
            }
        } else {
            ret.status.message = "File does not exsit.";
        }
        return ret;
    }

    /**
     * Unlike ask, check does not test whether the file exists. It also blocks on the full-file
     * hash through getFileMd5, and it reads image bounds from disk before building the request.
     */
    public BaiduPCSActionInfo.PCSCreateGalleryResponse check() {
        BaiduPCSActionInfo.PCSCreateGalleryResponse ret = new BaiduPCSActionInfo.PCSCreateGalleryResponse();
        mFileInfo.setPicResolution();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        params.add(new BasicNameValuePair("file_size", mFileInfo.getFileSize()));
        // correct md5 value the upload server exepected
        params.add(new BasicNameValuePair("file_pid", mFileInfo.getFileCorrectMd5()));
        params.add(new BasicNameValuePair("file_gid", mFileInfo.getFileMd5()));
        params.add(new BasicNameValuePair("file_width", mFileInfo.getPicWidth()));
        params.add(new BasicNameValuePair("file_height", mFileInfo.getPicHeight()));
        params.add(new BasicNameValuePair("file_name", mFileInfo.getFileName()));
        params.add(new BasicNameValuePair("file_path", mFileInfo.getFileUploadPath()));
        params.add(new BasicNameValuePair("gallery_name", mFileInfo.getGallery()));
        String url = "http://cloudpic.example/UploadFileInfo?" + buildParams(params);
        CloudDebugger.i(TAG, "check");
        HttpPost httppost = new HttpPost(url);
        PCSRawHTTPResponse response = sendHttpRequest(httppost);
        if (response != null) {
            ret.status.message = response.message;
            if (response.response != null) {
                ret = parseUploadFileInfo(response.response);
            }
        }
        return ret;
    }

    /**
     * Streams the whole file through one 256 KB buffer and returns 32 lowercase hex characters.
     * Any error is logged and yields null, which the hashing thread turns into "".
     */
    private static String getFileMD5(String filePath) {
        String ret = null;
        InputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            byte[] buffer = new byte[FILE_MINI_LENGTH];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int readLen = 0;
            while (true) {
                readLen = fis.read(buffer);
                // read returns -1 at end of file and never returns 0 for a non-empty buffer, so
                // the loop ends only at end of file.
                if (readLen <= 0) {
                    break;
                }
                digest.update(buffer, 0, readLen);
            }
            ret = toHexString(digest.digest());
        } catch (FileNotFoundException e) {
            CloudDebugger.e(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            CloudDebugger.e(TAG, e.getMessage());
        } catch (IOException e) {
            CloudDebugger.e(TAG, e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    CloudDebugger.e(TAG, e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Hashes the bytes from a single read call, at most 256 KB. An empty file reads -1, so null is
     * returned. For a small file read in full, the result equals the full-file hash.
     */
    private static String getFileCorrectMD5(String filePath) {
        String ret = null;
        InputStream fis = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(filePath);
            byte[] buffer = new byte[FILE_MINI_LENGTH];
            int readLen = fis.read(buffer);
            if (readLen > 0) {
                digest.update(buffer, 0, readLen);
                ret = toHexString(digest.digest());
            }
        } catch (FileNotFoundException e) {
            CloudDebugger.e(TAG, e.getMessage());
        } catch (IOException e) {
            CloudDebugger.e(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            CloudDebugger.e(TAG, e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    CloudDebugger.e(TAG, e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * convert to Hex format
     *
     * @param b byte data
     * @return Hex string
     */
    private static String toHexString(byte[] b) {
        // Each byte gives two hex characters, so a 16-byte MD5 digest becomes 32 characters.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking and then the unsigned shift keep the index within 0 to 15 even for negative
            // bytes. For example, byte 0xA7 gives 'a' from the high nibble and then '7' from the
            // low one.
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
        }
        return sb.toString();
    }
}
