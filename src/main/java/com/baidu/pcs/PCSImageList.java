/*
 * Queries image listings from the gallery service: one overload lists the images in a named
 * gallery, and the other lists all of the user's images. Both put the access token and optional
 * paging pairs in a GET query string, send it through the base class, and pass any HTTP response
 * to the shared image-list parser.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

class PCSImageList extends BaiduPCSActionBase {
    private static final String TAG = "PCSImageList";
    private static final String VALUE_START = "start";
    private static final String VALUE_SIZE = "size";

    public BaiduPCSActionInfo.PCSImageListInfoResponse list(String gallery, int start, int size) {
        BaiduPCSActionInfo.PCSImageListInfoResponse ret = new BaiduPCSActionInfo.PCSImageListInfoResponse();

        // A null or empty gallery name skips the request and returns the default response.
        if (gallery != null && gallery.length() > 0) {
            // 生成query参数对
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("access_token", getAccessToken()));
            params.add(new BasicNameValuePair("gallery_name", gallery));
            // A negative start or size leaves that pair out of the query. For example, start=0 and
            // size=-1 sends start=0 and no size.
            if (start >= 0) {
                params.add(new BasicNameValuePair(VALUE_START, start + ""));
            }
            if (size >= 0) {
                params.add(new BasicNameValuePair(VALUE_SIZE, size + ""));
            }
            String url = "http://gallery-api.example/ImageList?" + buildParams(params);

            CloudDebugger.i(TAG, "list");
            HttpGet httpget = new HttpGet(url);

            PCSRawHTTPResponse response = sendHttpRequest(httpget);
            if (response != null) {
                ret.status.message = response.message;
                if (response.response != null) {
                    // The parsed result replaces ret entirely, so the transport message set above
                    // survives only when no HTTP response is present.
                    ret = this.parseImageListResponse(response.response);
                }
            }
        }

        return ret;
    }

    /**
     * Follows the same paging rules as the gallery overload, but targets the user-wide image list
     * and has no name check, so a request is always sent.
     */
    public BaiduPCSActionInfo.PCSImageListInfoResponse list(int start, int size) {
        BaiduPCSActionInfo.PCSImageListInfoResponse ret = new BaiduPCSActionInfo.PCSImageListInfoResponse();

        // 生成query参数对
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        if (start >= 0) {
            params.add(new BasicNameValuePair(VALUE_START, start + ""));
        }
        if (size >= 0) {
            params.add(new BasicNameValuePair(VALUE_SIZE, size + ""));
        }
        String url = "http://gallery-api.example/UserImageList?" + buildParams(params);

        CloudDebugger.i(TAG, "user image list");
        HttpGet httpget = new HttpGet(url);

        PCSRawHTTPResponse response = sendHttpRequest(httpget);
        if (response != null) {
            ret.status.message = response.message;
            if (response.response != null) {
                ret = this.parseImageListResponse(response.response);
            }
        }
        return ret;
    }
}
