package com.oppo.cloud;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Starts the app's service as the system does for the manifest's target (19): by action, and with
 * a copy of the intent taken at the call, so the caller may reuse its extras afterwards.
 * Robolectric refuses implicit service intents at every target and keeps the caller's intent.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceIntents extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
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
