/*
 * Defines the broker's Binder interface, a server-side Stub and a client-side Proxy. The Proxy
 * writes the DESCRIPTOR token and arguments into pooled Parcels and calls transact. The Stub
 * checks the token, dispatches on the transaction code to the implementation, and writes a
 * no-exception header followed by the result. Nullable parcelables travel behind an int presence
 * marker. Both ends must agree on the codes and on the order in which values are written and read.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISystemAccountBroker extends IInterface {

    /**
     * Written by the Proxy, enforced by the Stub and used as the key for queryLocalInterface, so
     * both ends must use the same string.
     */
    String DESCRIPTOR = "com.platform.sdk.accountbroker.ipc.ISystemAccountBroker";

    int getProtocolVersion() throws RemoteException;

    boolean isAvailable() throws RemoteException;

    AccountBrokerResponseParcel exchange(AccountBrokerRequestParcel request)
            throws RemoteException;

    int getSessionStatus(AccountSessionReferenceParcel session)
            throws RemoteException;

    abstract class Stub extends Binder implements ISystemAccountBroker {

        /**
         * Codes are numbered upward from FIRST_CALL_TRANSACTION in this order; the numbers are
         * part of the wire contract, and reordering them makes calls reach the wrong method in a
         * peer built with the other order.
         */
        static final int TRANSACTION_getProtocolVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isAvailable = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_exchange = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getSessionStatus = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface in the same process return this object
            // directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * For a remote binder a Proxy is created without checking the descriptor, so a binder of a
         * different interface is detected only when the server's enforceInterface fails on the
         * first call.
         */
        public static ISystemAccountBroker asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof ISystemAccountBroker) {
                return (ISystemAccountBroker) iface;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user call codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without it.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getProtocolVersion) {
                int value = getProtocolVersion();
                // writeNoException comes before the value because the Proxy calls readException
                // before reading it.
                reply.writeNoException();
                reply.writeInt(value);
                return true;
            }
            if (code == TRANSACTION_isAvailable) {
                boolean value = isAvailable();
                reply.writeNoException();
                // Booleans travel as an int; the Proxy treats any non-zero value as true.
                reply.writeInt(value ? 1 : 0);
                return true;
            }
            if (code == TRANSACTION_exchange) {
                // A 0 marker from the client yields a null request; in
                // AndroidAccountBrokerServiceDelegate it reaches the resolver, whose
                // requireNonNull throws.
                AccountBrokerResponseParcel value = exchange(_Parcel.readTypedObject(
                        data,
                        AccountBrokerRequestParcel.CREATOR
                ));
                reply.writeNoException();
                // A null result is written as a lone 0 marker and read back as null by the Proxy.
                _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            if (code == TRANSACTION_getSessionStatus) {
                int value = getSessionStatus(_Parcel.readTypedObject(
                        data,
                        AccountSessionReferenceParcel.CREATOR
                ));
                reply.writeNoException();
                reply.writeInt(value);
                return true;
            }
            // Other codes go to Binder's default handling, which returns false for codes it does
            // not recognize.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISystemAccountBroker {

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
            public int getProtocolVersion() throws RemoteException {
                // Parcels come from a pool and are recycled in finally even when transact or
                // readException throws. Flag 0 makes the call synchronous, so it blocks until the
                // service replies.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getProtocolVersion, data, reply, 0);
                    // readException rethrows an exception the service wrote into the reply, such
                    // as a SecurityException from enforceInterface; only after that is the value
                    // read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAvailable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isAvailable, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AccountBrokerResponseParcel exchange(AccountBrokerRequestParcel request)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, request, 0);
                    mRemote.transact(TRANSACTION_exchange, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedObject(
                            reply,
                            AccountBrokerResponseParcel.CREATOR
                    );
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getSessionStatus(AccountSessionReferenceParcel session)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, session, 0);
                    mRemote.transact(TRANSACTION_getSessionStatus, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Writes an int presence marker ahead of each object so null survives the trip: 1 followed by
     * the object's fields, or 0 alone.
     */
    class _Parcel {

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any non-zero marker means an object follows, and the creator must read exactly the
            // fields writeToParcel wrote, in the same order.
            if (parcel.readInt() != 0) return creator.createFromParcel(parcel);
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel,
                T value,
                int flags
        ) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Inert implementation returning version 0, false, null and status 0. Its asBinder returns
     * null, so it cannot be passed to fromBinder, which requires a non-null binder.
     */
    class Default implements ISystemAccountBroker {

        @Override
        public int getProtocolVersion() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isAvailable() throws RemoteException {
            return false;
        }

        @Override
        public AccountBrokerResponseParcel exchange(AccountBrokerRequestParcel request)
                throws RemoteException {
            return null;
        }

        @Override
        public int getSessionStatus(AccountSessionReferenceParcel session)
                throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
