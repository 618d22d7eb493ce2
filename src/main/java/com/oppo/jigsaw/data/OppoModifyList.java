/*
 * Feature switches read by other classes; every flag is true except SUPPORT_WIDE_WALLPAPER. They
 * are static final boolean constants, so javac inlines them into the classes that read them and
 * may drop code guarded by a false value. Changing a flag therefore needs every reading class to
 * be recompiled.
 */
package com.oppo.jigsaw.data;

/**
 *OPPO修改定制功能地方统计。
 */
public class OppoModifyList {
    
    /**屏蔽纯音视频。*/
    public static final boolean DISABLE_VIDEO_SUPPORT = true;
    
    public static final boolean DISABLE_NATIVE_WIDGET = true;
    
    public static final boolean WHITE_BACKGROUND = true;
    
    public static final boolean ALWAYS_BACK = true;
    
    /**全局取消全屏展示。*/
    public static final boolean ALWAYS_NO_FULLSCREEN = true;
    
    /**屏蔽删除cloud云相册。*/
    public static final boolean DISABLE_DELETE_CLOUD_ALBUMS = true;
    
    public static final boolean CACHE_SUPPORT_TIME = true;
    
    /**单图imageview中过渡显示动画。*/
    public static final boolean TRANSLATE_ANIMATION = true;

    public static final boolean DISABLE_APIS_SINCE_JB = true;
    
    public static final boolean USE_DB_HIDE = true;
    
    /**显示状态栏。*/
    public static final boolean SHOW_STATE_BAR = true;
    
    public static final boolean USE_NO_PHOTO_HIPS = true;
    
    public static final boolean SINGLE_PHOTO_CONTENT_LISTENER = true;
    
    public static final boolean USE_OPPO_CAMERA_ALBUM = true;
	
    /**飞跃切换网格模式。*/
	public static final boolean FLING_SWITCH_MODE = true;
	
	/**UDP 图片自动旋转功能。*/
	public static final boolean ROTATE_DETECTOR_ENABLE = true;

	/**加上前缀VendorEdit。*/
	public static final boolean VENDOR_EDIT = true;
	
	public static final boolean ALL_IMAGE_SUPPORT_ROTATE = true;

	/**增加宽图壁纸设置接口。*/
	public static final boolean SUPPORT_WIDE_WALLPAPER = false;
}
