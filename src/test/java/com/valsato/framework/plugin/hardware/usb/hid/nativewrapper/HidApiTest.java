/*
 * Exercises the HidApi wrapper directly against simulated devices. Each test starts with two
 * devices of vendor 0x04d8 and product 0x003f, told apart by serials SN1 and SN2, with the first
 * opened by its path in the device folder. The tests cover opening, device strings, feature
 * reports, blocking and non-blocking reads, enumeration and error reporting. tearDown closes only
 * that first handle, and a test that opens another closes it itself.
 */
package com.valsato.framework.plugin.hardware.usb.hid.nativewrapper;

import com.valsato.framework.plugin.hardware.usb.hid.SimulatedDevices;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi.hid_device;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi.hid_device_info_wrapper;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class HidApiTest {

    /**
     * HidApi is a shared instance; only the device handle is per test.
     */
    private final HidApi api = HidApi.getInstance();
    private hid_device device;

    @Before
    public void setUp() throws Exception {
        SimulatedDevices.unplugAll();
        SimulatedDevices.plug("04d8_003f", "SN1", "Loopback", "Example Inc");
        SimulatedDevices.plug("04d8_003f_b", "SN2", "Second", "Example Inc");
        // Opened by the file's path, which is how the device folder names a device.
        device = api.open(SimulatedDevices.FOLDER.resolve("04d8_003f").toString());
    }

    @After
    public void tearDown() {
        api.close(device);
    }

    @Test
    public void openByPathAndBySerialNumber() {
        assertEquals("SN1", api.getSerialNumber(device));
        // Vendor and product match both devices, and the serial picks the second.
        hid_device second = api.open(0x04d8, 0x003f, "SN2");
        assertEquals("Second", api.getProductId(second));
        api.close(second);
        // An unknown serial or path gives null rather than an exception.
        assertNull(api.open(0x04d8, 0x003f, "SN3"));
        assertNull(api.open("/no/such/device"));
    }

    @Test
    public void deviceStrings() {
        assertEquals("Example Inc", api.getManufacturer(device));
        assertEquals("Loopback", api.getProductId(device));
        assertEquals("SN1", api.getSerialNumber(device));
        // String indexes 1, 2 and 3 give manufacturer, product and serial, and index 4 gives null.
        assertEquals("Example Inc", api.getIndexedString(device, 1));
        assertEquals("Loopback", api.getIndexedString(device, 2));
        assertEquals("SN1", api.getIndexedString(device, 3));
        assertNull(api.getIndexedString(device, 4));
    }

    @Test
    public void featureReportComesBackByReportId() {
        byte[] sent = {1, 2, 3, 4, 5, 6, 7, 8};
        // The count 9 is the 8 data bytes plus the report id byte.
        assertEquals(9, api.sendFeatureReport(device, sent, (byte) 3));
        byte[] got = new byte[8];
        assertEquals(9, api.getFeatureReport(device, got, (byte) 3));
        assertArrayEquals(sent, got);
        // A report id that was never sent gives -1.
        assertEquals(-1, api.getFeatureReport(device, got, (byte) 4));
    }

    @Test
    public void blockingReadAndNonBlockingMode() {
        // Report id 0 plus 3 data bytes makes 4 bytes written, while the read below returns only
        // the 3 data bytes.
        assertEquals(4, api.write(device, "abc".getBytes(StandardCharsets.UTF_8), 3, (byte) 0));
        byte[] buffer = new byte[64];
        assertEquals(3, api.read(device, buffer));
        assertEquals('c', buffer[2]);
        assertTrue(api.setNonBlocking(device, true));
        // In non-blocking mode with nothing pending, read returns 0 at once instead of waiting.
        assertEquals(0, api.read(device, buffer));
    }

    @Test
    public void enumerateConnectedDevicesWithProperties() {
        // Product 0 does not narrow the list: both devices of the vendor come back, SN1 first.
        hid_device_info_wrapper list = api.enumerateConnectedDevices((short) 0x04d8, (short) 0);
        try {
            assertEquals(0x003f, list.info.product_id);
            assertArrayEquals(new String[] {"04d8_003f", "SN1", "Loopback", "Example Inc"},
                    list.properties.getWideStringArray(0));
            assertEquals("SN2", list.next.info.serial_number.toString());
            assertNull(list.next.next);
        } finally {
            // Freed in finally so that the native list is released even when an assertion fails.
            api.freeEnumerate(list);
        }
    }

    @Test
    public void versionAndLastError() {
        assertEquals("1.9.2", api.getVersionString());
        assertEquals(2, api.GetDLLRevision());
        // After a failed open, the last error code is read without a device handle; after a failed
        // write, the message is read per device.
        assertNull(api.open(0x1111, 0x2222, null));
        assertEquals(19, api.getLastErrorCode());
        // 65 data bytes exceed the 64-byte limit, so write returns -1.
        assertEquals(-1, api.write(device, new byte[65], 65, (byte) 0));
        assertEquals("Report longer than 64 data bytes", api.getLastErrorMessage(device));
        assertEquals(90, api.getLastErrorCode());
    }
}
