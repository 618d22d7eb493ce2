package com.oppo.gallery3d;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Runs another app's stand-in service from stubs/ and answers binds to its action with it, as the system does. */
public class StandIns {
    public static <T extends Service> T bind(Context context, String action, Class<T> service) {
        T running = Robolectric.setupService(service);
        Intent intent = new Intent(action);
        Shadows.shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, service), running.onBind(intent));
        return running;
    }
}
