/*
 * Drives the HID driver end to end through simulated devices that are files in a folder. setUp
 * leaves only the loopback device plugged, which echoes what is written to it, then installs a
 * handler that queues data and connection events, and initializes the driver. The tests wait on
 * those queues with timeouts, because events come from driver threads. They cover the device list
 * and ids, type tags from the internal settings, hot-plug, transmit and receive with and without
 * the receive poller, invalidate, re-initialization, error messages and the refusal of a second
 * driver.
 */
package com.valsato.framework.plugin.hardware.usb.hid;

import com.valsato.dart2.framework.plugins.exceptions.HardwareInterfaceException;
import com.valsato.dart2.framework.plugins.interfaces.AsyncronousDriverDartPlugin.AsynchronousDataHandler;
import com.valsato.framework.plugin.hardware.usb.hid.HidDevice.HidDeviceProperties;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class HidDriverTest {

    /** Typed "loopback" in stubs/internal-settings.properties. */
    private static final String LOOPBACK = "04d8_003f";
    /**
     * This device has no type tag, so getType gives null for it.
     */
    private static final String OTHER = "1234_5678";
    /** Typed "high-ids" in stubs/internal-settings.properties: both ids are 0x8000 or above. */
    private static final String HIGH_IDS = "8086_c0de";

    private final HidDriver driver = new HidDriver();
    /**
     * Each connection change is queued as "<device id> in" or "<device id> out", and await matches
     * these strings.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Each test starts with exactly the loopback device plugged; initializeListsPresentDevices
        // relies on this with its count of one.
        SimulatedDevices.unplugAll();
        SimulatedDevices.plug(LOOPBACK, "SN1", "Loopback", "Example Inc");
        driver.setHandler(new AsynchronousDataHandler<HidDevice>() {
            @Override
            public void onData(HidDevice device, byte[] data) {
                received.add(data);
            }

            @Override
            public void onConnectionStateChanged(HidDevice device, boolean connected) {
                events.add(device.getId() + (connected ? " in" : " out"));
            }
        });
        driver.initialize();
    }

    @After
    public void tearDown() {
        // Releases the driver so that the next test's initialize is not refused as a second
        // driver.
        driver.uninitialize();
    }

    private void await(String event) throws InterruptedException {
        // Skips unrelated events. The 5-second limit applies to each poll, so a steady stream of
        // other events can stretch the wait.
        for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e.equals(event))
                return;
        }
        fail("no event " + event);
    }

    private HidDevice device(int vendorId) {
        // Compares the vendor id as an int. Ids of 0x8000 and above come back negative, so callers
        // pass them cast to short.
        for (HidDevice device : driver.getDevices()) {
            if (device.getVendorId() == vendorId)
                return device;
        }
        throw new AssertionError("no device of vendor " + vendorId);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void initializeListsPresentDevices() {
        assertTrue(driver.isInitialized());
        assertEquals(1, driver.getDevices().size());
        HidDevice device = driver.getDevices().get(0);
        assertEquals(0x04d8, device.getVendorId());
        assertEquals(0x003f, device.getProductId());
        // The id is product-vendor-name in decimal: 0x003f is 63 and 0x04d8 is 1240. For a device
        // already present at initialize, the name part is null.
        assertEquals("63-1240-null", device.getId());
        assertTrue(device.isConnected());
    }

    @Test
    public void typeTagComesFromInternalSettings() throws Exception {
        SimulatedDevices.plug(OTHER, "SN2", "Other", "ACME");
        // A hot-plugged device's id ends with its file name instead: 0x5678 is 22136 and 0x1234 is
        // 4660.
        await("22136-4660-" + OTHER + " in");
        assertEquals("loopback", device(0x04d8).getType());
        assertNull(device(0x1234).getType());
        SimulatedDevices.plug(HIGH_IDS, "SN3", "High", "ACME");
        // Ids are signed 16-bit values: 0xc0de reads as 49374 - 65536 = -16162, and 0x8086 reads
        // as -32634.
        await("-16162--32634-" + HIGH_IDS + " in");
        assertEquals("high-ids", device((short) 0x8086).getType());
    }

    @Test
    public void hotPlugReachesHandlerWithProperties() throws Exception {
        SimulatedDevices.plug(OTHER, "SN2", "Other", "ACME");
        await("22136-4660-" + OTHER + " in");
        HidDevice device = device(0x1234);
        assertEquals(0x5678, device.getProductId());
        assertEquals(OTHER, device.getProperty(HidDeviceProperties.DEVICE_ID));
        assertEquals("SN2", device.getProperty(HidDeviceProperties.SERIAL_NR));
        assertEquals("Other", device.getProperty(HidDeviceProperties.PRODUCT_STRING));
        assertEquals("ACME", device.getProperty(HidDeviceProperties.MANUFACTURER_STRING));

        SimulatedDevices.unplug(OTHER);
        await("22136-4660-" + OTHER + " out");
        assertFalse(device.isConnected());
    }

    @Test
    public void txEchoReachesOnDataThroughThePoller() throws Exception {
        HidDevice device = device(0x04d8);
        device.tx(bytes("hello"));
        // Received arrays may be longer than what was sent, so only the first 5 bytes are
        // compared.
        assertArrayEquals(bytes("hello"), Arrays.copyOf(received.poll(5, TimeUnit.SECONDS), 5));
        device.tx((byte) 7, bytes("abc"));
        // With an explicit report id, the echo starts with that id, 7.
        assertArrayEquals(new byte[] {7, 'a', 'b', 'c'}, Arrays.copyOf(received.poll(5, TimeUnit.SECONDS), 4));
    }

    @Test
    public void readWithTimeoutWhilePollerDisabled() throws Exception {
        HidDevice device = device(0x04d8);
        device.enableRxPoller(false);
        device.tx(bytes("ping"));
        byte[] buffer = new byte[64];
        // With the poller off, read returns the 4 echoed bytes. Once nothing is pending, it waits
        // out the 50 ms and returns 0, and onData never fires.
        assertEquals(4, device.read(buffer, 1000));
        assertArrayEquals(bytes("ping"), Arrays.copyOf(buffer, 4));
        assertEquals(0, device.read(buffer, 50));
        assertTrue(received.isEmpty());
    }

    @Test
    public void disablingThePollerWhileItWaitsForARead() throws Exception {
        HidDevice device = device(0x04d8);
        device.tx(bytes("open"));
        Thread reader = new Thread(() -> {
            try {
                device.read(new byte[64], 500);
            } catch (HardwareInterfaceException e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();
        Thread.sleep(100); // the poller now waits for the reader's read to end
        // Runs in its own thread, so that mutual waiting shows as a thread still alive after 3
        // seconds instead of a hung test.
        Thread stopper = new Thread(() -> device.enableRxPoller(false));
        stopper.start();
        stopper.join(3000);
        boolean stuck = stopper.isAlive();
        stopper.interrupt(); // ends the join, so that the driver can still close
        assertFalse("enableRxPoller(false) and the poller wait for each other", stuck);
    }

    @Test
    public void invalidateClosesAndTxOpensAgain() throws Exception {
        HidDevice device = device(0x04d8);
        device.enableRxPoller(false);
        device.tx(bytes("old"));
        // invalidate drops the open handle together with the pending echo of "old". The next tx
        // reopens the device, so only "new" is read.
        device.invalidate();
        device.tx(bytes("new"));
        byte[] buffer = new byte[64];
        assertEquals(3, device.read(buffer, 1000));
        assertArrayEquals(bytes("new"), Arrays.copyOf(buffer, 3));
    }

    @Test
    public void uninitializeReleasesAllAndInitializeWorksAgain() throws Exception {
        driver.uninitialize();
        assertFalse(driver.isInitialized());
        // A second driver can initialize once the first is uninitialized, so the refusal tested in
        // secondDriverIsRefused no longer applies.
        HidDriver other = new HidDriver();
        other.initialize();
        other.uninitialize();

        // The same driver object can be initialized again, and it reopens the loopback device.
        driver.initialize();
        HidDevice device = device(0x04d8);
        device.enableRxPoller(false);
        device.tx(bytes("again"));
        assertEquals(5, device.read(new byte[64], 1000));
    }

    @Test
    public void txToUnpluggedDeviceFails() throws Exception {
        SimulatedDevices.unplug(LOOPBACK);
        await("63-1240-null out");
        try {
            device(0x04d8).tx(bytes("lost"));
            fail();
        } catch (HardwareInterfaceException e) {
            // The device object outlives the unplug but refuses tx.
            assertTrue(e.getMessage(), e.getMessage().endsWith("is not connected"));
        }
    }

    @Test
    public void failedWriteReportsMessageAndCode() throws Exception {
        try {
            // 65 bytes exceed the 64-byte report limit, and the driver's message carries the
            // native code and message.
            device(0x04d8).tx(new byte[65]);
            fail();
        } catch (HardwareInterfaceException e) {
            assertEquals("Error writing to device. Code 90 message: Report longer than 64 data bytes", e.getMessage());
        }
    }

    @Test
    public void secondDriverIsRefused() {
        try {
            // setUp's driver is still initialized, so this one is refused.
            new HidDriver().initialize();
            fail();
        } catch (HardwareInterfaceException e) {
            assertEquals("HID plugin already loaded.", e.getMessage());
        }
    }
}
