/*
 * Defines a cross-process Binder interface whose calls each take an int, such as a subscription
 * id, slot index or APN id, and return an int, boolean, String, Uri or nothing. Proxy is the
 * caller's side: it writes an interface token and the arguments into a Parcel, sends them under a
 * numbered transaction code, and reads the reply. Stub is the service's side: onTransact checks
 * the token, reads the arguments in the same order, calls the concrete implementation and writes
 * back an exception header followed by the result. asInterface picks between calling a
 * same-process Stub directly and wrapping a remote binder in a Proxy. A process-wide fallback
 * implementation can be installed for transactions the remote side does not handle.
 */
package com.android.internal.telephony;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException. Through a Proxy this covers transport failures and
 * exceptions the service reports back, while a direct same-process call throws whatever the
 * implementation throws.
 */
public interface IDmykTelephony extends IInterface
{
    /**
     * On the wire this sends one int and receives one int. The value is passed through unchanged
     * in both directions, so its meaning is set by the implementing service.
     */
    int getDataState(final int subId) throws RemoteException;
    
    /**
     * Booleans do not cross the Binder as a boolean type. Stub writes 1 or 0 and Proxy treats any
     * nonzero int as true.
     */
    boolean isInternationalNetworkRoaming(final int subId) throws RemoteException;
    
    int getVolteState(final int subId) throws RemoteException;
    
    /**
     * The result may be null. The reply carries an int presence flag before the Uri so that the
     * caller can tell a null Uri from a present one.
     */
    Uri getAPNContentUri(final int apnId) throws RemoteException;
    
    int getSubId(final int slot) throws RemoteException;
    
    int getCellId(final int subId) throws RemoteException;
    
    /**
     * The argument order here, with the boolean before the id, is also the order on the wire. Stub
     * reads the two ints in this order, so swapping the parameters would swap their meaning for
     * remote callers.
     */
    void setVolteState(final boolean enabled, final int subid) throws RemoteException;
    
    int queryLteCtccSimType(final int subid) throws RemoteException;
    
    boolean isServiceStateInService(final int subid) throws RemoteException;
    
    int getSwitchState(final int slotIndex) throws RemoteException;
    
    /**
     * A String result may be null, because Parcel.writeString and readString carry null as a
     * distinct value.
     */
    String getCdmaImsi(final int assocSim) throws RemoteException;
    
    String readMeidFromCsim(final int assocSim) throws RemoteException;
    
    /**
     * This sends an int followed by a String and returns nothing. The caller still waits for the
     * reply, so any exception the service writes back reaches it.
     */
    void writeMeidToCsim(final int assocSim, final String meid) throws RemoteException;
    
    /**
     * An implementation that does nothing and returns zero, false or null from every method. It
     * fits as the argument to Stub.setDefaultImpl when callers should get neutral values rather
     * than no answer.
     */
    public static class Default implements IDmykTelephony
    {
        public int getDataState(final int subId) throws RemoteException {
            return 0;
        }
        
        public boolean isInternationalNetworkRoaming(final int subId) throws RemoteException {
            return false;
        }
        
        public int getVolteState(final int subId) throws RemoteException {
            return 0;
        }
        
        public Uri getAPNContentUri(final int apnId) throws RemoteException {
            // A null Uri here goes through the same path as a missing APN. A Proxy falling back to
            // this class gives callers null rather than an exception.
            return null;
        }
        
        public int getSubId(final int slot) throws RemoteException {
            return 0;
        }
        
        public int getCellId(final int subId) throws RemoteException {
            return 0;
        }
        
        public void setVolteState(final boolean enabled, final int subid) throws RemoteException {
        }
        
        public int queryLteCtccSimType(final int subid) throws RemoteException {
            return 0;
        }
        
        public boolean isServiceStateInService(final int subid) throws RemoteException {
            return false;
        }
        
        public int getSwitchState(final int slotIndex) throws RemoteException {
            return 0;
        }
        
        public String getCdmaImsi(final int assocSim) throws RemoteException {
            return null;
        }
        
        public String readMeidFromCsim(final int assocSim) throws RemoteException {
            return null;
        }
        
