/*
 * Creates and cancels share links for a remote path by sending HTTPS GET requests to the PCS share
 * command, with method set to create or cancel, plus the access token and the path. Both methods
 * build the query with buildParams, send it through the inherited sendHttpRequest and turn the
 * reply into a result object. A null or empty path sends nothing and returns a default result
 * object.
 */
package com.baidu.pcs;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BaiduPCSFileLink extends BaiduPCSActionBase
{
    private static final String COMMAND_SHARE = "share";

    private static final String VALUE_METHOD_CREATE = "create";
    private static final String VALUE_METHOD_CANCEL = "cancel";

    /**
     * 为指定路径创建分享链接
     * 
     * @param path
     *            要分享的绝对路径
     * @return 创建结果，成功时 links 中含有返回的第一个链接
     */
    public BaiduPCSActionInfo.PCSFileLinkResponse createFileLink(String path)
    {
        BaiduPCSActionInfo.PCSFileLinkResponse ret = new BaiduPCSActionInfo.PCSFileLinkResponse();

        // A null or empty path skips the request entirely, so the caller gets a freshly built
        // response with its default status.
        if(path != null && path.length() > 0){
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();        
            params.add(new BasicNameValuePair("method", VALUE_METHOD_CREATE));
            params.add(new BasicNameValuePair("access_token", this.getAccessToken()));
            params.add(new BasicNameValuePair("path", path));
            
            String url = "https://pcs.baidu.com/rest/2.0/pcs/" + COMMAND_SHARE + "?" + buildParams(params);
            HttpGet httpget = new HttpGet(url);
            BaiduPCSActionBase.PCSRawHTTPResponse response = sendHttpRequest(httpget);
    
            if(response != null && response.response != null){
                // The transport message is stored first so it is still reported if the body is
                // empty or cannot be parsed; a parsed JSON body then replaces the whole status.
                ret.status.message = response.message;
                try{
                    String json = EntityUtils.toString(response.response.getEntity());
                    if(json != null && json.length() > 0){
                        JSONObject jsonObject = new JSONObject(json);
                        if(jsonObject != null){
                            ret.status = parseSimplefiedResponse(jsonObject);
                            // Links are read only when the parsed error code is 0, and only the
                            // first entry of "list" is kept, so a list of three links yields one.
                            if(ret.status.errorCode == 0){
    							// 取出返回列表中的第一个链接
    							if(jsonObject.has("list"))
    							{
    								JSONArray links = jsonObject.getJSONArray("list");
    								if(links != null && links.length() > 0){
    									// The list is created only when a link is actually found.
    									if(ret.links == null){
    										ret.links = new ArrayList<String>();
    									}
    									ret.links.add(links.getString(0));
    								}
    							}
                            }
                        }
                    }
                }catch(ParseException pe){
                    ret.status.message = pe.getMessage();
                }catch(IOException ioe){
                    ret.status.message = ioe.getMessage();
                }catch(JSONException je){
                    ret.status.message = je.getMessage();
                }
            }
        }
            
        return ret;
    }

    /**
     * 取消指定路径的分享链接
     * 
     * @param file
     *            已分享的绝对路径
     * @return 取消结果
     */
    public BaiduPCSActionInfo.PCSSimplefiedResponse deleteFileLink(String file)
    {
        BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();

        if(file != null && file.length() > 0){
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", VALUE_METHOD_CANCEL));
            params.add(new BasicNameValuePair("access_token", this.getAccessToken()));
            params.add(new BasicNameValuePair("path", file));
        
            String url = "https://pcs.baidu.com/rest/2.0/pcs/" + COMMAND_SHARE + "?" + buildParams(params);
            HttpGet httpget = new HttpGet(url);
        
            BaiduPCSActionBase.PCSRawHTTPResponse response = sendHttpRequest(httpget);
            // The transport message is kept only when there is no HTTP response; otherwise ret is
            // replaced by the object parseSimplefiedResponse builds from the raw response.
            if(response != null) {
                ret.message = response.message;
                if(response.response != null){
                    ret = parseSimplefiedResponse(response.response);
                }
            }
        }

        return ret;
    }
}
