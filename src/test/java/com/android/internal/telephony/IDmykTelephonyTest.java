/*
 * Checks the IDmykTelephony binder interface four ways: through a proxy that sees only parcels,
 * through the local shortcut in asInterface, through the default implementation used when the
 * remote side answers no code, and by raw transact for the descriptor and transaction names.
 * EchoTelephony derives each result from its argument with a different offset or rule per method.
 * A call sent under the wrong code, or with a lost argument, therefore yields a wrong value.
 * callEach holds the expectations shared by the proxy and fallback tests.
 */
package com.android.internal.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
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
public class IDmykTelephonyTest {
    /** A service that answers each call from its argument, each call differently, and records the void calls. */
    static class EchoTelephony extends IDmykTelephony.Stub {
        final List<String> calls = new ArrayList<>();

        /**
         * The offsets 100, 300, 500, 600, 800 and 1000 give every int getter a distinct answer for
         * argument 1.
         */
        public int getDataState(int subId) {
            return subId + 100;
        }

        public boolean isInternationalNetworkRoaming(int subId) {
            return subId > 0;
        }

        public int getVolteState(int subId) {
            return subId + 300;
        }

        public Uri getAPNContentUri(int apnId) {
            // Returns null for 0, so callEach also sees a null Uri come back through the parcel.
            return apnId == 0 ? null : Uri.parse("content://telephony/carriers/" + apnId);
        }

        public int getSubId(int slot) {
            return slot + 500;
        }

        public int getCellId(int subId) {
            return subId + 600;
        }

        public void setVolteState(boolean enabled, int subid) {
            calls.add("volte " + enabled + " " + subid);
        }

        public int queryLteCtccSimType(int subid) {
            return subid + 800;
        }

        public boolean isServiceStateInService(int subid) {
            // True only for negative ids, while isInternationalNetworkRoaming needs a positive
            // one, so the two booleans differ for argument 1.
            return subid < 0;
        }

        public int getSwitchState(int slotIndex) {
            return slotIndex + 1000;
        }

        public String getCdmaImsi(int assocSim) {
            return assocSim == 0 ? null : "imsi " + assocSim;
        }

        public String readMeidFromCsim(int assocSim) {
            return "meid " + assocSim;
        }

        public void writeMeidToCsim(int assocSim, String meid) {
            calls.add("meid " + assocSim + " " + meid);
        }
    }

    /** Makes every call through the interface and checks what the service did with it. */
    static void callEach(IDmykTelephony telephony, EchoTelephony service) throws RemoteException {
        // Argument 1 plus offset 100.
        assertEquals(101, telephony.getDataState(1));
        assertTrue(telephony.isInternationalNetworkRoaming(1));
        assertEquals(301, telephony.getVolteState(1));
        assertEquals(Uri.parse("content://telephony/carriers/4"), telephony.getAPNContentUri(4));
        assertNull(telephony.getAPNContentUri(0));
        assertEquals(501, telephony.getSubId(1));
        assertEquals(601, telephony.getCellId(1));
        telephony.setVolteState(true, 7);
        assertEquals(801, telephony.queryLteCtccSimType(1));
        assertFalse(telephony.isServiceStateInService(1));
        assertEquals(1001, telephony.getSwitchState(1));
        assertEquals("imsi 1", telephony.getCdmaImsi(1));
        assertNull(telephony.getCdmaImsi(0));
        assertEquals("meid 1", telephony.readMeidFromCsim(1));
        // A null meid must arrive as null; it is recorded as the text null.
        telephony.writeMeidToCsim(2, null);
        // Both void calls reached the service, once each and in order.
        assertEquals(Arrays.asList("volte true 7", "meid 2 null"), service.calls);
    }

    @Test
    public void remoteCallsCarryArgumentsAndResultsThroughTheProxy() throws RemoteException {
        EchoTelephony service = new EchoTelephony();
        // The wrapping binder offers no local interface, so asInterface has to build a proxy that
        // marshals every call.
        IBinder binder = ISmsExTest.remote(service);
        IDmykTelephony telephony = IDmykTelephony.Stub.asInterface(binder);
        // The proxy hands back the binder it was built on.
        assertSame(binder, telephony.asBinder());

        callEach(telephony, service);
    }

    @Test
    public void localCallsGoStraightToTheStub() {
        EchoTelephony service = new EchoTelephony();
        // A Stub is its own local interface and comes back unchanged; null gives null.
        assertSame(service, IDmykTelephony.Stub.asInterface(service));
        assertNull(IDmykTelephony.Stub.asInterface(null));
    }

    @Test
    public void unhandledCodesFallBackToTheDefaultImplSetOnce() throws RemoteException {
        EchoTelephony fallback = new EchoTelephony();
        // Only the first setDefaultImpl succeeds; the second returns false and the first stays in
        // place.
        assertTrue(IDmykTelephony.Stub.setDefaultImpl(fallback));
        assertFalse(IDmykTelephony.Stub.setDefaultImpl(new IDmykTelephony.Default()));
        assertSame(fallback, IDmykTelephony.Stub.getDefaultImpl());

        // A bare Binder answers none of the interface's codes, so every proxied call is expected
        // to reach the fallback. callEach then checks the fallback's answers and recorded calls.
        callEach(IDmykTelephony.Stub.asInterface(new Binder()), fallback);
    }

    @Test
    public void answersTheDescriptorAndNamesItsCodes() throws RemoteException {
        EchoTelephony service = new EchoTelephony();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION is answered by writing the descriptor string into the reply.
        assertTrue(service.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals("com.android.internal.telephony.IDmykTelephony", reply.readString());

        // Codes 1 to 13 follow the declaration order; code 0 and code 14, one past the last, have
        // no name.
        String[] names = {null, "getDataState", "isInternationalNetworkRoaming", "getVolteState",
                "getAPNContentUri", "getSubId", "getCellId", "setVolteState", "queryLteCtccSimType",
                "isServiceStateInService", "getSwitchState", "getCdmaImsi", "readMeidFromCsim",
                "writeMeidToCsim", null};
        for (int code = 0; code < names.length; code++) {
            assertEquals(names[code], service.getTransactionName(code));
        }
        // An unknown code makes transact return false rather than throw.
        assertFalse(service.transact(14, Parcel.obtain(), Parcel.obtain(), 0));
    }
}
