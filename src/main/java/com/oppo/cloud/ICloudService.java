/*
 * Defines one Binder call, addJob, that hands a job kind, a list of paths and an extra string to a
 * cloud service, which may live in another process. Stub is the receiving side: onTransact unpacks
 * the parcel and calls the service's own addJob. Proxy is the calling side: it writes the same
 * fields in the same order and sends them with TRANSACTION_addJob. asInterface picks between the
 * two, so callers always work with an ICloudService.
 */
package com.oppo.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICloudService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public abstract class Stub extends Binder implements ICloudService {
        private static final String DESCRIPTOR = "com.oppo.cloud.ICloudService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object when the
            // caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICloudService interface, generating a proxy if needed.
         */
        public static ICloudService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process caller gets the object itself, and the call skips parcel marshalling.
            if (((iin != null) && (iin instanceof ICloudService))) {
                return ((ICloudService)iin);
            }
            return new ICloudService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addJob:
                    // Parcels whose interface token does not match DESCRIPTOR are rejected; the
                    // reads then follow the Proxy's write order of int, string list, string.
                    data.enforceInterface(DESCRIPTOR);
                    int kind = data.readInt();
                    List<String> pathList = data.createStringArrayList();
                    String extraInfo = data.readString();
                    this.addJob(kind, pathList, extraInfo);
                    // Marks the call as finished without an exception, which the caller's
                    // readException expects.
                    reply.writeNoException();
                    return true;
                default:
            }
            // Unknown codes are left to the Binder base class.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICloudService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void addJob(int kind, List<String> pathList, String extraInfo)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    _data.writeStringList(pathList);
                    _data.writeString(extraInfo);
                    mRemote.transact(TRANSACTION_addJob, _data, _reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // The pooled parcels are returned in finally, so they are released even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_addJob = IBinder.FIRST_CALL_TRANSACTION;

    }

    public void addJob(int kind, List<String> pathList, String extraInfo) throws RemoteException;

}
