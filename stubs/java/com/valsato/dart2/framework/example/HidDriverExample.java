// Example host (not the real host framework): does the host's part with the HID driver plug-in and prints what it reports.
package com.valsato.dart2.framework.example;

import com.valsato.dart2.framework.plugins.exceptions.HardwareInterfaceException;
import com.valsato.dart2.framework.plugins.interfaces.AsyncronousDriverDartPlugin;
import com.valsato.framework.plugin.hardware.usb.hid.HidDevice;
import com.valsato.framework.plugin.hardware.usb.hid.HidDevice.HidDeviceProperties;
import com.valsato.framework.plugin.hardware.usb.hid.HidDriver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

/**
 * Sends each line of standard input to every connected device; ends with the input.
 */
public class HidDriverExample {

    public static void main(String[] args) throws Exception {
        HidDriver driver = new HidDriver();
        driver.setHandler(new AsyncronousDriverDartPlugin.AsynchronousDataHandler<HidDevice>() {
            @Override
            public void onData(HidDevice device, byte[] data) {
                System.out.println("data from " + device.getId() + ": " + Hex.encodeHexString(data)
                        + " \"" + new String(data, StandardCharsets.UTF_8).trim() + "\"");
            }

            @Override
            public void onConnectionStateChanged(HidDevice device, boolean connected) {
                System.out.println((connected ? "plugged in: " : "unplugged: ") + describe(device));
            }
        });
        driver.initialize();
        System.out.println(driver.getName() + " " + driver.getVersion());
        for (HidDevice device : driver.getDevices())
            System.out.println("device: " + describe(device));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            for (HidDevice device : driver.getDevices()) {
                if (device.isConnected()) {
                    try {
                        device.tx(line.getBytes(StandardCharsets.UTF_8));
                    } catch (HardwareInterfaceException e) {
                        System.out.println("tx to " + device.getId() + " failed: " + e.getMessage());
                    }
                }
            }
        }
        driver.uninitialize();
        System.exit(0); // the driver's event thread lives as long as the host
    }

    private static String describe(HidDevice device) {
        return String.format("%s vendor 0x%04x product 0x%04x serial %s product %s manufacturer %s type %s",
                device.getId(), device.getVendorId(), device.getProductId(),
                device.getProperty(HidDeviceProperties.SERIAL_NR), device.getProperty(HidDeviceProperties.PRODUCT_STRING),
                device.getProperty(HidDeviceProperties.MANUFACTURER_STRING), device.getType());
    }
}
