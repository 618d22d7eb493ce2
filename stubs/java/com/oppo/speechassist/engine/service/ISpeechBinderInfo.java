// Stand-in for the voice assistant app's AIDL interface ISpeechBinderInfo (package com.oppo.speechassist.engine.service).
// Its Stub is a binder of this process: the assistant stand-in runs in the app's process here.
package com.oppo.speechassist.engine.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.oppo.speechassist.engine.info.EngineTypeSet;

public interface ISpeechBinderInfo extends IInterface {
    String getName() throws RemoteException;

    int getLevel() throws RemoteException;

    boolean isTransient() throws RemoteException;

    EngineTypeSet initType() throws RemoteException;

    public static abstract class Stub extends Binder implements ISpeechBinderInfo {
        private static final String DESCRIPTOR = "com.oppo.speechassist.engine.service.ISpeechBinderInfo";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeechBinderInfo asInterface(IBinder obj) {
            return obj == null ? null : (ISpeechBinderInfo) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
