/*
 * Five distinct integer codes, 1 to 5, naming kinds of statistics records.
 */
package com.oppo.statistics.data;

public class DataConstants {

    public static final int TYPE_APP_START = 1;
    public static final int TYPE_USER_ACTION = 2;
    public static final int TYPE_PAGE_VISIT = 3;
    public static final int TYPE_APP_LOG = 4;
    public static final int TYPE_EXCEPTION = 5;
}
