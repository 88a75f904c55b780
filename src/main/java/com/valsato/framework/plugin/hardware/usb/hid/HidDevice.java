package com.valsato.framework.plugin.hardware.usb.hid;

import com.valsato.dart2.framework.plugins.interfaces.DriverDartPlugin;

public interface HidDevice extends DriverDartPlugin.Device {

    /**
     * Get the Product-ID
     * @return
     */
    short getProductId();

    /**
     * Get the Vendor-ID
     * @return
     */
    short getVendorId();

    /**
     * Get the Serial-Number. Deprecated, use getProperty(HidDeviceProperties.SERIAL_NR)
     * instead!
     * @return
     */
    @Deprecated
    String getSerialNumber();

    /**
     * Get a property as string
     * @param property
     * @return
     */
    String getProperty(HidDeviceProperties property);

    /**
     * The order of these constants matters: native property strings are assigned to them by
     * position, so reordering or inserting one changes which string each property receives.
     */
    public enum HidDeviceProperties {DEVICE_ID, SERIAL_NR, PRODUCT_STRING, MANUFACTURER_STRING}
}
