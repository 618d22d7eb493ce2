/*
 * Holds a fixed set of build-time boolean switches as public static final constants. Each one is a
 * compile-time constant, so the value is inlined into any class that reads it. Changing a flag
 * therefore takes effect only once every class that uses it is recompiled, and the compiler can
 * drop branches that a false value guards.
 */
package com.oppo.gallery3d.common;

public class OppoModifyList {
  
    public static final boolean VENDOR_EDIT = true;

    public static final boolean ALL_IMAGE_SUPPORT_ROTATE = true;

    public static final boolean CACHE_SUPPORT_TIME = true;

    public static final boolean USE_OPPO_CAMERA_ALBUM = true;

    /**
     * This is one of only three switches set to false, together with SUPPORT_WIDE_WALLPAPER and
     * SWITHER_TILE_SCREENNAIL.
     */
    public static final boolean SHOW_STATE_BAR = false;

    public static final boolean SHOW_STATE_BAR_OVERLAY = true;

    public static final boolean DISABLE_NATIVE_WIDGET = true;

    public static final boolean FLING_SWITCH_MODE = true;

    public static final boolean DISABLE_VIDEO_SUPPORT = true;

    public static final boolean SINGLE_PHOTO_CONTENT_LISTENER = true;

    public static final boolean ALWAYS_BACK = true;
    
    public static final boolean ALWAYS_NO_FULLSCREEN = true;

    public static final boolean USE_NO_PHOTO_HIPS = true;
    
    public static final boolean USE_DB_HIDE = true;

    public static final boolean TRANSLATE_ANIMATION = true;

    public static final boolean ROTATE_DETECTOR_ENABLE = true;
    
    public static final boolean DISABLE_DELETE_CLOUD_ALBUMS = true;   
    
    public static final boolean SUPPORT_WIDE_WALLPAPER = false;
    
    public static final boolean SWITHER_TILE_SCREENNAIL = false;
    
    public static final boolean DISABLE_APIS_SINCE_JB = true;
}
