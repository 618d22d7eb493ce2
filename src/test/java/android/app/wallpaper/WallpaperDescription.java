package android.app.wallpaper;

/**
 * A type of SDK 36 that Robolectric's WallpaperManager shadow names in a method; android-all 15 lacks it,
 * so without it WallpaperManager cannot load at SDK 35.
 */
public final class WallpaperDescription {
}
