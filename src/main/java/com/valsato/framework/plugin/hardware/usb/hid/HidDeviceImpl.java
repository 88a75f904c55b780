package com.valsato.framework.plugin.hardware.usb.hid;

import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;
import com.valsato.dart2.framework.plugins.exceptions.HardwareInterfaceException;
import com.valsato.dart2.framework.settings.SettingsFactory;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.HidApi;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One HID device seen by the connection listener. It is opened on demand by the first read or
 * write, and closed on disconnect, invalidation or cleanup.
 */
class HidDeviceImpl implements HidDevice {
    final Logger logger = LoggerFactory.getLogger(getClass());
// -------------------------------------------Members------------------------------------------------------------

    /**
     * Used to get pause times between writes and read requests
     */
    private final static int DEVICE_TURNAROUND_TIME = 5;

    /**
     * RxPoller allocates RX_BUFFER_SIZE-1 bytes per read, which is 65.
     */
    public final static int RX_BUFFER_SIZE = 66;

    // static
    protected final short pid, vid;
    /**
     * A value is null when the native string was empty, or when no property pointer was given, in
     * which case the map stays empty.
     */
    protected final Map<HidDevice.HidDeviceProperties, String> properties;
    /**
     * This is null when no configured entry matches this vid/pid pair.
     */
    protected final String TYPE;
    private final HidDeviceList PARENT;

    // dynamic
    private DllApi.hid_device handle;
    private boolean isConnected;
    private RxPoller worker;
    private boolean rxPollerEnabled = true;

    boolean isOpen() {
        return handle != null;
    }

    /**
     * On failure the handle stays null and callers must check isOpen(). A poller thread starts
     * only if polling is enabled at the moment of opening.
     */
    private synchronized void open() {
        if (!isOpen()) {
            handle = HidApi.getInstance().open(vid, pid, null);
            if (handle != null) {
                logger.debug("{} opened", toString());
                HidApi.getInstance().setNonBlocking(handle, true);
                if (rxPollerEnabled)
                    worker = new RxPoller(this);
            } else {
                logger.debug("{} Error opening device", toString());
            }
        }
    }

    @Override
    public void close() {
        if (isOpen()) {
            // The poller is stopped and joined before taking the monitor, because its loop calls
            // the synchronized read. Joining while holding the lock could wait forever.
            if (worker != null) {
                worker.stop(); // don't synchronize the reaper - deadlock
                worker = null;
            }
            // The native handle is released and cleared under the lock so it cannot close under a
            // running read or tx.
            synchronized (this) {
                HidApi.getInstance().close(handle);
                handle = null;
            }
            logger.debug("{} closed", toString());
        }
    }

    @Override
    public void enableRxPoller(boolean enabled) {
        rxPollerEnabled = enabled;
        if (!rxPollerEnabled && worker != null) {
            worker.stop(); // not under the monitor, as in close(): the poller's read needs it
            worker = null;
        }
    }

    @Override
    public synchronized int read(byte[] buffer, int timeoutMillis) throws HardwareInterfaceException {
        openOrFail();
        return HidApi.getInstance().read(handle, buffer, timeoutMillis);
    }

    @Override
    public synchronized void tx(byte[] data) throws HardwareInterfaceException {
        tx((byte) 0, data);
    }

    @Override
    public synchronized void tx(byte reportId, byte[] data) throws HardwareInterfaceException {
        openOrFail();
        // Only a result of -1 is treated as a write failure.
        int result = HidApi.getInstance().write(handle, data, data.length, reportId);
        if (result == -1) {
            String message = HidApi.getInstance().getLastErrorMessage(handle);
            int code = HidApi.getInstance().getLastErrorCode();
            throw new HardwareInterfaceException("Error writing to device. Code " + code + " message: " + message);
        }
    }

// -------------------------------------------Constructor------------------------------------------------------------
    public HidDeviceImpl(HidDeviceList hidDeviceList, short product_id, short vendor_id, Pointer props) {
        pid = product_id;
        vid = vendor_id;
        properties = extractProperties(props);
        TYPE = getDeviceTag();
        PARENT = hidDeviceList;
        // This is called last, so the "connected" log line prints fully set fields. Every new
        // device starts as connected.
        setConnected(true);
    }
// -------------------------------------------Private methods-------------------------------------------------------

    private synchronized void openOrFail() throws HardwareInterfaceException {
        // An unplugged device fails at once. A failed open reports the native last error code.
        if (!isConnected)
            throw new HardwareInterfaceException("Device " + this + " is not connected"); // cannot open an unplugged device
        if (!isOpen()) {
            open();
            if (!isOpen())
                throw new HardwareInterfaceException("Unable to open device " + this + ". Error " + HidApi.getInstance().getLastErrorCode());
        }
    }

