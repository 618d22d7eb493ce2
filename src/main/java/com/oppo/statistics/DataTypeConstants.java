/*
 * Holds five distinct int codes, 1000 through 1004, each bound to a data-type name.
 */
package com.oppo.statistics;

public class DataTypeConstants {
    public static final int APP_LOG = 1002;
    public static final int APP_START = 1000;
    public static final int EXCEPTION = 1004;
    public static final int PAGE_VISIT = 1003;
    public static final int USER_ACTION = 1001;
}
