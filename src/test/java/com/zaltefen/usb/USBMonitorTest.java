/*
 * Drives USBMonitor against Robolectric's UsbManager. Devices come from
 * UsbCameraManagerTest.attach, and permission answers and attach or detach events are faked with
 * sendBroadcast. The listener turns each callback into one word in a queue. Callbacks run on the
 * monitor's worker thread, so each test waits on that queue with a timeout.
 */
package com.zaltefen.usb;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class USBMonitorTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = context.getSystemService(UsbManager.class);
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final USBMonitor monitor = new USBMonitor(context, new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            events.add("attach");
        }

        @Override
        public void onDettach(UsbDevice device) {
            events.add("dettach");
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // Records whether the control block carries the very device object that was connected.
            events.add("connect " + (ctrlBlock.getDevice() == device));
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            events.add("disconnect");
        }

        @Override
        public void onCancel(UsbDevice device) {
            events.add("cancel");
        }
    });

    private String next() throws InterruptedException {
        // Null when the worker thread reported nothing within 5 seconds.
        return events.poll(5, TimeUnit.SECONDS);
    }

    private void broadcast(String action, UsbDevice device, boolean granted) {
        // The granted extra is always attached; the receiver reads it only for the permission
        // action.
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void permissionAnswersAndDeviceEventsReachTheListener() throws Exception {
        // Not permitted, so requestPermission takes the path that waits for a broadcast answer.
        UsbDevice device = UsbCameraManagerTest.attach(usbManager, "/dev/bus/usb/001/002", 239, 2, false);
        monitor.register();

        monitor.requestPermission(device);
        // Refusal first, then a grant that opens the device.
        broadcast(USBMonitor.ACTION_USB_PERMISSION, device, false);
        assertEquals("cancel", next());
        broadcast(USBMonitor.ACTION_USB_PERMISSION, device, true);
        assertEquals("connect true", next());
        // Detaching an open device yields disconnect and then dettach.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
        assertEquals("disconnect", next());
        assertEquals("dettach", next());
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
        assertEquals("attach", next());
    }

    @Test
    public void anExcludeFilterDropsTheDevicesItMatches() {
        UsbDevice camera = UsbCameraManagerTest.attach(usbManager, "/dev/bus/usb/001/002", 239, 2, true);
        UsbDevice storage = UsbCameraManagerTest.attach(usbManager, "/dev/bus/usb/001/003", 8, 6, true);

        // The same class 239, subclass 2 filter keeps only the camera as an include filter and
        // only the 8/6 device as an exclude filter.
        assertEquals(List.of(camera), monitor.getDeviceList(new DeviceFilter(-1, -1, 239, 2, -1, null, null, null, false)));
        assertEquals(List.of(storage), monitor.getDeviceList(new DeviceFilter(-1, -1, 239, 2, -1, null, null, null, true)));
        // The serial asked for differs from the one both devices report, so nothing passes.
        assertEquals(List.of(), monitor.getDeviceList(new DeviceFilter(-1, -1, 239, 2, -1, null, null, "other", false)));
    }

    @Test
    public void destroyDisconnectsTheOpenDevices() throws Exception {
        UsbDevice device = UsbCameraManagerTest.attach(usbManager, "/dev/bus/usb/001/002", 239, 2, true);
        monitor.register();
        // Already permitted, so connect is posted at once with no broadcast.
        monitor.requestPermission(device);
        assertEquals("connect true", next());

        monitor.destroy();
        // destroy's queued close-down reports the open device once.
        assertEquals("disconnect", next());
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
        // The receiver is gone and no device is open, so nothing arrives within 200 ms.
        assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
    }
}
