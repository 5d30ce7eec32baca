/*
 * Carries SMS-related calls, each keyed by a subscription id, across a Binder boundary.
 * Stub.asInterface gives a caller the service object itself when it lives in the same process, and
 * otherwise a Proxy. The Proxy writes the arguments into a Parcel, sends them under a numeric
 * transaction code and reads the reply. On the service side, Stub.onTransact reads the same fields
 * in the same order, calls the concrete method and writes the result back. Proxy and Stub must
 * agree on every code and field order. A fallback set once through setDefaultImpl answers calls
 * that the remote side does not handle.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The declaration order of these methods matches transaction codes 1 to 8 in Stub, and both sides
 * depend on those codes.
 */
public interface ISmsEx extends IInterface {
  boolean setCellBroadcastConfig(int subId, int[] config) throws RemoteException;
  
  boolean commonInterfaceForMessaging(int subId, long longArg, String stringArg, int[] intArgs) throws RemoteException;
  
  int copyMessageToIccEfForSubscriber(int subId, String callingPackage, int status, byte[] pdu, byte[] smsc) throws RemoteException;
  
  String getSimCapacityForSubscriber(int subId) throws RemoteException;
  
  void setCMMSForSubscriber(int subId, int value) throws RemoteException;
  
  void setPropertyForSubscriber(int subId, String key, String value) throws RemoteException;
  
  String getSmscForSubscriber(int subId) throws RemoteException;
  
  boolean setSmscForSubscriber(int subId, String smsc) throws RemoteException;
  
  /**
   * No-op implementation that returns false, 0 or null from every method. It can be handed to
   * setDefaultImpl or used where an ISmsEx is required but no service exists.
   */
  public static class Default implements ISmsEx {
    public boolean setCellBroadcastConfig(int subId, int[] config) throws RemoteException {
      return false;
    }
    
    public boolean commonInterfaceForMessaging(int subId, long longArg, String stringArg, int[] intArgs) throws RemoteException {
      return false;
    }
    
    public int copyMessageToIccEfForSubscriber(int subId, String callingPackage, int status, byte[] pdu, byte[] smsc) throws RemoteException {
      return 0;
    }
    
    public String getSimCapacityForSubscriber(int subId) throws RemoteException {
      return null;
    }
    
    public void setCMMSForSubscriber(int subId, int value) throws RemoteException {}
    
    public void setPropertyForSubscriber(int subId, String key, String value) throws RemoteException {}
    
    public String getSmscForSubscriber(int subId) throws RemoteException {
      return null;
    }
    
    public boolean setSmscForSubscriber(int subId, String smsc) throws RemoteException {
      return false;
    }
    
    /**
     * Returns null because this object is not backed by any Binder, so it cannot be sent to
     * another process.
     */
    public IBinder asBinder() {
      return null;
    }
  }
  
  /**
   * Base class for the service side: a subclass implements the eight methods, and incoming
   * transactions are decoded in onTransact and routed to them.
   */
  public static abstract class Stub extends Binder implements ISmsEx {
    /**
     * Interface token. The proxy writes it first in every request and enforceInterface checks it,
     * so a parcel meant for a different interface is rejected before any argument is read.
     */
    private static final String DESCRIPTOR = "com.android.internal.telephony.ISmsEx";
    
    /**
     * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Renumbering any of them
     * breaks callers built against the old numbering.
     */
    static final int TRANSACTION_setCellBroadcastConfig = 1;
    
    static final int TRANSACTION_commonInterfaceForMessaging = 2;
    
    static final int TRANSACTION_copyMessageToIccEfForSubscriber = 3;
    
    static final int TRANSACTION_getSimCapacityForSubscriber = 4;
    
    static final int TRANSACTION_setCMMSForSubscriber = 5;
    
    static final int TRANSACTION_setPropertyForSubscriber = 6;
    
    static final int TRANSACTION_getSmscForSubscriber = 7;
    
    static final int TRANSACTION_setSmscForSubscriber = 8;
    
    /**
     * Registering this object under the descriptor is what lets queryLocalInterface in asInterface
     * find it for same-process callers.
     */
    public Stub() {
      attachInterface(this, "com.android.internal.telephony.ISmsEx");
    }
    
