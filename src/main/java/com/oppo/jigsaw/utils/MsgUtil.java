/*
 * Holds three fixed integer message codes, 1001 to 1003, for share results and OAuth exceptions.
 */
package com.oppo.jigsaw.utils;

public class MsgUtil {

    public final static int MSG_SHARE_SUCCESS = 1001;
    public final static int MSG_SHARE_FAIL = 1002;
    public final static int MSG_OAUTH_EXCEPTION = 1003;
}
