/*
 * Deletes galleries on the remote gallery service, either one by name or several at once, and
 * reduces each reply to a simplified status. Both paths put the inherited access token in the
 * query string, send a POST through the base class's request helper, and pass any HTTP response to
 * the shared simplified-response parser. The single delete carries the gallery name in the query
 * string, while the list delete puts the names in a form-encoded body.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class PCSGalleryDeleter extends BaiduPCSActionBase {
    private static final String TAG = "PCSGalleryDeleter";

    /**
     * With no raw response this returns a fresh default response. When one comes back, its message
     * is kept only if the HTTP response inside it is absent, because parsing replaces the whole
     * object.
     */
    BaiduPCSActionInfo.PCSSimplefiedResponse delete(String gallery) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();

        // 生成query参数对
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        params.add(new BasicNameValuePair("gallery_name", gallery));
        String url = "http://gallery-api.example/DeleteGallery?" + buildParams(params);

        CloudDebugger.i(TAG, "delelte a gallery");
        HttpPost httppost = new HttpPost(url);

        PCSRawHTTPResponse response = sendHttpRequest(httppost);
        if (response != null) {
            ret.message = response.message;
            if (response.response != null) {
                ret = this.parseSimplefiedResponse(response.response);
            }
        }
        return ret;
    }

    BaiduPCSActionInfo.PCSSimplefiedResponse delete(List<String> data) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        // A null or empty list sends nothing and returns the default response untouched.
        if (data != null && data.size() > 0) {
            // 生成query参数对
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("access_token", getAccessToken()));
            String url = "http://gallery-api.example/DeleteGalleryList?" + buildParams(params);

            CloudDebugger.i(TAG, "delete gallery list");
            List<NameValuePair> pairs = this.buildBodyParamsWithGalleryList(data, "param");

            HttpPost post = new HttpPost(url);
            try {
                // The gallery names are form-encoded into the POST body. An unsupported charset
                // name here lands in the catch below, which records the exception text as the
                // message.
                post.setEntity(new UrlEncodedFormEntity(pairs, "utf8"));

                PCSRawHTTPResponse response = sendHttpRequest(post);
                if (response != null) {
                    ret.message = response.message;
                    if (response.response != null) {
                        ret = this.parseSimplefiedResponse(response.response);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                ret.message = e.getMessage();
            }
        }
        return ret;
    }
}