    /**
     * Returns null for a null binder. If the binder belongs to a local Stub, the object itself is
     * returned and calls skip parceling entirely. Otherwise the binder is wrapped in a new Proxy
     * on each call.
     */
    public static ISmsEx asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.android.internal.telephony.ISmsEx");
      if (iInterface != null && iInterface instanceof ISmsEx)
        return (ISmsEx)iInterface; 
      return new Proxy(binder);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * Maps a transaction code to its method name, for tracing and debugging. Unknown codes give
     * null; for example, code 9 returns null and code 1 returns "setCellBroadcastConfig".
     */
    public static String getDefaultTransactionName(int code) {
      switch (code) {
        default:
          return null;
        case TRANSACTION_setSmscForSubscriber:
          return "setSmscForSubscriber";
        case TRANSACTION_getSmscForSubscriber:
          return "getSmscForSubscriber";
        case TRANSACTION_setPropertyForSubscriber:
          return "setPropertyForSubscriber";
        case TRANSACTION_setCMMSForSubscriber:
          return "setCMMSForSubscriber";
        case TRANSACTION_getSimCapacityForSubscriber:
          return "getSimCapacityForSubscriber";
        case TRANSACTION_copyMessageToIccEfForSubscriber:
          return "copyMessageToIccEfForSubscriber";
        case TRANSACTION_commonInterfaceForMessaging:
          return "commonInterfaceForMessaging";
        // Code 1 leaves the switch here and reaches the return after it.
        case TRANSACTION_setCellBroadcastConfig:
          break;
      } 
      return "setCellBroadcastConfig";
    }
    
    public String getTransactionName(int code) {
      return getDefaultTransactionName(code);
    }
    
    /**
     * Returns true when the code was handled. Codes outside 1 to 8, other than the interface
     * query, go to Binder.onTransact. Each case reads arguments exactly in the order the matching
     * Proxy method wrote them.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // INTERFACE_TRANSACTION is the framework's descriptor query, answered at the end without an
      // interface check.
      if (code != INTERFACE_TRANSACTION) {
        boolean bool;
        int subId;
        int intArg;
        int[] arrayOfInt;
        String str1;
        String str2;
        long longArg;
        byte[] pdu;
        byte[] smsc;
        switch (code) {
          default:
            return super.onTransact(code, data, reply, flags);
          case TRANSACTION_setSmscForSubscriber:
            // Must come first: it consumes the interface token that precedes the arguments, and it
            // throws if the token is a different descriptor.
            data.enforceInterface(DESCRIPTOR);
            subId = data.readInt();
            str1 = data.readString();
            bool = setSmscForSubscriber(subId, str1);
            // writeNoException goes before any result so that the proxy's readException finds the
            // status header first. An exception thrown by the method skips this, and the Binder
            // layer reports it instead.
            reply.writeNoException();
            // Booleans travel as an int: 1 for true, 0 for false. The proxy treats any nonzero
            // value as true.
            reply.writeInt(bool ? 1 : 0);
            return true;
          case TRANSACTION_getSmscForSubscriber:
            data.enforceInterface(DESCRIPTOR);
            subId = data.readInt();
            str1 = getSmscForSubscriber(subId);
            reply.writeNoException();
            reply.writeString(str1);
            return true;
          case TRANSACTION_setPropertyForSubscriber:
            data.enforceInterface(DESCRIPTOR);
            subId = data.readInt();
            str1 = data.readString();
            str2 = data.readString();
            setPropertyForSubscriber(subId, str1, str2);
            reply.writeNoException();
            return true;
          case TRANSACTION_setCMMSForSubscriber:
            data.enforceInterface(DESCRIPTOR);
            subId = data.readInt();
            intArg = data.readInt();
            setCMMSForSubscriber(subId, intArg);
            reply.writeNoException();
            return true;
          case TRANSACTION_getSimCapacityForSubscriber:
            data.enforceInterface(DESCRIPTOR);
            subId = data.readInt();
            str1 = getSimCapacityForSubscriber(subId);
            reply.writeNoException();
            reply.writeString(str1);
            return true;
          // Request layout: subId, caller package string, status int, then the two byte arrays.
          // intArg first holds the status and is then reused for the int result.
          case TRANSACTION_copyMessageToIccEfForSubscriber:
            data.enforceInterface(DESCRIPTOR);
            subId = data.readInt();
            str1 = data.readString();
            intArg = data.readInt();
            pdu = data.createByteArray();
            smsc = data.createByteArray();
            intArg = copyMessageToIccEfForSubscriber(subId, str1, intArg, pdu, smsc);
            reply.writeNoException();
            reply.writeInt(intArg);
            return true;
          case TRANSACTION_commonInterfaceForMessaging:
            data.enforceInterface(DESCRIPTOR);
            subId = data.readInt();
            longArg = data.readLong();
            str1 = data.readString();
            arrayOfInt = data.createIntArray();
            bool = commonInterfaceForMessaging(subId, longArg, str1, arrayOfInt);
            reply.writeNoException();
            reply.writeInt(bool ? 1 : 0);
            // The int array goes back after the boolean, so that changes the service made to it
            // reach the caller's array through Proxy's readIntArray.
            reply.writeIntArray(arrayOfInt);
            return true;
          case TRANSACTION_setCellBroadcastConfig:
            break;
        } 
        // Handling for code 1, reached through the break above. Like code 2, it echoes the
        // possibly modified array after the result.
        data.enforceInterface(DESCRIPTOR);
        subId = data.readInt();
        arrayOfInt = data.createIntArray();
        bool = setCellBroadcastConfig(subId, arrayOfInt);
        reply.writeNoException();
        reply.writeInt(bool ? 1 : 0);
        reply.writeIntArray(arrayOfInt);
        return true;
      } 
      // Reply to the interface query: the descriptor string, which lets a client check which
      // interface a binder implements.
      reply.writeString(DESCRIPTOR);
      return true;
    }
    
    private static class Proxy implements ISmsEx {
      /**
       * Process-wide fallback shared by all proxies, written only by Stub.setDefaultImpl.
       */
      public static ISmsEx sDefaultImpl;
      
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor() {
        return "com.android.internal.telephony.ISmsEx";
      }
      
