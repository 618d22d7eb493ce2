/*
 * Sends one mkdir POST, with the token and path as query parameters, and parses the reply as file
 * info.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Makes a cloud directory through the PCS file API.
 */
class BaiduPCSFolderMaker extends BaiduPCSActionBase {
    private static final String TAG = "PCSFolderMaker";

    /**
     * If no HTTP reply arrives, the result keeps code -1 with the transport message. Otherwise the
     * parsed reply replaces it, and that message is dropped.
     */
    BaiduPCSActionInfo.PCSFileInfoResponse makeDir(String path) {
        BaiduPCSActionInfo.PCSFileInfoResponse ret = new BaiduPCSActionInfo.PCSFileInfoResponse();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "mkdir"));
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        params.add(new BasicNameValuePair("path", path));
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + buildParams(params);

        CloudDebugger.i(TAG, "makeDir " + path);
        PCSRawHTTPResponse response = sendHttpRequest(new HttpPost(url));
        ret.status.message = response.message;
        if (response.response != null) {
            ret = parseFileInfo(response.response);
        }
        return ret;
    }
}
