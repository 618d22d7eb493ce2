/*
 * Creates a gallery on the server by sending the access token and the gallery name as query
 * parameters of a POST, then parses the reply into a simplified response.
 */
package com.baidu.pcs;

import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class PCSGalleryCreator extends BaiduPCSActionBase {
    private static final String TAG = "PCSGalleryCreator";

    /*
     * 根据gallery_name来新建相册，gallery_name为相册名字
     */
    PCSSimplefiedResponse create(String gallery) {
        // The gallery name is passed as given, without a null or empty check. ret stays the
        // default when no HTTP response arrives. It carries only the message when the body is
        // missing, and is replaced by the parsed body otherwise.
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("access_token", getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("gallery_name", gallery));
        String url = "http://cloudpic.example/CreateGallery?" + buildParams(nameValuePairs);
        CloudDebugger.i(TAG, "create");
        
        HttpPost httppost = new HttpPost(url);

        PCSRawHTTPResponse httpResponse = sendHttpRequest(httppost);
        if (httpResponse != null) {
            ret.message = httpResponse.message;

            if (httpResponse.response != null) {
                ret = parseSimplefiedResponse(httpResponse.response);
            }
        }
        
        return ret;
    }


}
