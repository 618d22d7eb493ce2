/*
 * Defines a Binder interface with three callbacks that take no arguments and each return a
 * boolean, plus the Stub and Proxy pair that carries those calls between processes. A caller
 * holding an IBinder goes through Stub.asInterface. That returns the Stub object itself when it
 * lives in the same process, and otherwise wraps the binder in a Proxy. Proxy methods write the
 * descriptor token, send a blocking transaction with the method's code and decode the reply int as
 * the boolean. Stub.onTransact checks the token, calls the matching abstract method and writes the
 * result back.
 */
package com.oppo.speechassist.engine.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeechSynthesizerListener extends IInterface {
    boolean onCompletedSynthesize() throws RemoteException;

    boolean onInterrupted() throws RemoteException;

    boolean onStartSynthesize() throws RemoteException;

    public static abstract class Stub extends Binder implements ISpeechSynthesizerListener {
        private static final String DESCRIPTOR = "com.oppo.speechassist.engine.service.ISpeechSynthesizerListener";
        /**
         * Transaction codes. Proxy and onTransact use the literals 1, 2 and 3 directly, so
         * changing a value here alone does not change which call a code reaches.
         */
        static final int TRANSACTION_onCompletedSynthesize = 3;
        static final int TRANSACTION_onInterrupted = 2;
        static final int TRANSACTION_onStartSynthesize = 1;

        private static class Proxy implements ISpeechSynthesizerListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public boolean onStartSynthesize() throws RemoteException {
                // The result starts true and becomes false only on a reply int of 0, so any
                // non-zero int reads as true, the same decoding the other two methods use.
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 makes this a two-way call: the thread blocks until the remote
                    // onTransact has written the reply.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows any exception the remote side recorded before the result is read.
                    // It must come before readInt because the status is written ahead of the int.
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean onInterrupted() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }

            public boolean onCompletedSynthesize() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when caller and implementation share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeechSynthesizerListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object that does not implement this interface is wrapped in a Proxy rather
            // than cast.
            if (iin == null || !(iin instanceof ISpeechSynthesizerListener)) {
                return new Proxy(obj);
            }
            return (ISpeechSynthesizerListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                case 1:
                    // enforceInterface throws a SecurityException when the incoming token does not
                    // match DESCRIPTOR, so the callback is not run.
                    data.enforceInterface(DESCRIPTOR);
                    _result = onStartSynthesize();
                    reply.writeNoException();
                    // The boolean travels as int 1 or 0, which Proxy reads back with a non-zero
                    // test.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    _result = onInterrupted();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    _result = onCompletedSynthesize();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                // interface descriptor query
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
