package com.oppo.gallery3d;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import stubs.lockscreen.LockManager;

/** Other apps' stand-ins from stubs/, set up as the system would run them. */
public class StandIns {
    /** Installs the lock-screen app stand-in, listening for its wallpaper broadcast. */
    public static LockManager lockManager(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = LockManager.PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = LockManager.PACKAGE;
        info.applicationInfo.targetSdkVersion = 19; // an app of the phone's own release, which shares its files
        info.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), LockManager.PACKAGE).getPath();
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        LockManager lockManager = new LockManager();
        context.getApplicationContext().registerReceiver(lockManager, new IntentFilter(LockManager.WALLPAPER_CHANGED));
        return lockManager;
    }

    /** Runs a stand-in service and answers binds to its action with it. */
    public static <T extends Service> T bind(Context context, String action, Class<T> service) {
        T running = Robolectric.setupService(service);
        Intent intent = new Intent(action);
        ComponentName name = new ComponentName(context, service);
        ShadowPackageManager packages = Shadows.shadowOf(context.getPackageManager());
        packages.addServiceIfNotPresent(name);
        packages.addIntentFilterForService(name, new IntentFilter(action));
        Shadows.shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, name, running.onBind(intent));
        return running;
    }
}
