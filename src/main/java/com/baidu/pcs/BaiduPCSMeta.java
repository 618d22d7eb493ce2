/*
 * Runs one meta GET against the stream or the file endpoint, chosen by isStream, and keeps only
 * the first entry of the reply's list.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the meta of a cloud file through the PCS file (or stream) API:
 * {"list":[{"path","size","isdir","block_list"}]}.
 */
class BaiduPCSMeta extends BaiduPCSActionBase {
    private static final String TAG = "PCSMeta";

    /**
     * commonFileInfo stays null when there is no reply or the list is missing or empty. Unlike
     * parseFileInfo, the entry is read even when the reply has an error code.
     */
    BaiduPCSActionInfo.PCSMetaResponse meta(String path, boolean isStream) {
        BaiduPCSActionInfo.PCSMetaResponse ret = new BaiduPCSActionInfo.PCSMetaResponse();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "meta"));
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        params.add(new BasicNameValuePair("path", path));
        // true gives .../rest/2.0/pcs/stream?method=meta&..., and false gives
        // .../rest/2.0/pcs/file?method=meta&....
        String url = "https://pcs.baidu.com/rest/2.0/pcs/" + (isStream ? "stream" : "file") + "?"
                + buildParams(params);

        CloudDebugger.i(TAG, "meta " + path);
        PCSRawHTTPResponse response = sendHttpRequest(new HttpGet(url));
        ret.status.message = response.message;
        if (response.response != null) {
            try {
                JSONObject json = readJson(response.response);
                ret.status = parseSimplefiedResponse(json);
                JSONArray list = json.optJSONArray("list");
                if (list != null && list.length() > 0) {
                    ret.commonFileInfo = parseCommonFileInfo(list.getJSONObject(0));
                }
            } catch (IOException e) {
                ret.status.message = e.getMessage();
            } catch (JSONException e) {
                ret.status.message = e.getMessage();
            }
        }
        return ret;
    }
}
