/*
 * Two public string constants that hold the same tag value.
 */
package com.oppo.statistics.util;

public class ConstantsUtil {

    static public final String TAG = "NearMeStatistics";
    static public final String LOG_TAG = "NearMeStatistics";
}
