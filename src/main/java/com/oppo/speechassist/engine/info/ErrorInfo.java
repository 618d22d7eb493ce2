/*
 * Holds integer error codes as constants and has no logic. Recognition codes mostly start at
 * 0x10001, voiceprint (IVP) codes start at 0x20001, and SPEECH_RECORD_TOO_SHORT lies outside both
 * ranges.
 */
package com.oppo.speechassist.engine.info;

/**
 * 与语音识别相关的错误码
 */
public class ErrorInfo {
    public static final int SPEECH_NETWORK_TIMEOUT = 0x10001;        //连接超时，请检查网络设置并稍后重试
    public static final int SPEECH_NO_INPUT = 0x10002;               //未检测到有效的语音，请对着手机讲话
    public static final int SPEECH_NO_MATCH = 0x10003;               //无法识别您所说的话
    public static final int SPEECH_SERVICE_EXPECTION = 0x10004;      //服务器遇到技术故障，请稍后重试
    public static final int SPEECH_INPUT_TIMEOUT = 0x10008;          //输入超时，请检查网络设置并稍后重试
    public static final int SPEECH_ENGINE_BUSY = 0x10009;            //语音引擎忙，请稍后重试
    public static final int SPEECH_SERVICE_EXCEPTION_UNACCESS = 0x10006;   //因为某种原因，语音引擎暂时无法访问，请稍后重试
    public static final int SPEECH_RECOGNIZER_NOT_INIT = 0x10007;    //服务器遇到技术故障，请稍后重试，原音识别的引擎没有初始化
    public static final int SPEECH_RECORD_TOO_SHORT = 0x2B5E;        //录音太短,本地识别时候返回
    public static final int SPEECH_DEVICE_OCCUPIED = 0x10005;        //录音设备被占用错误码
    
    
    /**
     * These codes run from MARK_IVP + 1 to MARK_IVP + 7 and are not listed in numeric order: LOWER
     * is 3 and TOO_SHORT is 4.
     */
    public static final int SPEECH_IVP_INVCALL = 0x20001;     //无效请求
    public static final int SPEECH_IVP_CUT = 0x20002;         //截短
    public static final int SPEECH_IVP_TOO_SHORT = 0x20004;   //输入太短
    public static final int SPEECH_IVP_LOWER = 0x20003;       //低于用户下限
    public static final int SPEECH_IVP_NOT_ENOUGH = 0x20005;  //指纹需要更新
    public static final int SPEECH_IVP_ENOUGH = 0x20006;      //已满足更新条件
    public static final int SPEECH_IVP_NOT_MATCH = 0x20007;   //不匹配
    
    /**
     * Despite the IVP prefix it is numbered in the 0x10000 range, so it does not carry the
     * MARK_IVP bit.
     */
    public static final int SPEECH_IVP_RES = 0x10010;         //资源错误
    
    /**
     * The codes 0x20001 to 0x20007 are offsets from this base; for example, SPEECH_IVP_NOT_MATCH
     * is 0x20000 + 7.
     */
    public static final int MARK_IVP = 0x20000;//错误码基数
}
