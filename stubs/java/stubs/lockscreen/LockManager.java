// Stand-in for the lock-screen app (package com.oppo.lockmanager), whose files folder keeps the lock
// screen's wallpaper as keyguardwallpaper.png. On android.intent.action.OPPO_KEGUARD_WALLPAPER_CHANGED
// it loads that file again, as the lock screen does, into wallpaper.
package stubs.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class LockManager extends BroadcastReceiver {
    public static final String PACKAGE = "com.oppo.lockmanager";
    public static final String WALLPAPER_CHANGED = "android.intent.action.OPPO_KEGUARD_WALLPAPER_CHANGED";
    public volatile Bitmap wallpaper;

    public static File wallpaperFile(Context context) throws PackageManager.NameNotFoundException {
        return new File(context.createPackageContext(PACKAGE, 0).getFilesDir(), "keyguardwallpaper.png");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            wallpaper = BitmapFactory.decodeFile(wallpaperFile(context).getPath());
        } catch (PackageManager.NameNotFoundException e) {
            wallpaper = null;
        }
    }
}