    /**
     * Get the device ID
     *
     * @return device id as object
     */
    @Override
    public Object getId() {
        // Shorts are formatted as signed decimals, e.g. pid 4660, vid 1027 and no DEVICE_ID give
        // "4660-1027-null".
        return String.format("%d-%d-%s", pid, vid, properties.get(HidDeviceProperties.DEVICE_ID));
    }

    /**
     * This only acts on a change. Disconnecting closes the device, while reconnecting does not
     * reopen it; the next read or tx does.
     */
    void setConnected(boolean connected) {
        if (connected != isConnected) {
            isConnected = connected;
            if (!isConnected)
                close(); // close device when disconnected
            logger.info("{} {}", this, connected ? "connected" : "disconnected");
        }
    }

    /**
     * Get the device tag based on vendor id and product id
     *
     * @return
     */
    private String getDeviceTag() {
        try {
            // Entries lacking vendor_id, product_id or type are skipped, and the first match wins.
            // Ids are hex after two skipped characters, e.g. "0x04D8" gives 1240. A value that
            // fails to parse throws NumberFormatException out of the constructor.
            List<Map<String, String>> deviceConfigs = SettingsFactory.getInstance().getInternalSettings().getListByPrefix(
                    "com.valsato.framework.plugin.hardware.usb.hid.device%d.");
            for (Map<String, String> deviceConfig : deviceConfigs) {
                if (deviceConfig.containsKey("vendor_id") &&
                        deviceConfig.containsKey("product_id") &&
                        deviceConfig.containsKey("type")) {
                    int vendorid = Integer.parseInt(deviceConfig.get("vendor_id").substring(2), 16);
                    int productid = Integer.parseInt(deviceConfig.get("product_id").substring(2), 16);
                    if (vendorid == (vid & 0xFFFF) && productid == (pid & 0xFFFF)) {
                        return deviceConfig.get("type");
                    }
                }
            }

            return null;
        } catch (ConfigurationNotFoundException e) {
            logger.error("Config not found", e);
            return null;
        }
    }
// -------------------------------------------Setters and Getters-----------------------------------------------------

    /**
     * Get the device type
     *
     * @return type tag
     */
    @Override
    public Object getType() {
        return TYPE;
    }

    /**
     * True if the device is connected
     *
     * @return
     */
    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public String toString() {
        return String.format("HID-Device[PID: 0x%02x, VID: 0x%02x, DevID: %s, SN: %s, Prod: %s, Manu: %s, Type: %s]",
                pid, vid, properties.get(HidDeviceProperties.DEVICE_ID), properties.get(HidDeviceProperties.SERIAL_NR),
                properties.get(HidDeviceProperties.PRODUCT_STRING), properties.get(HidDeviceProperties.MANUFACTURER_STRING),
                TYPE);
    }

    /**
     * Called by DART-Framework to invalidate this device (e.g. remove from list or close etc.)
     */
    @Override
    public void invalidate() {
        logger.debug("{} Invalidation requested", this);
        // This only closes the device; isConnected and list membership stay unchanged, so a later
        // read or tx reopens it.
        close();
    }


    /**
     * Called by rx-poller when data has arrived
     *
     * @param rxbuffer
     */
    public void onData(byte[] rxbuffer) {
        // This is called on the poller thread.
        PARENT.onData(this,rxbuffer);
    }

    /**
     * Returns the time needed between consecutive communications
     *
     * @return
     */
    public long getTurnaroundTime() {
        // RxPoller sleeps this many milliseconds between reads.
        return DEVICE_TURNAROUND_TIME;
    }

    /**
     * Get the product id of the device
     *
     * @return PID
     */
    @Override
    public short getProductId() {
        return pid;
    }

    /**
     * Get the vendor id of the device
     *
     * @return VID
     */
    @Override
    public short getVendorId() {
        return vid;
    }

    /**
     * Deprecated, use getProperty(HidDeviceProperties.SERIAL_NR) instead!
     *
     * @return the serial number of the device
     */
    @Override
    @Deprecated
    public String getSerialNumber() {
        return properties.get(HidDeviceProperties.SERIAL_NR);
    }

    /**
     * Get the property value for a specific enum-type
     *
     * @param property
     * @return The requested property value
     */
    @Override
    public String getProperty(HidDeviceProperties property) {
        return properties.get(property);
    }

    /**
     * Extracts the properties from the received hid_device_info
     * @param p
     * @return
     */
    private static Map<HidDeviceProperties,String> extractProperties(Pointer p) {
        // Strings are paired with enum constants by index: surplus strings or constants are
        // ignored, and empty strings become null. A null pointer yields an empty map, so every
        // property reads null.
        Map<HidDeviceProperties,String> resultMap = new HashMap<>();
        if (p!=null) {
            String[] strArray = p.getWideStringArray(0L);
            HidDeviceProperties[] enumArray = HidDeviceProperties.values();
            for (int i=0; i<strArray.length && i<enumArray.length; i++)
                resultMap.put(enumArray[i],strArray[i].equals("")?null:strArray[i]);
        }
        return resultMap;
    }
}
