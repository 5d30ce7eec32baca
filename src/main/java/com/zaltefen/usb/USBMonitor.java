/*
 * The worker HandlerThread ties the class together. The receiver is registered with its handler
 * and direct connects are posted to it, so connect, disconnect and every listener call run on that
 * one thread and mCtrlBlocks needs no lock. mPermissionIntent doubles as the registered flag,
 * which lets register and unregister each be called twice harmlessly. Call register first for a
 * device without permission: the request carries mPermissionIntent, and the answer only arrives
 * through the receiver. Once destroy has quit the worker thread, work posted to it no longer runs.
 */
package com.zaltefen.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the USB devices for a listener: lists them through a DeviceFilter, asks for the
 * permission to use one, opens it, and reports attach, detach, connect, disconnect and refusal.
 * Connecting and every callback run on the monitor's own worker thread, so a caller may block its
 * own thread while it waits for onConnect.
 */
public final class USBMonitor {
    static final String ACTION_USB_PERMISSION = "com.zaltefen.usb.USB_PERMISSION";

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mOnDeviceConnectListener;
    private final HandlerThread mWorkerThread = new HandlerThread("USBMonitor");
    private final Handler mWorkerHandler;
    /** The open devices by device name; touched on the worker thread only. */
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    /**
     * Non-null exactly while registered; read and written only in synchronized methods.
     */
    private PendingIntent mPermissionIntent;

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        /**
         * createNew is always true here, because connect builds a fresh control block on every
         * call.
         */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * An opened device and its connection.
     */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;
        private final UsbDeviceConnection mConnection;

        private UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public UsbDeviceConnection getConnection() {
            return mConnection;
        }
    }

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mOnDeviceConnectListener = listener;
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    /**
     * Starts listening for permission answers and for devices being attached and detached.
     */
    public synchronized void register() {
        if (mPermissionIntent != null) {
            return;
        }
        // FLAG_MUTABLE lets the system add the device and granted extras to the answer; setPackage
        // keeps the broadcast inside this app.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The handler argument makes onReceive run on the worker thread rather than the main
        // thread; RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        mContext.registerReceiver(mUsbReceiver, filter, null, mWorkerHandler,
                Context.RECEIVER_NOT_EXPORTED);
    }

    public synchronized void unregister() {
        // Skipping here matters, because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        if (mPermissionIntent == null) {
            return;
        }
        mContext.unregisterReceiver(mUsbReceiver);
        mPermissionIntent = null;
    }

    /**
     * Unregisters, closes every open device with onDisconnect, and ends the worker thread.
     */
    public void destroy() {
        unregister();
        // The close-down runs on the worker thread, the only one that touches mCtrlBlocks.
        // quitSafely below still lets this already queued task run before the looper ends.
        mWorkerHandler.post(() -> {
            for (UsbControlBlock ctrlBlock : new ArrayList<>(mCtrlBlocks.values())) {
                disconnect(ctrlBlock.getDevice());
            }
        });
        mWorkerThread.quitSafely();
    }

    /**
     * The attached devices that the filter passes.
     */
    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            // A device is kept when the match result differs from isExclude. Example: a class 239,
            // subclass 2 filter over a 239/2 camera and an 8/6 device keeps the camera when
            // isExclude is false and the other device when it is true.
            if (filter.matches(device) != filter.isExclude) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Connects the device at once when the permission is held; otherwise asks the user, and the
     * answer arrives at the receiver that register() set up.
     */
    public synchronized void requestPermission(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            // Even when permission is already held, connect is posted so that it runs on the
            // worker thread, as a granted answer does.
            mWorkerHandler.post(() -> connect(device));
        } else {
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock = new UsbControlBlock(device, mUsbManager.openDevice(device));
        // Keyed by device name, the key that detach and destroy use to find the block again.
        mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        mOnDeviceConnectListener.onConnect(device, ctrlBlock, true);
    }

    private void disconnect(UsbDevice device) {
        // remove finds and forgets in one step, so a device that is not open, or a repeated
        // detach, gives no onDisconnect.
        UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
        if (ctrlBlock != null) {
            // The listener hears onDisconnect while the connection is still open; the connection
            // is closed only afterwards.
            mOnDeviceConnectListener.onDisconnect(device, ctrlBlock);
            ctrlBlock.getConnection().close();
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // A missing granted extra counts as a refusal.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    mOnDeviceConnectListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mOnDeviceConnectListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Closing first means an open device reports onDisconnect before onDettach.
                disconnect(device);
                mOnDeviceConnectListener.onDettach(device);
            }
        }
    };
}
