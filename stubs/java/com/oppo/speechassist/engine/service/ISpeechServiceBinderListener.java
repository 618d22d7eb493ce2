// Stand-in for the voice assistant app's AIDL interface ISpeechServiceBinderListener (package com.oppo.speechassist.engine.service).
// Its Stub is a binder of this process: the assistant stand-in runs in the app's process here.
package com.oppo.speechassist.engine.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISpeechServiceBinderListener extends IInterface {
    void onError(int errorno) throws RemoteException;

    void onLoss(boolean touch) throws RemoteException;

    void onSuccess() throws RemoteException;

    void onFree() throws RemoteException;

    public static abstract class Stub extends Binder implements ISpeechServiceBinderListener {
        private static final String DESCRIPTOR = "com.oppo.speechassist.engine.service.ISpeechServiceBinderListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeechServiceBinderListener asInterface(IBinder obj) {
            return obj == null ? null : (ISpeechServiceBinderListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