      /**
       * Sends subId and the array. On success it returns the service's boolean, and the array is
       * then overwritten in place with the array the service sent back.
       */
      public boolean setCellBroadcastConfig(int subId, int[] config) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        boolean bool;
        try {
          parcel1.writeInterfaceToken("com.android.internal.telephony.ISmsEx");
          parcel1.writeInt(subId);
          parcel1.writeIntArray(config);
          bool = this.mRemote.transact(Stub.TRANSACTION_setCellBroadcastConfig, parcel1, parcel2, 0);
          // transact returns false when the remote side did not handle the code. If a default
          // implementation is set, the call is answered locally instead of reading a reply that
          // holds no result.
          if (!bool && ISmsEx.Stub.getDefaultImpl() != null) {
            return ISmsEx.Stub.getDefaultImpl().setCellBroadcastConfig(subId, config);
          } 
          // Rethrows, in this process, an exception the service reported in the reply header,
          // before any result is read.
          parcel2.readException();
          bool = 0 != parcel2.readInt();
          // Copies the returned values into the caller's array in place. Parcel.readIntArray
          // expects the returned length to match the array's length.
          parcel2.readIntArray(config);
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
        return bool;
      }
      
      public boolean commonInterfaceForMessaging(int subId, long longArg, String stringArg, int[] intArgs) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        boolean bool;
        try {
          parcel1.writeInterfaceToken("com.android.internal.telephony.ISmsEx");
          parcel1.writeInt(subId);
          parcel1.writeLong(longArg);
          parcel1.writeString(stringArg);
          parcel1.writeIntArray(intArgs);
          bool = this.mRemote.transact(Stub.TRANSACTION_commonInterfaceForMessaging, parcel1, parcel2, 0);
          if (!bool && ISmsEx.Stub.getDefaultImpl() != null) {
            return ISmsEx.Stub.getDefaultImpl().commonInterfaceForMessaging(subId, longArg, stringArg, intArgs);
          } 
          parcel2.readException();
          bool = 0 != parcel2.readInt();
          parcel2.readIntArray(intArgs);
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
        return bool;
      }
      
