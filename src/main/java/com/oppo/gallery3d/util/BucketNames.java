/*
 * Holds two public string constants, the names Imported and Download.
 */
package com.oppo.gallery3d.util;

public class BucketNames {
    
    public static final String IMPORTED = "Imported";

    public static final String DOWNLOAD = "Download";
}
