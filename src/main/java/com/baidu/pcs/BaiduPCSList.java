/*
 * Runs one list GET for a directory, passing the sort field and order unchanged. Each element of
 * the reply's list becomes a PCSCommonFileInfo through the base parser.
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
 * Lists a cloud directory through the PCS file API: {"list":[{"path","size","isdir","md5"},..]}.
 */
class BaiduPCSList extends BaiduPCSActionBase {
    private static final String TAG = "PCSList";

    /**
     * With no reply, the code stays -1 with the transport message. Entries are added even when the
     * reply carries an error code. A JSON failure midway keeps the entries already added.
     */
    BaiduPCSActionInfo.PCSListInfoResponse list(String path, String by, String order) {
        BaiduPCSActionInfo.PCSListInfoResponse ret = new BaiduPCSActionInfo.PCSListInfoResponse();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "list"));
        params.add(new BasicNameValuePair("access_token", getAccessToken()));
        params.add(new BasicNameValuePair("path", path));
        params.add(new BasicNameValuePair("by", by));
        params.add(new BasicNameValuePair("order", order));
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + buildParams(params);

        CloudDebugger.i(TAG, "list " + path);
        PCSRawHTTPResponse response = sendHttpRequest(new HttpGet(url));
        // Set first so that a total failure still reports why; a successful read replaces status
        // entirely.
        ret.status.message = response.message;
        if (response.response != null) {
            try {
                JSONObject json = readJson(response.response);
                ret.status = parseSimplefiedResponse(json);
                JSONArray list = json.optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    ret.list.add(parseCommonFileInfo(list.getJSONObject(i)));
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
