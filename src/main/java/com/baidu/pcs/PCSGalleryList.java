/*
 * Fetches the caller's gallery list with a GET whose only query pair is the access token, and
 * returns the parsed list response.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

public class PCSGalleryList extends BaiduPCSActionBase {
    private static final String TAG = "PCSGalleryList";

    BaiduPCSActionInfo.PCSGalleryListResponse list() {
        BaiduPCSActionInfo.PCSGalleryListResponse ret = new BaiduPCSActionInfo.PCSGalleryListResponse();

        // 生成query参数对
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        String url = "http://gallery-api.example/GalleryList?" + buildParams(params);

        CloudDebugger.i(TAG, "list");
        HttpGet httpget = new HttpGet(url);

        PCSRawHTTPResponse response = sendHttpRequest(httpget);
        // With no raw response the default list response is returned. A present HTTP response
        // replaces it wholesale with the parser's result, dropping the message copied here.
        if (response != null) {
            ret.status.message = response.message;
            if (response.response != null) {
                ret = this.parseGalleryListResponse(response.response);
            }
        }
        return ret;
    }
}
