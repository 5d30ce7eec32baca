/*
 * Holds one device pattern whose fields are fixed at construction. matches checks it against a
 * UsbDevice's descriptor, and USBMonitor.getDeviceList combines that result with isExclude to keep
 * or drop each device.
 */
package com.zaltefen.usb;

import android.hardware.usb.UsbDevice;

/**
 * Picks USB devices by their descriptor. An id or class of -1 and a null name match anything.
 * An exclude filter drops the devices that it matches instead of keeping them.
 */
public class DeviceFilter {
    private final int mVendorId;
    private final int mProductId;
    private final int mClass;
    private final int mSubclass;
    private final int mProtocol;
    private final String mManufacturerName;
    private final String mProductName;
    private final String mSerialNumber;
    /**
     * Package-private, and matches never reads it. Whoever lists devices must flip the result for
     * an exclude filter, as getDeviceList does with matches(device) != isExclude.
     */
    final boolean isExclude;

    public DeviceFilter(int vid, int pid, int clasz, int subclass, int protocol,
                        String manufacturer, String product, String serialNumber, boolean isExclude) {
        mVendorId = vid;
        mProductId = pid;
        mClass = clasz;
        mSubclass = subclass;
        mProtocol = protocol;
        mManufacturerName = manufacturer;
        mProductName = product;
        mSerialNumber = serialNumber;
        this.isExclude = isExclude;
    }

    /**
     * Whether the device's descriptor fits every set field, whatever isExclude says.
     */
    public boolean matches(UsbDevice device) {
        // The chain stops at the first field that fails. A set string calls equals on the filter's
        // own value, so a device that reports null there fails rather than throws. Example: with
        // only class 239 and subclass 2 set, every 239/2 device passes, whatever its ids or names.
        return (mVendorId == -1 || device.getVendorId() == mVendorId)
                && (mProductId == -1 || device.getProductId() == mProductId)
                && (mClass == -1 || device.getDeviceClass() == mClass)
                && (mSubclass == -1 || device.getDeviceSubclass() == mSubclass)
                && (mProtocol == -1 || device.getDeviceProtocol() == mProtocol)
                && (mManufacturerName == null || mManufacturerName.equals(device.getManufacturerName()))
                && (mProductName == null || mProductName.equals(device.getProductName()))
                && (mSerialNumber == null || mSerialNumber.equals(device.getSerialNumber()));
    }
}
