// Stand-in for the voice assistant app's AIDL interface ISpeechService (package com.oppo.speechassist.engine.service).
// Its Stub is a binder of this process: the assistant stand-in runs in the app's process here.
package com.oppo.speechassist.engine.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISpeechService extends IInterface {
    ISpeechServiceBinder generateSpeechServiceBinder(ISpeechBinderInfo info) throws RemoteException;

    public static abstract class Stub extends Binder implements ISpeechService {
        private static final String DESCRIPTOR = "com.oppo.speechassist.engine.service.ISpeechService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeechService asInterface(IBinder obj) {
            return obj == null ? null : (ISpeechService) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
