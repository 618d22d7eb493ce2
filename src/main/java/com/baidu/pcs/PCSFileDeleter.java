/*
 * Deletes files from a gallery on the server. A single delete splits a "gallery/file" path and
 * puts everything in the query string of a POST. A batch delete puts the gallery in the query and
 * the file names in a form-encoded body. Both return the parsed response, or a default one when
 * the input is rejected or no reply comes back.
 */
package com.baidu.pcs;

import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.common.tools.CloudDebugger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

class PCSFileDeleter extends BaiduPCSActionBase {
    private static final String TAG = "PCSFileDeleter";

    public PCSSimplefiedResponse deleteFile(String path) {
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();        

        String gallery = null;
        String fileName = null;
        if (path == null  || path.length() <= 0) {
            return ret;
        }
        
        // Splits at the first slash, so "album/sub/a.jpg" gives gallery "album" and file
        // "sub/a.jpg". A path with no slash leaves both null and is rejected. "/a.jpg" gives an
        // empty gallery and "album/" gives an empty file name, so both are rejected too.
        int index = path.indexOf('/');
        if (index >= 0) {
            fileName = path.substring(index + 1);
            gallery = path.substring(0, index);
        } 
        
        if (fileName == null  || gallery == null 
                || fileName.length() <= 0
                || gallery.length() <= 0) {
            return ret;
        }
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("access_token", getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("gallery_name", gallery));
        nameValuePairs.add(new BasicNameValuePair("file_name", fileName));
        String url = "http://cloudpic.example/DeleteFile?" + buildParams(nameValuePairs);
        CloudDebugger.i(TAG, "deleteFile");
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
    
    /**
     * A null gallery, a null list or an empty list returns the default response with no request
     * sent. An empty gallery string is not rejected here.
     */
    public PCSSimplefiedResponse deleteFiles(String gallery, List<String> fileList) {
        PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
        if (gallery == null  || fileList == null 
                || fileList.size() <= 0) {
            return ret;
        }

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("access_token", getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("gallery_name", gallery));
        String url = "http://cloudpic.example/DeleteFileList?" + buildParams(nameValuePairs);
        CloudDebugger.i(TAG, "deleteFiles");
        
        // The file names go in the request body rather than the URL, built by
        // buildBodyParamsWithList with the name "param".
        List<NameValuePair> params = buildBodyParamsWithList(fileList, "param");
        HttpPost httppost = new HttpPost(url);
        try {
            // If the JVM does not accept the "utf8" charset name, no request is sent and the
            // exception message becomes the response message.
            httppost.setEntity(new UrlEncodedFormEntity(params, "utf8"));
        
            PCSRawHTTPResponse httpResponse = sendHttpRequest(httppost);
            if (httpResponse != null) {
                ret.message = httpResponse.message;

                if (httpResponse.response != null) {
                    ret = parseSimplefiedResponse(httpResponse.response);
                }
            }
        } catch (UnsupportedEncodingException e) {
            ret.message = e.getMessage();
        }
        return ret;
    }
}
