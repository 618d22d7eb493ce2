// Stand-in for the voice assistant app's AIDL interface ISpeechServiceBinder (package com.oppo.speechassist.engine.service).
// Its Stub is a binder of this process: the assistant stand-in runs in the app's process here.
package com.oppo.speechassist.engine.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISpeechServiceBinder extends IInterface {
    void bindHandler(ISpeechServiceBinderListener listener) throws RemoteException;

    void unBindHandler() throws RemoteException;

    boolean isBound() throws RemoteException;

    void startAwaitingWakedWithScene(IAwaitingWakeListener listener, int scene) throws RemoteException;

    void stopAwaitingWaked(IAwaitingWakeListener listener) throws RemoteException;

    public static abstract class Stub extends Binder implements ISpeechServiceBinder {
        private static final String DESCRIPTOR = "com.oppo.speechassist.engine.service.ISpeechServiceBinder";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeechServiceBinder asInterface(IBinder obj) {
            return obj == null ? null : (ISpeechServiceBinder) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