        public void writeMeidToCsim(final int assocSim, final String meid) throws RemoteException {
        }
        
        /**
         * Returns null because no binder backs this object. It can therefore be called directly
         * but cannot be sent to another process.
         */
        public IBinder asBinder() {
            return null;
        }
    }
    
    /**
     * The service's base class. A subclass supplies the thirteen methods, and Binder delivers
     * incoming calls to onTransact, which decodes them and invokes those methods on this object.
     */
    public abstract static class Stub extends Binder implements IDmykTelephony
    {
        /**
         * Identifies the interface on the wire. The same literal is written as the token by Proxy,
         * checked by enforceInterface, registered by attachInterface and looked up by asInterface,
         * so every copy must stay identical or calls fail the token check.
         */
        private static final String DESCRIPTOR = "com.android.internal.telephony.IDmykTelephony";
        /**
         * Codes are part of the wire format. Proxy sends these codes and onTransact
         * dispatches on them, so renumbering or reusing one breaks callers built against the old
         * numbering.
         */
        static final int TRANSACTION_getDataState = 1;
        static final int TRANSACTION_isInternationalNetworkRoaming = 2;
        static final int TRANSACTION_getVolteState = 3;
        static final int TRANSACTION_getAPNContentUri = 4;
        static final int TRANSACTION_getSubId = 5;
        static final int TRANSACTION_getCellId = 6;
        static final int TRANSACTION_setVolteState = 7;
        static final int TRANSACTION_queryLteCtccSimType = 8;
        static final int TRANSACTION_isServiceStateInService = 9;
        static final int TRANSACTION_getSwitchState = 10;
        static final int TRANSACTION_getCdmaImsi = 11;
        static final int TRANSACTION_readMeidFromCsim = 12;
        static final int TRANSACTION_writeMeidToCsim = 13;
        
        /**
         * Registering under the descriptor lets queryLocalInterface on this binder return this
         * object. Callers in the same process then skip parceling entirely.
         */
        public Stub() {
            this.attachInterface(this, "com.android.internal.telephony.IDmykTelephony");
        }
        
        /**
         * A null binder gives null. A binder whose local interface is an IDmykTelephony in this
         * process is returned as is, so calls run directly on the service object. Any other
         * binder, usually one from another process, is wrapped in a new Proxy.
         */
        public static IDmykTelephony asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface queryLocalInterface = obj.queryLocalInterface("com.android.internal.telephony.IDmykTelephony");
            // The instanceof test stops a local object registered under the same descriptor but of
            // another type from being cast here.
            if (queryLocalInterface != null && queryLocalInterface instanceof IDmykTelephony) {
                return (IDmykTelephony)queryLocalInterface;
            }
            return new Proxy(obj);
        }
        
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Maps a transaction code back to its method name, for example 7 to "setVolteState". Codes
         * outside 1 to 13, such as 0 or 14, return null.
         */
        public static String getDefaultTransactionName(final int transactionCode) {
            switch (transactionCode) {
                default: {
                    return null;
                }
                case TRANSACTION_writeMeidToCsim: {
                    return "writeMeidToCsim";
                }
                case TRANSACTION_readMeidFromCsim: {
                    return "readMeidFromCsim";
                }
                case TRANSACTION_getCdmaImsi: {
                    return "getCdmaImsi";
                }
                case TRANSACTION_getSwitchState: {
                    return "getSwitchState";
                }
                case TRANSACTION_isServiceStateInService: {
                    return "isServiceStateInService";
                }
                case TRANSACTION_queryLteCtccSimType: {
                    return "queryLteCtccSimType";
                }
                case TRANSACTION_setVolteState: {
                    return "setVolteState";
                }
                case TRANSACTION_getCellId: {
                    return "getCellId";
                }
                case TRANSACTION_getSubId: {
                    return "getSubId";
                }
                case TRANSACTION_getAPNContentUri: {
                    return "getAPNContentUri";
                }
                case TRANSACTION_getVolteState: {
                    return "getVolteState";
                }
                case TRANSACTION_isInternationalNetworkRoaming: {
                    return "isInternationalNetworkRoaming";
                }
                case TRANSACTION_getDataState: {
                    return "getDataState";
                }
            }
        }
        
