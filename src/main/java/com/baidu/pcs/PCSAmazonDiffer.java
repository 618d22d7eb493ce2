/*
 * Sends the access token and a record as query parameters in a GET request and turns the reply
 * into a diff response.
 */
package com.baidu.pcs;

import com.baidu.pcs.BaiduPCSActionInfo.PCSAmoazonDiffResponse;
import com.baidu.pcs.common.tools.CloudDebugger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

class PCSAmazonDiffer extends BaiduPCSActionBase{
    private static final String TAG = "PCSAmazonDiffer";
    private static final String KEY_RECORD = "record";
    
    /**
     * A null record is sent as the literal text "null". With no HTTP response, ret stays the empty
     * default. With a response but no body, only its message is copied. With a body, the parsed
     * object replaces ret entirely.
     */
    public PCSAmoazonDiffResponse diff(String record) {
        PCSAmoazonDiffResponse ret = new PCSAmoazonDiffResponse();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("access_token", getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair(KEY_RECORD, record == null ?"null":record));
        String url = "http://cloudpic.example/QueryDiff?" + buildParams(nameValuePairs);
        CloudDebugger.i(TAG, "diff");
        
        HttpGet httpget = new HttpGet(url);

        PCSRawHTTPResponse httpResponse = sendHttpRequest(httpget);

        if (httpResponse != null) {
            ret.status.message = httpResponse.message;

            if (httpResponse.response != null) {
                ret = parseAmazonDiffResponse(httpResponse.response);
            }
        }

        return ret;
    
    }
}
