/*
 * Defines a binder interface with a synchronous call, transfer, which fills the caller's reply
 * Bundle, and a one-way call, transferAsync. Stub is the receiving side: onTransact checks the
 * interface token, reads an optional Bundle and dispatches to the implementation. Proxy is the
 * calling side: it writes the same layout of token, 0 or 1 presence flag and Bundle, and falls
 * back to a registered default implementation when transact returns false. asInterface returns the
 * local object within the same process and a Proxy otherwise.
 */
package cn.dradaria.trafficcontrol.interfaces;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * interface implemented by server to help client transfer data and perform
 * certain cmd.
 */

public interface IDataTransfer extends IInterface {

    void transfer(Bundle data, Bundle reply) throws RemoteException;

    void transferAsync(Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IDataTransfer {
        /**
         * Must be identical on both sides: writeInterfaceToken and enforceInterface compare it,
         * and attachInterface registers it for queryLocalInterface.
         */
        private static final String DESCRIPTOR
                = "cn.dradaria.trafficcontrol.interfaces.IDataTransfer";

        /**
         * Transaction codes that Proxy and onTransact must agree on; an unknown code falls through
         * to super.onTransact.
         */
        static final int TRANSACTION_transfer = 1;
        static final int TRANSACTION_transferAsync = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDataTransfer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // Within the same process, queryLocalInterface returns the Stub itself and calls
                // skip parceling; otherwise a Proxy wraps the remote binder.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin != null && iin instanceof IDataTransfer
                        ? (IDataTransfer) iin : new Proxy(obj);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            Bundle _arg1;
            switch (code) {
                case TRANSACTION_transfer:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }

                    // The reply Bundle is always created and written after a flag of 1, so
                    // Proxy.transfer always finds a Bundle to read.
                    Bundle _arg2 = new Bundle();
                    this.transfer(_arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_transferAsync:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }

                    // A one-way call has no reply, so nothing is written back.
                    this.transferAsync(_arg1);
                    return true;
                // Answers a remote request for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Only the first non-null implementation is kept; later calls return false and leave it in
         * place.
         */
        public static boolean setDefaultImpl(IDataTransfer impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IDataTransfer getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IDataTransfer {
            private IBinder mRemote;
            /**
             * Shared by every proxy; used only when transact returns false.
             */
            public static IDataTransfer sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void transfer(Bundle data, Bundle reply)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.mRemote.transact(
                            Stub.TRANSACTION_transfer, _data, _reply, 0);
                    // readException rethrows an exception written by the remote side. The result
                    // is then read into the caller's reply Bundle, which must therefore be
                    // non-null.
                    if (_status || getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            reply.readFromParcel(_reply);
                        }
                        return;
                    }

                    getDefaultImpl().transfer(data, reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void transferAsync(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // A one-way call gets no reply parcel.
                    boolean _status = this.mRemote.transact(
                            Stub.TRANSACTION_transferAsync, _data, null, IBinder.FLAG_ONEWAY);
                    // When transact reports failure and a default exists, the same call is made on
                    // the default instead.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().transferAsync(data);
                        return;
                    }
                } finally {
                    _data.recycle();
                }

            }
        }
    }

    /**
     * No-op implementation: both calls do nothing and asBinder returns null.
     */
    class Default implements IDataTransfer {
        public void transfer(Bundle data, Bundle reply) throws RemoteException {
        }

        public void transferAsync(Bundle data) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