        /**
         * The instance form delegates to the static table, so a subclass that overrides it can
         * rename codes without touching the dispatch in onTransact.
         */
        public String getTransactionName(final int transactionCode) {
            return getDefaultTransactionName(transactionCode);
        }
        
        /**
         * Each case reads arguments in exactly the order Proxy writes them, calls the
         * implementation and then writes writeNoException before any result. Proxy reads the
         * header first, then the result. Codes not listed here fall to Binder's own handling.
         */
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                // INTERFACE_TRANSACTION: reply with the interface descriptor
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.android.internal.telephony.IDmykTelephony");
                    return true;
                }
                case TRANSACTION_writeMeidToCsim: {
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match the descriptor. The method is then never invoked.
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    // Java evaluates arguments left to right, so the int is read before the
                    // String. This matches Proxy, which writes assocSim first and meid second.
                    this.writeMeidToCsim(data.readInt(), data.readString());
                    // Void methods still write the exception header. Proxy calls readException on
                    // every reply and needs it to be there.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_readMeidFromCsim: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final String readMeidFromCsim = this.readMeidFromCsim(data.readInt());
                    reply.writeNoException();
                    // Null is written as a distinct String value and reaches the caller as null.
                    reply.writeString(readMeidFromCsim);
                    return true;
                }
                case TRANSACTION_getCdmaImsi: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final String cdmaImsi = this.getCdmaImsi(data.readInt());
                    reply.writeNoException();
                    reply.writeString(cdmaImsi);
                    return true;
                }
                case TRANSACTION_getSwitchState: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final int switchState = this.getSwitchState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(switchState);
                    return true;
                }
                case TRANSACTION_isServiceStateInService: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final boolean serviceStateInService = this.isServiceStateInService(data.readInt());
                    reply.writeNoException();
                    // The boolean becomes 1 or 0 here. Proxy's "0 != readInt()" turns it back.
                    reply.writeInt(serviceStateInService ? 1 : 0);
                    return true;
                }
                case TRANSACTION_queryLteCtccSimType: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final int queryLteCtccSimType = this.queryLteCtccSimType(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(queryLteCtccSimType);
                    return true;
                }
                case TRANSACTION_setVolteState: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    // Two readInt calls in left-to-right order: the first becomes enabled, true
                    // for any nonzero value, and the second becomes the subscription id. For
                    // example, ints 1 and 3 give setVolteState(true, 3).
                    this.setVolteState(data.readInt() != 0, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCellId: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final int cellId = this.getCellId(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(cellId);
                    return true;
                }
                case TRANSACTION_getSubId: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final int subId = this.getSubId(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(subId);
                    return true;
                }
                case TRANSACTION_getAPNContentUri: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final Uri apnContentUri = this.getAPNContentUri(data.readInt());
                    reply.writeNoException();
                    // A 1 flag followed by the Uri's own fields marks a present result, and a lone
                    // 0 marks null. Proxy checks this flag before deciding whether to read a Uri.
                    if (apnContentUri != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the Parcelable that it is being
                        // written as a method result rather than as an argument.
                        apnContentUri.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        return true;
                    }
                    reply.writeInt(0);
                    return true;
                }
                case TRANSACTION_getVolteState: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final int volteState = this.getVolteState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(volteState);
                    return true;
                }
                case TRANSACTION_isInternationalNetworkRoaming: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final boolean internationalNetworkRoaming = this.isInternationalNetworkRoaming(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(internationalNetworkRoaming ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getDataState: {
                    data.enforceInterface("com.android.internal.telephony.IDmykTelephony");
                    final int dataState = this.getDataState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(dataState);
                    return true;
                }
            }
        }
        
        /**
         * The caller's side of a remote binder. Each method obtains a request and a reply Parcel,
         * writes the token and arguments, makes a blocking transact call (flags 0), reads the
         * exception header and then the result, and recycles both Parcels in finally.
         */
        private static class Proxy implements IDmykTelephony
        {
            /**
             * Static, so one fallback is shared by every Proxy in the process. It is set through
             * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static IDmykTelephony sDefaultImpl;
            /**
             * The binder all calls are sent through. asBinder returns it, so passing this Proxy
             * onward passes the underlying remote object.
             */
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            /**
             * Reports the same descriptor string that the Stub side registers and checks.
             */
            public String getInterfaceDescriptor() {
                return "com.android.internal.telephony.IDmykTelephony";
            }
            
            public int getDataState(final int subId) throws RemoteException {
                // Parcels come from a pool and must be recycled. The finally block returns both
                // even when transact or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(subId);
                    // transact returning false means the remote side did not handle this code. The
                    // call is then answered by the installed fallback if there is one; otherwise
                    // execution falls through to reading the reply as usual.
                    if (!this.mRemote.transact(Stub.TRANSACTION_getDataState, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDataState(subId);
                    }
                    // Rethrows, in this process, an exception the service wrote into the reply. It
                    // must run before readInt because the header comes first in the reply.
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public boolean isInternationalNetworkRoaming(final int subId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(subId);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isInternationalNetworkRoaming, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isInternationalNetworkRoaming(subId);
                    }
                    reply.readException();
                    // Any nonzero int is read as true, matching the 1 or 0 that Stub writes.
                    return 0 != reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public int getVolteState(final int subId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(subId);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getVolteState, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getVolteState(subId);
                    }
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public Uri getAPNContentUri(final int apnId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(apnId);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getAPNContentUri, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAPNContentUri(apnId);
                    }
                    reply.readException();
                    Uri uri;
                    // Mirrors Stub's presence flag. For example, a reply holding 0 yields null
                    // without reading any Uri fields.
                    if (0 != reply.readInt()) {
                        // Uri.CREATOR rebuilds the Uri from the fields that writeToParcel wrote on
                        // the service side.
                        uri = Uri.CREATOR.createFromParcel(reply);
                    }
                    else {
                        uri = null;
                    }
                    return uri;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public int getSubId(final int slot) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(slot);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getSubId, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSubId(slot);
                    }
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public int getCellId(final int subId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(subId);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getCellId, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCellId(subId);
                    }
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public void setVolteState(final boolean enabled, final int subid) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    // The boolean goes as an int and is written before subid, the order in which
                    // Stub's two readInt calls expect them.
                    data.writeInt(enabled ? 1 : 0);
                    data.writeInt(subid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_setVolteState, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        // Void methods return right after the fallback call. This skips
                        // readException on a reply the remote side never filled.
                        Stub.getDefaultImpl().setVolteState(enabled, subid);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public int queryLteCtccSimType(final int subid) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(subid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_queryLteCtccSimType, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().queryLteCtccSimType(subid);
                    }
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public boolean isServiceStateInService(final int subid) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(subid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isServiceStateInService, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isServiceStateInService(subid);
                    }
                    reply.readException();
                    return 0 != reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public int getSwitchState(final int slotIndex) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(slotIndex);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getSwitchState, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSwitchState(slotIndex);
                    }
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public String getCdmaImsi(final int assocSim) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(assocSim);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getCdmaImsi, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCdmaImsi(assocSim);
                    }
                    reply.readException();
                    // readString gives null when the service wrote a null String.
                    return reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public String readMeidFromCsim(final int assocSim) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(assocSim);
                    if (!this.mRemote.transact(Stub.TRANSACTION_readMeidFromCsim, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().readMeidFromCsim(assocSim);
                    }
                    reply.readException();
                    return reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public void writeMeidToCsim(final int assocSim, final String meid) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.android.internal.telephony.IDmykTelephony");
                    data.writeInt(assocSim);
                    // meid may be null. writeString encodes null distinctly, so the service
                    // receives null rather than an empty string.
                    data.writeString(meid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_writeMeidToCsim, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().writeMeidToCsim(assocSim, meid);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
        
        // The fallback can only be set once, and only to a non-null implementation.
        public static boolean setDefaultImpl(final IDmykTelephony impl) {
            // A second call, or a call with null, returns false and keeps whatever fallback is
            // already stored.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        
        /**
         * Returns null until setDefaultImpl first succeeds. Proxy methods check for null before
         * using the result.
         */
        public static IDmykTelephony getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
