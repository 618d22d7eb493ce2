/*
 * Shared base of the cloud request classes. A subclass builds a URL with buildParams, sends it
 * through sendHttpRequest, then turns the raw reply into one of the BaiduPCSActionInfo reply
 * objects with a parse method. sendHttpRequest makes a fresh client from HttpClientFactory on each
 * call and makes up to MAX_RETRIES attempts, sleeping between them and stopping early when
 * needQuit says so. Every parser goes through readJson and then parseSimplefiedResponse. The
 * single-object parsers fill their other fields only when the code is 0; the list and diff parsers
 * fill them regardless. An I/O or JSON failure leaves the code at -1 with the exception text as
 * the message.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every cloud request: builds the parameters, sends the request with retries and reads
 * the JSON replies. An error reply is {"error_code":n,"error_msg":s}; any other reply is a success.
 */
public abstract class BaiduPCSActionBase {
    private static final String TAG = "PCSActionBase";

    /**
     * This is the total number of attempts, not extra retries: 3 means at most three execute
     * calls.
     */
    static final int MAX_RETRIES = 3;

    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_ERROR_MSG = "error_msg";
    private static final String KEY_LIST = "list";

    /** "overwrite" or "newcopy": what the server does with a file of the same name. */
    public String mUploadSameNameFile = null;

    /**
     * It is never added to a request here; each subclass copies it into its own access_token
     * parameter through getAccessToken.
     */
    private String mAccessToken = null;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Any value other than the two handled constants, null included, sets the field back to null.
     */
    public void setUploadSameNameFile(BaiduPCSActionInfo.PCSUploadSameNameFile uploadSameNameFile) {
        if (uploadSameNameFile == BaiduPCSActionInfo.PCSUploadSameNameFile.overWrite) {
            mUploadSameNameFile = "overwrite";
        } else if (uploadSameNameFile == BaiduPCSActionInfo.PCSUploadSameNameFile.rename) {
            mUploadSameNameFile = "newcopy";
        } else {
            mUploadSameNameFile = null;
        }
    }

    /**
     * sendHttpRequest polls this before each attempt and before each back-off sleep. Returning
     * true stops retrying and returns whatever was collected so far. The base never asks to quit.
     */
    protected boolean needQuit() {
        return false;
    }

    /**
     * Form-encodes the pairs as UTF-8 query text. For example, [(method,mkdir),(path,/a b)] gives
     * method=mkdir&path=%2Fa+b.
     */
    String buildParams(List<NameValuePair> params) {
        return URLEncodedUtils.format(params, "UTF-8");
    }

    /** The body of a list request: {"list":[{"file_name":..},..]}. */
    List<NameValuePair> buildBodyParamsWithList(List<String> fileNames, String key) {
        return buildBodyParams(fileNames, key, "file_name");
    }

    /** The body of a gallery list request: {"list":[{"gallery_name":..},..]}. */
    List<NameValuePair> buildBodyParamsWithGalleryList(List<String> galleries, String key) {
        return buildBodyParams(galleries, key, "gallery_name");
    }

    /**
     * Wraps each name as {itemKey:name} inside {"list":[...]} and sends that JSON text as the
     * value of one pair named key. For example, names [a,b] with itemKey file_name give
     * {"list":[{"file_name":"a"},{"file_name":"b"}]}. An empty names list yields {"list":[]}. On a
     * JSON error the result is an empty list, never null.
     */
    private List<NameValuePair> buildBodyParams(List<String> names, String key, String itemKey) {
        JSONArray array = new JSONArray();
        try {
            for (String name : names) {
                array.put(new JSONObject().put(itemKey, name));
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(key, new JSONObject().put(KEY_LIST, array).toString()));
            return params;
        } catch (JSONException e) {
            CloudDebugger.e(TAG, e.getMessage());
            return new ArrayList<NameValuePair>();
        }
    }

