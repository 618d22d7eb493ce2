// Stand-in for the AIDL interface of the ROM's DLNA service (action com.android.dlna.service.command),
// which lists the renderer devices on the network and pushes a file to one of them; stubs.dlna.DlnaService
// answers it here. asInterface gives a working proxy for a binder of this interface.
package com.android.dlna.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IDlnaService extends IInterface {
    List<String> getDlnaDeviceList() throws RemoteException;

    int getDeviceID() throws RemoteException;

    int getDlnaMode() throws RemoteException;

    void setDlnaMode(int mode) throws RemoteException;

    boolean isDlnaAuto() throws RemoteException;

    void play(String path, int mimeType, int device) throws RemoteException;

    void stop() throws RemoteException;

    public static abstract class Stub extends Binder implements IDlnaService {
        private static final String DESCRIPTOR = "com.android.dlna.service.IDlnaService";
        static final int TRANSACTION_getDlnaDeviceList = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getDeviceID = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDlnaMode = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setDlnaMode = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isDlnaAuto = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDlnaService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDlnaService) return (IDlnaService) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= TRANSACTION_getDlnaDeviceList && code <= TRANSACTION_stop) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_getDlnaDeviceList:
                    reply.writeNoException();
                    reply.writeStringList(getDlnaDeviceList());
                    return true;
                case TRANSACTION_getDeviceID:
                    reply.writeNoException();
                    reply.writeInt(getDeviceID());
                    return true;
                case TRANSACTION_getDlnaMode:
                    reply.writeNoException();
                    reply.writeInt(getDlnaMode());
                    return true;
                case TRANSACTION_setDlnaMode:
                    setDlnaMode(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isDlnaAuto:
                    reply.writeNoException();
                    reply.writeInt(isDlnaAuto() ? 1 : 0);
                    return true;
                case TRANSACTION_play:
                    play(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    stop();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDlnaService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public List<String> getDlnaDeviceList() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDlnaDeviceList, request());
                List<String> list = reply.createStringArrayList();
                reply.recycle();
                return list;
            }

            @Override
            public int getDeviceID() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDeviceID, request());
                int id = reply.readInt();
                reply.recycle();
                return id;
            }

            @Override
            public int getDlnaMode() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDlnaMode, request());
                int mode = reply.readInt();
                reply.recycle();
                return mode;
            }

            @Override
            public void setDlnaMode(int mode) throws RemoteException {
                Parcel data = request();
                data.writeInt(mode);
                call(TRANSACTION_setDlnaMode, data).recycle();
            }

            @Override
            public boolean isDlnaAuto() throws RemoteException {
                Parcel reply = call(TRANSACTION_isDlnaAuto, request());
                boolean auto = reply.readInt() != 0;
                reply.recycle();
                return auto;
            }

            @Override
            public void play(String path, int mimeType, int device) throws RemoteException {
                Parcel data = request();
                data.writeString(path);
                data.writeInt(mimeType);
                data.writeInt(device);
                call(TRANSACTION_play, data).recycle();
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop, request()).recycle();
            }
        }
    }
}
