// Stand-in for the voice assistant app's AIDL interface IAwaitingWakeListener (package com.oppo.speechassist.engine.service).
// Its Stub is a binder of this process: the assistant stand-in runs in the app's process here.
package com.oppo.speechassist.engine.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.oppo.speechassist.engine.info.RecognizeResult;

public interface IAwaitingWakeListener extends IInterface {
    boolean onStartAwaitingWaked() throws RemoteException;

    boolean onStopAwaitingWaked() throws RemoteException;

    boolean onWakedSucess(RecognizeResult result) throws RemoteException;

    boolean onError(int errorno) throws RemoteException;

    public static abstract class Stub extends Binder implements IAwaitingWakeListener {
        private static final String DESCRIPTOR = "com.oppo.speechassist.engine.service.IAwaitingWakeListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAwaitingWakeListener asInterface(IBinder obj) {
            return obj == null ? null : (IAwaitingWakeListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
