/*
 * Looks up download information for one image in a gallery and can turn that into a thumbnail. The
 * info method builds a GET with the gallery name, file name, type and size, and parses the reply.
 * The thumbnail method chains info into a download through ThumbDownload when the lookup reported
 * no error.
 */
package com.baidu.pcs;

import com.baidu.pcs.amazon.ThumbDownload;
import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

class PCSQueryDownload extends BaiduPCSActionBase {
    private static final String TAG = "PCSQueryDownload";

    /**
     * Never returns null. A missing file name or gallery, no raw response, no HTTP response, or a
     * null parse result all fall through to a fresh default response.
     */
    public BaiduPCSActionInfo.DownloadInfoResponse info(String fileName, String gallery, int type, int size) {
        BaiduPCSActionInfo.DownloadInfoResponse info = null;

        if (fileName != null && fileName.length() > 0) {
            if (gallery != null && gallery.length() > 0) {
                // 生成query参数对
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("access_token", getAccessToken()));
                params.add(new BasicNameValuePair("gallery_name", gallery));
                params.add(new BasicNameValuePair("file_name", fileName));
                params.add(new BasicNameValuePair("type", type + ""));
                params.add(new BasicNameValuePair("size", size + ""));
                String url = "http://gallery-api.example/QueryDownload?" + buildParams(params);

                CloudDebugger.i(TAG, "info");
                HttpGet httpget = new HttpGet(url);

                PCSRawHTTPResponse response = sendHttpRequest(httpget);
                if (response != null) {
                    if (response.response != null) {
                        info = this.parseDownloadInfo(response.response);
                    }
                }
            }
        }
        if (info == null) {
            info = new BaiduPCSActionInfo.DownloadInfoResponse();
        }
        return info;
    }

    public BaiduPCSActionInfo.PCSThumbnailResponse thumbnail(String fileName, String gallery, int type, int size) {
        CloudDebugger.i(TAG, "thumbnail");
        // The type and size values are passed unchanged to the download-info query.
        BaiduPCSActionInfo.DownloadInfoResponse info = info(fileName, gallery, type, size);
        return this.getThumbnail(info);
    }

    /**
     * Downloads only when errorCode is 0. A null download result is replaced with an empty
     * response, and a missing bitmap is logged as a warning but still returned.
     */
    private BaiduPCSActionInfo.PCSThumbnailResponse getThumbnail(BaiduPCSActionInfo.DownloadInfoResponse info) {
        CloudDebugger.i(TAG, "getThumbnail");
        BaiduPCSActionInfo.PCSThumbnailResponse ret = null;
        if (info.status.errorCode == 0) {
            ret = ThumbDownload.download(info);
        }

        if (ret == null) {
            ret = new BaiduPCSActionInfo.PCSThumbnailResponse();
        }

        if (ret.bitmap == null) {
            CloudDebugger.w(TAG, "bitmap is null");
        }
        return ret;
    }
}
