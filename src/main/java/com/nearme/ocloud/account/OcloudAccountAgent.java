/*
 * Static pass-through to AccountAgent that always supplies APP_CODE_OCLOUD, so callers never
 * handle the app code themselves. The query methods return their result directly. The request
 * methods return nothing and leave delivery of the outcome to the Handler the caller passes.
 */
package com.nearme.ocloud.account;

import android.content.Context;
import android.os.Handler;

import com.oppo.service.account.AccountAgent;

public class OcloudAccountAgent {
    /**
     * App的唯一标识：2011
     */
    public static final String APP_CODE_OCLOUD = "2011";

   
    /**
     * 判断是否已登录
     *
     * @return true:表明登录.false:未登录
     */
    public static boolean isLogin(Context context) {
        return AccountAgent.isLogin(context, APP_CODE_OCLOUD);
    }

    /**
     * 查询token
     */
    public static String getTokenByProvider(Context context) {
        // Reads the token synchronously and needs no Handler, unlike reqToken.
        return AccountAgent.getTokenByProvider(context,APP_CODE_OCLOUD);
    }

    /**
     * 查询用户的登录名
     */
    public static String getNameByProvider(Context context) {
        return AccountAgent.getNameByProvider(context,APP_CODE_OCLOUD);
    }
    

    /**
     * 请求令牌，请求结果返回给调用者
     *
     * @param caller  上下文
     * @param handler 指定结果返回线程
     */
    public static void reqToken(Context caller, Handler handler) {
    	AccountAgent.reqToken(caller, handler, APP_CODE_OCLOUD);
    }
    
    
    /**
     * 请求登陆，请求结果返回给调用者
     *
     * @param caller  上下文
     * @param handler 指定结果返回线程
     */
    public static void reqReSignin(Context caller, Handler handler) {
    	AccountAgent.reqReSignin(caller, handler, APP_CODE_OCLOUD);
    }

    /**
     * 强制重新请求令牌
     */
	public static void forceReqToken(Context caller, Handler handler) {
    	// Takes the same arguments as reqToken; the only difference is which AccountAgent method
    	// is called.
    	AccountAgent.forceReqToken(caller, handler,APP_CODE_OCLOUD);
    }
    
    /**
     * 强制重新登录
     */
    public static void forceReqReSignin(Context caller, Handler handler) {
        AccountAgent.forceReqReSignin(caller, handler,APP_CODE_OCLOUD);
    }
    
    public static void jumpToFuc(Context context){
    	// Takes no Handler, so this wrapper gets nothing back from the call.
    	AccountAgent.jumpToFuc(context, APP_CODE_OCLOUD);
    }
}
