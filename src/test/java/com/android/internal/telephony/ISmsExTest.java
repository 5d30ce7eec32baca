/*
 * Checks ISmsEx the same four ways as the IDmykTelephony test, and adds array and byte[]
 * parameters. setCellBroadcastConfig and commonInterfaceForMessaging write into their int[]
 * argument. callEach expects those writes to show in the caller's array after a proxied call too,
 * so such arrays must travel both ways. remote, defined here and reused by the other test, makes a
 * local Binder look like one in another process.
 */
package com.android.internal.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ISmsExTest {
    /** A service that answers each call from its arguments and records the void calls. */
    static class EchoSmsEx extends ISmsEx.Stub {
        final List<String> calls = new ArrayList<>();

        public boolean setCellBroadcastConfig(int subId, int[] config) {
            // Changes the caller's array in place: with subId 3, {1, 2} becomes {4, 2}.
            config[0] += subId;
            return true;
        }

        public boolean commonInterfaceForMessaging(int subId, long longArg, String stringArg, int[] intArgs) {
            // Slot 1 gets subId plus the long cast to int, so 1 and 40L give 41. The answer is
            // whether stringArg was null.
            intArgs[1] = subId + (int) longArg;
            return stringArg == null;
        }

        public int copyMessageToIccEfForSubscriber(int subId, String callingPackage, int status, byte[] pdu, byte[] smsc) {
            // Records every argument, with Arrays.toString printing a null array as null, and
            // returns the pdu length, so {1, 2, 3} gives 3.
            calls.add(subId + " " + callingPackage + " " + status + " " + Arrays.toString(pdu) + " " + Arrays.toString(smsc));
            return pdu.length;
        }

        public String getSimCapacityForSubscriber(int subId) {
            return subId == 0 ? null : "capacity " + subId;
        }

        public void setCMMSForSubscriber(int subId, int value) {
            calls.add("cmms " + subId + " " + value);
        }

        public void setPropertyForSubscriber(int subId, String key, String value) {
            calls.add("property " + subId + " " + key + "=" + value);
        }

        public String getSmscForSubscriber(int subId) {
            return "+86" + subId;
        }

        public boolean setSmscForSubscriber(int subId, String smsc) {
            // True only for a non-null smsc, so a null argument must stay null across the parcel.
            return smsc != null;
        }
    }

    /** Makes every call through the interface and checks what the service did with it. */
    static void callEach(ISmsEx sms, EchoSmsEx service) throws RemoteException {
        int[] config = {1, 2};
        assertTrue(sms.setCellBroadcastConfig(3, config));
        // The proxy must copy the service's write back into config.
        assertArrayEquals(new int[] {4, 2}, config);
        int[] intArgs = {5, 0};
        assertTrue(sms.commonInterfaceForMessaging(1, 40L, null, intArgs));
        assertArrayEquals(new int[] {5, 41}, intArgs);
        // A non-null string gives false; slot 1 is written again with the same 41.
        assertFalse(sms.commonInterfaceForMessaging(1, 40L, "x", intArgs));
        assertEquals(3, sms.copyMessageToIccEfForSubscriber(2, "pkg", 7, new byte[] {1, 2, 3}, new byte[] {9}));
        // A null callingPackage and a null smsc must reach the service as null.
        assertEquals(1, sms.copyMessageToIccEfForSubscriber(2, null, 7, new byte[] {4}, null));
        assertNull(sms.getSimCapacityForSubscriber(0));
        assertEquals("capacity 2", sms.getSimCapacityForSubscriber(2));
        sms.setCMMSForSubscriber(2, 8);
        sms.setPropertyForSubscriber(3, "key", null);
        assertEquals("+862", sms.getSmscForSubscriber(2));
        assertTrue(sms.setSmscForSubscriber(2, "+8613800"));
        assertFalse(sms.setSmscForSubscriber(2, null));
        // The two copy calls and both setters, in call order; the getters leave no trace.
        assertEquals(Arrays.asList("2 pkg 7 [1, 2, 3] [9]", "2 null 7 [4] null", "cmms 2 8", "property 3 key=null"),
                service.calls);
    }

    /** A binder in another process as this one sees it: no local interface, parcels only. */
    static IBinder remote(Binder service) {
        // Forwarding through transact, instead of returning service, means queryLocalInterface on
        // this Binder finds nothing. asInterface must therefore create a proxy, and every call
        // goes through parcels.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The same data and reply parcels are handed on, so what the service writes is
                // what the proxy reads.
                return service.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void remoteCallsCarryArgumentsAndResultsThroughTheProxy() throws RemoteException {
        EchoSmsEx service = new EchoSmsEx();
        IBinder binder = remote(service);
        ISmsEx sms = ISmsEx.Stub.asInterface(binder);
        assertSame(binder, sms.asBinder());

        callEach(sms, service);
    }

    @Test
    public void localCallsGoStraightToTheStub() {
        EchoSmsEx service = new EchoSmsEx();
        assertSame(service, ISmsEx.Stub.asInterface(service));
        assertNull(ISmsEx.Stub.asInterface(null));
    }

    @Test
    public void unhandledCodesFallBackToTheDefaultImplSetOnce() throws RemoteException {
        EchoSmsEx fallback = new EchoSmsEx();
        assertTrue(ISmsEx.Stub.setDefaultImpl(fallback));
        // The second default implementation is refused and the first is kept.
        assertFalse(ISmsEx.Stub.setDefaultImpl(new ISmsEx.Default()));
        assertSame(fallback, ISmsEx.Stub.getDefaultImpl());

        // The bare Binder handles no ISmsEx code, so each proxied call is expected to be served by
        // the fallback.
        callEach(ISmsEx.Stub.asInterface(new Binder()), fallback);
    }

    @Test
    public void answersTheDescriptorAndNamesItsCodes() throws RemoteException {
        EchoSmsEx service = new EchoSmsEx();
        Parcel reply = Parcel.obtain();
        assertTrue(service.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals("com.android.internal.telephony.ISmsEx", reply.readString());

        // Codes 1 to 8 follow the declaration order; 0 and 9 have no name.
        String[] names = {null, "setCellBroadcastConfig", "commonInterfaceForMessaging",
                "copyMessageToIccEfForSubscriber", "getSimCapacityForSubscriber", "setCMMSForSubscriber",
                "setPropertyForSubscriber", "getSmscForSubscriber", "setSmscForSubscriber", null};
        for (int code = 0; code < names.length; code++) {
            assertEquals(names[code], service.getTransactionName(code));
        }
        // Code 9 is past the last method, so transact returns false.
        assertFalse(service.transact(9, Parcel.obtain(), Parcel.obtain(), 0));
    }
}
