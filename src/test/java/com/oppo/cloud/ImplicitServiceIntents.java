package com.oppo.cloud;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Starts the app's service as the system does for the manifest's target (19): by action, and with
 * a copy of the intent taken at the call, so the caller may reuse its extras afterwards. Binding by
 * an action that no installed service answers fails, as on a phone without that app.
 * Robolectric refuses implicit service intents at every target, keeps the caller's intent and
 * connects every bind.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceIntents extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        if (service.getComponent() == null && service.getPackage() == null && RuntimeEnvironment
                .getApplication().getPackageManager().resolveService(service, 0) == null) {
            return false;
        }
        return super.bindService(service, connection, flags);
    }

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        Parcel parcel = Parcel.obtain();
        service.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return super.startService(copy);
    }
}
