/*
 * Renames a gallery by sending a POST whose query string holds the access token, the new name and
 * the old name. The reply is reduced to a simplified status.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class PCSRenameGallery extends BaiduPCSActionBase {
    private static final String TAG = "PCSRenameGallery";

    BaiduPCSActionInfo.PCSSimplefiedResponse rename(String oldName, String newName) {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();

        // 生成query参数对
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        // The new name goes under gallery_name and the current one under origin_gallery_name, so
        // swapping the arguments renames in the opposite direction.
        params.add(new BasicNameValuePair("gallery_name", newName));
        params.add(new BasicNameValuePair("origin_gallery_name", oldName));

        String url = "http://gallery-api.example/RenameGallery?" + buildParams(params);

        CloudDebugger.i(TAG, "rename gallery");
        HttpPost httppost = new HttpPost(url);

        PCSRawHTTPResponse response = sendHttpRequest(httppost);
        if (response != null) {
            ret.message = response.message;
            // Parsing replaces the default response, discarding the transport message copied just
            // above.
            if (response.response != null) {
                ret = this.parseSimplefiedResponse(response.response);
            }
        }
        return ret;
    }
}
