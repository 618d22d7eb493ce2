/*
 * Plain holders for request results. Most reply types pair a status object, created at
 * construction so it is never null, with the fields that reply carries. The parsers in
 * BaiduPCSActionBase create these holders, replace the status from the JSON and fill the other
 * fields. Lists start empty and object fields start null, so an unfilled reply reads as empty. The
 * enums name the task kinds and the same-name policy that setUploadSameNameFile turns into request
 * words.
 */
package com.baidu.pcs;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The replies of the cloud requests and the task kinds.
 */
public class BaiduPCSActionInfo {

    /** Error code and message of a request; errorCode stays -1 until a reply says otherwise. */
    public static class PCSSimplefiedResponse {
        /**
         * -1 also stands for a reply that was never received or never understood. 0 is success,
         * and any other value is the server's own code.
         */
        public int errorCode = -1;
        public String message = null;
    }

    public static class PCSCommonFileInfo {
        public String path = null;
        public boolean isDir = false;
        public long size = 0;
        /**
         * This holds either the block_list JSON text or the md5, as parseCommonFileInfo chooses.
         */
        public String blockList = null;
    }

    public static class PCSFileInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        /**
         * This stays null unless the status code is 0.
         */
        public PCSCommonFileInfo commonFileInfo = null;
    }

    public static class PCSMetaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        /**
         * This is filled from the first element of the reply's list, if there is one.
         */
        public PCSCommonFileInfo commonFileInfo = null;
    }

    public static class PCSListInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
    }

    /** Reply of AskUpload: whether the server holds the content already, and where to put it on S3. */
    public static class UploadInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public boolean result = false;
        public String upload_path = null;
        public String accessKey = null;
        public String secretKey = null;
        public String endpoint = null;
        public String bucketName = null;
    }

    public static class PCSCreateGalleryResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public boolean result = false;
    }

    /** Reply of QueryDownload: the file and where to read it on S3. */
    public static class DownloadInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public String fileName = null;
        public long fileSize = 0;
        public String accessKey = null;
        public String secretKey = null;
        public String endpoint = null;
        public String bucketName = null;
        public String fileKey = null;
    }

    public static class PCSDownloadResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public InputStream input = null;
    }

    public static class PCSThumbnailResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public Bitmap bitmap = null;
    }

    public static class PCSFileLinkResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        /**
         * It starts null, unlike the list replies, so it needs a null check.
         */
        public List<String> links = null;
    }

    public static class PCSAmoazonDiffResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public String record = null;
    }

    public static class PCSGalleryListResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSGalleryListInfo> list = new ArrayList<PCSGalleryListInfo>();
    }

    public static class PCSGalleryListInfo {
        public String galleryName = null;
    }

    public static class PCSImageListInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSImageInfo> list = new ArrayList<PCSImageInfo>();
    }

    public static class PCSImageInfo {
        public String galleryName = null;
        public String fileName = null;
        public String fileGid = null;
        public long fileMTime = 0;
        public long fileCTime = 0;
        public long fileSize = 0;
    }

    public static class PCSQuotaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public long total = 0;
        public long used = 0;
    }

    public enum PauseTaskType {
        ALL, DOWNLOAD, UPLOAD
    }

    /**
     * This has the same constants as PauseTaskType, but the two are distinct types and cannot be
     * used in place of each other.
     */
    public enum TaskType {
        ALL, DOWNLOAD, UPLOAD
    }

    /** What the server does when the target name exists: overwrite it or keep both. */
    public enum PCSUploadSameNameFile {
        overWrite, rename
    }
}
