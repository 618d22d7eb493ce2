/*
 * Holds the integer codes for cloud album user actions and reports one as a statistics event on
 * each addUserAction call. The codes are plain constants, and callers pass one together with a
 * context.
 */
package com.oppo.cloud;

import android.content.Context;

import com.oppo.statistics.NearMeStatistics;

public class CloudUserActionStatistics {
    /**
     * Each code's first five digits equal CLOUD_ALBUM_APP_ID, followed by a four-digit number.
     * Event names are these values as decimal strings, so changing a value changes the event name
     * that is reported.
     */
    public static final int USER_ACTION_ENTER_CLOUD_PAGE = 200080001;
    public static final int USER_ACTION_UPLOAD = 200080002;
    public static final int USER_ACTION_DOWNLOAD = 200080003;
    public static final int USER_ACTION_DELETE = 200080004;
    public static final int USER_ACTION_WIFI_AUTO_UPLOAD = 200080005;
    public static final int USER_ACTION_ENTER_TRANSFER_PAGE = 200080006;
    public static final int USER_ACTION_PAUSE_TASK = 200080007;
    public static final int USER_ACTION_RESUME_TASK = 200080008;
    public static final int USER_ACTION_REMOVE_TASK = 200080009;
    public static final int USER_ACTION_REFRESH_LIST_MANUALLY = 200080010;
    public static final int USER_ACTION_REMOVE_ALL_TASKS = 200080011;
    public static final int USER_ACTION_PAUSE_ALL_TASKS = 200080012;
    public static final int USER_ACTION_RESUME_ALL_TASKS = 200080013;
    public static final int USER_ACTION_LAUNCH_LOCAL = 200080014;
    public static final int USER_ACTION_CLICK_UPLOAD = 200080016;
    public static final int USER_ACTION_CREATE_FLODER_DIRECT = 200080017;
    public static final int USER_ACTION_DELETE_FOLDER = 200080018;
    public static final int USER_ACTION_DOWNLOAD_FOLDER = 200080019;
    public static final int USER_ACTION_CLICK_DOWNLOAD_FILE = 200080020;
    public static final int USER_ACTION_CLICK_UPLOAD_FILE = 200080021;
    public static final int USER_ACTION_CLICK_DELETE_FILE = 200080022;
    public static final int USER_ACTION_CREATE_FOLDER_SECOND = 200080023;
    public static final int USER_ACTION_CLICK_SETTING = 200080024;
    public static final int USER_ACTION_UPLOAD_FOLDER = 200080025;
    public static final int USER_ACTION_UPLOAD_FILES = 200080026;
    public static final int USER_ACTION_UPLOAD_BIGPHOTO = 200080027;
    public static final int USER_ACTION_DELETE_CLOUD_BIGPHOTO = 200080028;
    public static final int USER_ACTION_DOWNLOAD_CLOUD_BIGPHOTO = 200080029;
    public static final int USER_ACTION_UPLOAD_TIMESHAFTPAGE = 200080030;

    private static final int CLOUD_ALBUM_APP_ID = 20008;

    public static void launchClickAgent(Context mContext){
    }

    /**
     * Sends the action code as its decimal string, with an empty string and the numbers 1 and 0,
     * to the statistics library's onEvent. For example, USER_ACTION_REMOVE_TASK is reported under
     * the name "200080009".
     */
    public static void addUserAction(Context mContext, int userActionID) {
        NearMeStatistics.onEvent(mContext, String.valueOf(userActionID), "", 1, 0);
 }

}