    /**
     * Returns a holder whose response is null when every attempt failed. In that case message
     * holds the text of the last IOException.
     */
    PCSRawHTTPResponse sendHttpRequest(HttpRequestBase request) {
        PCSRawHTTPResponse ret = new PCSRawHTTPResponse();
        HttpClient httpClient = HttpClientFactory.makeHttpClient();
        // The loop ends on the first reply of any HTTP status, because only an IOException leaves
        // response null. HTTP error statuses are therefore not retried.
        for (int i = 0; ret.response == null && i < MAX_RETRIES && !needQuit(); i++) {
            try {
                ret.response = httpClient.execute(request);
            } catch (IOException e) {
                ret.message = e.getMessage();
                CloudDebugger.e(TAG, "sendHttpRequest: " + ret.message);
            }
            // Linear back-off: 1000 ms after the first failure, 2000 ms after the second, and no
            // sleep after the last attempt. Three failures therefore cost about 3 s of sleep on
            // top of the timeouts.
            if (ret.response == null && i + 1 < MAX_RETRIES && !needQuit()) {
                try {
                    Thread.sleep((i + 1) * 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it, and abandons the
                    // remaining attempts.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * A close failure is only logged, so this never throws.
     */
    void closeRandomAccessFile(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                CloudDebugger.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * The result starts with code -1, so a read or parse failure reports -1 with the exception
     * text. On success the JSON overload's result replaces ret entirely.
     */
    BaiduPCSActionInfo.PCSSimplefiedResponse parseSimplefiedResponse(HttpResponse response) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        try {
            ret = parseSimplefiedResponse(readJson(response));
        } catch (IOException | JSONException e) {
            ret.message = e.getMessage();
        }
        return ret;
    }

    BaiduPCSActionInfo.PCSSimplefiedResponse parseSimplefiedResponse(JSONObject json) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        // The presence of error_code alone marks a failure. Its value is used, or -1 if it is not
        // an int. Any reply without it, even {}, counts as success with code 0.
        if (json.has(KEY_ERROR_CODE)) {
            ret.errorCode = json.optInt(KEY_ERROR_CODE, -1);
            ret.message = json.optString(KEY_ERROR_MSG, null);
        } else {
            ret.errorCode = 0;
        }
        return ret;
    }

    /** A file of the PCS file API: {"path","size","isdir","md5"}. */
    BaiduPCSActionInfo.PCSFileInfoResponse parseFileInfo(HttpResponse response) {
        // The status starts at -1, so a failure in readJson keeps -1 and the message.
        // commonFileInfo stays null unless the reply succeeds.
        BaiduPCSActionInfo.PCSFileInfoResponse ret = new BaiduPCSActionInfo.PCSFileInfoResponse();
        try {
            JSONObject json = readJson(response);
            ret.status = parseSimplefiedResponse(json);
            if (ret.status.errorCode == 0) {
                ret.commonFileInfo = parseCommonFileInfo(json);
            }
        } catch (IOException | JSONException e) {
            ret.status.message = e.getMessage();
        }
        return ret;
    }

    /**
     * Missing numbers read as 0, so a reply without isdir describes a file. blockList takes the
     * block_list value as text (an array becomes its JSON string) when present, else md5, else
     * null.
     */
    BaiduPCSActionInfo.PCSCommonFileInfo parseCommonFileInfo(JSONObject json) {
        BaiduPCSActionInfo.PCSCommonFileInfo info = new BaiduPCSActionInfo.PCSCommonFileInfo();
        info.path = json.optString("path", null);
        info.size = json.optLong("size");
        info.isDir = json.optInt("isdir") == 1;
        info.blockList = json.has("block_list") ? json.optString("block_list") : json.optString("md5", null);
        return info;
    }

    /** Reply of AskUpload: {"result","upload_path","accessKey","secretKey","endpoint","bucketName"}. */
    BaiduPCSActionInfo.UploadInfoResponse parseUploadInfo(HttpResponse response) {
        // The credentials and location are copied only on success. On any error they stay null and
        // result stays false.
        BaiduPCSActionInfo.UploadInfoResponse ret = new BaiduPCSActionInfo.UploadInfoResponse();
        try {
            JSONObject json = readJson(response);
            ret.status = parseSimplefiedResponse(json);
            if (ret.status.errorCode == 0) {
                ret.result = json.optBoolean("result");
                ret.upload_path = json.optString("upload_path", null);
                ret.accessKey = json.optString("accessKey", null);
                ret.secretKey = json.optString("secretKey", null);
                ret.endpoint = json.optString("endpoint", null);
                ret.bucketName = json.optString("bucketName", null);
            }
        } catch (IOException | JSONException e) {
            ret.status.message = e.getMessage();
        }
        return ret;
    }

    /** Reply of UploadFileInfo: {"result":true}. */
    BaiduPCSActionInfo.PCSCreateGalleryResponse parseUploadFileInfo(HttpResponse response) {
        // This reuses the create-gallery reply type, which holds just the status and the result
        // flag.
        BaiduPCSActionInfo.PCSCreateGalleryResponse ret = new BaiduPCSActionInfo.PCSCreateGalleryResponse();
        try {
            JSONObject json = readJson(response);
            ret.status = parseSimplefiedResponse(json);
            if (ret.status.errorCode == 0) {
                ret.result = json.optBoolean("result");
            }
        } catch (IOException | JSONException e) {
            ret.status.message = e.getMessage();
        }
        return ret;
    }

    /** Reply of QueryDownload: {"fileName","fileSize","accessKey","secretKey","endpoint","bucketName","fileKey"}. */
    BaiduPCSActionInfo.DownloadInfoResponse parseDownloadInfo(HttpResponse response) {
        BaiduPCSActionInfo.DownloadInfoResponse ret = new BaiduPCSActionInfo.DownloadInfoResponse();
        try {
            JSONObject json = readJson(response);
            ret.status = parseSimplefiedResponse(json);
            // fileSize reads 0 when the field is absent.
            if (ret.status.errorCode == 0) {
                ret.fileName = json.optString("fileName", null);
                ret.fileSize = json.optLong("fileSize");
                ret.accessKey = json.optString("accessKey", null);
                ret.secretKey = json.optString("secretKey", null);
                ret.endpoint = json.optString("endpoint", null);
                ret.bucketName = json.optString("bucketName", null);
                ret.fileKey = json.optString("fileKey", null);
            }
        } catch (IOException | JSONException e) {
            ret.status.message = e.getMessage();
        }
        return ret;
    }

    /** Reply of GalleryList: {"list":[{"galleryName"},..]}. */
    BaiduPCSActionInfo.PCSGalleryListResponse parseGalleryListResponse(HttpResponse response) {
        // The list is filled whether or not the reply carried an error code, and a missing list
        // leaves it empty. A non-object element throws JSONException, which keeps the items added
        // before it.
        BaiduPCSActionInfo.PCSGalleryListResponse ret = new BaiduPCSActionInfo.PCSGalleryListResponse();
        try {
            JSONObject json = readJson(response);
            ret.status = parseSimplefiedResponse(json);
            JSONArray list = json.optJSONArray(KEY_LIST);
            for (int i = 0; list != null && i < list.length(); i++) {
                BaiduPCSActionInfo.PCSGalleryListInfo info = new BaiduPCSActionInfo.PCSGalleryListInfo();
                info.galleryName = list.getJSONObject(i).optString("galleryName", null);
                ret.list.add(info);
            }
        } catch (IOException | JSONException e) {
            ret.status.message = e.getMessage();
        }
        return ret;
    }

    /** Reply of ImageList and UserImageList: {"list":[{"galleryName","fileName","fileGid","fileMTime","fileCTime","fileSize"},..]}. */
    BaiduPCSActionInfo.PCSImageListInfoResponse parseImageListResponse(HttpResponse response) {
        BaiduPCSActionInfo.PCSImageListInfoResponse ret = new BaiduPCSActionInfo.PCSImageListInfoResponse();
        try {
            JSONObject json = readJson(response);
            ret.status = parseSimplefiedResponse(json);
            JSONArray list = json.optJSONArray(KEY_LIST);
            // The times and the size read 0 when absent or not numeric. As in the gallery parser,
            // a bad element keeps the earlier items.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                BaiduPCSActionInfo.PCSImageInfo info = new BaiduPCSActionInfo.PCSImageInfo();
                info.galleryName = item.optString("galleryName", null);
                info.fileName = item.optString("fileName", null);
                info.fileGid = item.optString("fileGid", null);
                info.fileMTime = item.optLong("fileMTime");
                info.fileCTime = item.optLong("fileCTime");
                info.fileSize = item.optLong("fileSize");
                ret.list.add(info);
            }
        } catch (IOException | JSONException e) {
            ret.status.message = e.getMessage();
        }
        return ret;
    }

    /** Reply of QueryDiff: {"record"}. */
    BaiduPCSActionInfo.PCSAmoazonDiffResponse parseAmazonDiffResponse(HttpResponse response) {
        BaiduPCSActionInfo.PCSAmoazonDiffResponse ret = new BaiduPCSActionInfo.PCSAmoazonDiffResponse();
        try {
            JSONObject json = readJson(response);
            ret.status = parseSimplefiedResponse(json);
            // record is read even from an error reply.
            ret.record = json.optString("record", null);
        } catch (IOException | JSONException e) {
            ret.status.message = e.getMessage();
        }
        return ret;
    }

    /**
     * Reads the whole body as UTF-8 text into memory. A null response, or a response without an
     * entity (reported with its HTTP status), becomes an IOException. A body that is not a JSON
     * object throws JSONException.
     */
    JSONObject readJson(HttpResponse response) throws IOException, JSONException {
        if (response == null) {
            throw new IOException("no response");
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            throw new IOException("empty response, http status " + response.getStatusLine().getStatusCode());
        }
        try {
            return new JSONObject(EntityUtils.toString(entity, "UTF-8"));
        } catch (ParseException e) {
            // The ParseException is converted so that callers only need to catch IOException and
            // JSONException.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * A non-null response means some HTTP reply arrived. message keeps the last transport error
     * and is not cleared when a later attempt succeeds.
     */
    public static class PCSRawHTTPResponse {
        public HttpResponse response = null;
        public String message = null;
    }
}