      /**
       * The request writes five fields in the order onTransact's code 3 case reads them. The int
       * result is returned directly from the reply.
       */
      public int copyMessageToIccEfForSubscriber(int subId, String callingPackage, int status, byte[] pdu, byte[] smsc) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.android.internal.telephony.ISmsEx");
          parcel1.writeInt(subId);
          parcel1.writeString(callingPackage);
          parcel1.writeInt(status);
          parcel1.writeByteArray(pdu);
          parcel1.writeByteArray(smsc);
          // If transact returns false and no default implementation is set, the code falls through
          // to readException and readInt on the reply.
          boolean bool = this.mRemote.transact(Stub.TRANSACTION_copyMessageToIccEfForSubscriber, parcel1, parcel2, 0);
          if (!bool && ISmsEx.Stub.getDefaultImpl() != null) {
            return ISmsEx.Stub.getDefaultImpl().copyMessageToIccEfForSubscriber(subId, callingPackage, status, pdu, smsc);
          } 
          parcel2.readException();
          return parcel2.readInt();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      /**
       * Returns the service's string, or the fallback's answer if the code was not handled. The
       * string can be null when the service wrote null.
       */
      public String getSimCapacityForSubscriber(int subId) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.android.internal.telephony.ISmsEx");
          parcel1.writeInt(subId);
          boolean bool = this.mRemote.transact(Stub.TRANSACTION_getSimCapacityForSubscriber, parcel1, parcel2, 0);
          if (!bool && ISmsEx.Stub.getDefaultImpl() != null)
            return ISmsEx.Stub.getDefaultImpl().getSimCapacityForSubscriber(subId); 
          parcel2.readException();
          return parcel2.readString();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      /**
       * Void call: the reply carries only the exception header. It is still read so that a failure
       * on the service side reaches the caller as an exception.
       */
      public void setCMMSForSubscriber(int subId, int value) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.android.internal.telephony.ISmsEx");
          parcel1.writeInt(subId);
          parcel1.writeInt(value);
          boolean bool = this.mRemote.transact(Stub.TRANSACTION_setCMMSForSubscriber, parcel1, parcel2, 0);
          if (!bool && ISmsEx.Stub.getDefaultImpl() != null) {
            ISmsEx.Stub.getDefaultImpl().setCMMSForSubscriber(subId, value);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      /**
       * Sends subId, key and value in that order, matching onTransact's code 6 case. The reply
       * carries only the exception header.
       */
      public void setPropertyForSubscriber(int subId, String key, String value) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.android.internal.telephony.ISmsEx");
          parcel1.writeInt(subId);
          parcel1.writeString(key);
          parcel1.writeString(value);
          boolean bool = this.mRemote.transact(Stub.TRANSACTION_setPropertyForSubscriber, parcel1, parcel2, 0);
          if (!bool && ISmsEx.Stub.getDefaultImpl() != null) {
            ISmsEx.Stub.getDefaultImpl().setPropertyForSubscriber(subId, key, value);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      public String getSmscForSubscriber(int subId) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.android.internal.telephony.ISmsEx");
          parcel1.writeInt(subId);
          boolean bool = this.mRemote.transact(Stub.TRANSACTION_getSmscForSubscriber, parcel1, parcel2, 0);
          if (!bool && ISmsEx.Stub.getDefaultImpl() != null)
            return ISmsEx.Stub.getDefaultImpl().getSmscForSubscriber(subId); 
          parcel2.readException();
          return parcel2.readString();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
      
      /**
       * Sends subId and the string, and returns the boolean the service writes after the exception
       * header.
       */
      public boolean setSmscForSubscriber(int subId, String smsc) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("com.android.internal.telephony.ISmsEx");
          parcel1.writeInt(subId);
          parcel1.writeString(smsc);
          boolean bool = this.mRemote.transact(Stub.TRANSACTION_setSmscForSubscriber, parcel1, parcel2, 0);
          if (!bool && ISmsEx.Stub.getDefaultImpl() != null) {
            return ISmsEx.Stub.getDefaultImpl().setSmscForSubscriber(subId, smsc);
          } 
          parcel2.readException();
          // Any nonzero value means true.
          return 0 != parcel2.readInt();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
    }
    
    /**
     * Sets the fallback only once. It returns true only when none was set and impl is not null. A
     * null impl, or a second call after one has been set, returns false and leaves the existing
     * fallback in place.
     */
    public static boolean setDefaultImpl(ISmsEx impl) {
      if (Proxy.sDefaultImpl == null) {
        if (impl != null) {
          Proxy.sDefaultImpl = impl;
          return true;
        } 
      } else {
        return false;
      } 
      return false;
    }
    
    /**
     * Read by every Proxy method each time transact returns false, so a fallback set later still
     * applies to proxies created earlier.
     */
    public static ISmsEx getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
  }
}
