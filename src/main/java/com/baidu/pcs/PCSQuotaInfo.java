/*
 * Reads the account's storage quota from the gallery service. It sends a GET carrying only the
 * access token, reads the reply body as text, and parses the JSON itself rather than through a
 * shared parser. It fills in the total and used values or the error fields.
 */
package com.baidu.pcs;

import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PCSQuotaInfo extends BaiduPCSActionBase {
    private static final String TAG = "PCSQuotaInfo";
    private static final String KEY_TOTAL = "quota";
    private static final String KEY_USED = "used";

    /**
     * The returned response always exists. Its status comes first from the transport message, then
     * from the JSON error fields or quota values, or from an exception's text.
     */
    BaiduPCSActionInfo.PCSQuotaResponse quotaInfo() {
        BaiduPCSActionInfo.PCSQuotaResponse ret = new BaiduPCSActionInfo.PCSQuotaResponse();

        // 生成query参数对
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", getAccessToken()));

        String url = "http://gallery-api.example/QueryCapacity?" + buildParams(params);

        CloudDebugger.i(TAG, "quotaInfo");
        if (url != null && url.length() > 0) {
            HttpGet httpget = new HttpGet(url);

            PCSRawHTTPResponse response = sendHttpRequest(httpget);
            if (response != null) {
                ret.status.message = response.message;
                if (response.response != null) {
                    HttpEntity entity = response.response.getEntity();

                    try {
                        String json = EntityUtils.toString(entity);
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject != null) {
                            // An error_code key takes precedence, so the quota fields are then
                            // ignored. When error_msg is present, it overwrites the transport
                            // message.
                            if (jsonObject.has("error_code")) {
                                ret.status.errorCode = jsonObject.getInt("error_code");
                                if (jsonObject.has("error_msg")) {
                                    ret.status.message = jsonObject.getString("error_msg");
                                }
                            } else {
                                // Only the quota key is checked. If used is missing, getLong
                                // throws a JSONException that is handled below, leaving total set
                                // but errorCode unchanged. If neither error_code nor quota is
                                // present, the status stays at its default.
                                if (jsonObject.has(KEY_TOTAL)) {
                                    ret.total = jsonObject.getLong(KEY_TOTAL);
                                    ret.used = jsonObject.getLong(KEY_USED);
                                    ret.status.errorCode = 0;
                                }
                            }
                        }

                    } catch (ParseException e) {
                        ret.status.message = e.getMessage();
                        CloudDebugger.e(TAG, ret.status.message);
                    } catch (IOException e) {
                        ret.status.message = e.getMessage();
                        CloudDebugger.e(TAG, ret.status.message);
                    } catch (JSONException e) {
                        ret.status.message = e.getMessage();
                        CloudDebugger.e(TAG, ret.status.message);
                    }
                }
            }
        } else {
            ret.status.message = "Invalid Url";
        }
        return ret;
    }
}
