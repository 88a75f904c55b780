/*
 * Keeps every HID device the driver has seen and turns native connection-state callbacks into
 * device updates and driver events. onStateChanged updates each device matching the reported
 * vendor and product IDs, or creates one when none matches, and queues a ConnectionChangeEvent on
 * a single-thread executor so the driver's handler runs off the callback thread, in submission
 * order. Data from a device's poller reaches the driver through onData. Devices are only added
 * here, never removed; cleanup closes them all but keeps them listed. initialLoadDevices reports
 * each enumerated device as connected, which HidDriver does before registering this list as
 * listener.
 */
package com.valsato.framework.plugin.hardware.usb.hid;

import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.HidApi;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi;
import com.sun.jna.Pointer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HidDeviceList extends DllApi.HidConnectionStateListener {

    final Logger logger = LoggerFactory.getLogger(getClass());

// -------------------------------------------Inner class------------------------------------------------------------
    private class ConnectionChangeEvent implements Runnable {

        private final HidDeviceImpl DEVICE;

        public ConnectionChangeEvent(HidDeviceImpl device) {
            DEVICE = device;
        }

        @Override
        public void run() {
            // The device's state is read when the event runs on the broadcaster thread, not
            // captured when the event was queued.
            DRIVER.fireConnectionStateChanged(DEVICE, DEVICE.isConnected());
        }
    } // class ConnectionChangeEvent

// -------------------------------------------Member---------------------------------------------------------
    private final ExecutorService EVENT_BROADCASTER =
            Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder()
                                                      .namingPattern("GtIoT-HidEventBroadcaster-%d")
                                                      .build());
    /**
     * Synchronized wrapper, so cleanup and getDeviceList hold its monitor while iterating, as the
     * wrapper requires.
     */
    private final Collection<HidDeviceImpl> DEVICES = Collections.synchronizedCollection(new LinkedList<HidDeviceImpl>());
    private final HidDriver DRIVER;


    // -------------------------------------------Constructor------------------------------------------------------------

    public HidDeviceList(HidDriver driver) {
        this.DRIVER = driver;
    }

// -------------------------------------------Auto-Inserted methods--------------------------------------------------

    @Override
    public void onStateChanged(short vid, short pid, Pointer properties, int state) {
        // Devices match on pid and vid only, so every device with that pair is updated.
        // DEVICE_CONNECTED means connected, and any other value means disconnected.
        boolean isKnown = false;
        for (HidDeviceImpl device: DEVICES) {
            if (device.pid == pid && device.vid == vid) {
                isKnown = true;
                // found the device, check if status has changed
                boolean isConnected = state == DEVICE_CONNECTED;
                // Only a real change fires an event; a repeated connected report for a device
                // already connected does nothing. setConnected(false) also closes the device and
                // stops its poller.
                if (isConnected != device.isConnected()) {
                    device.setConnected(isConnected);
                    EVENT_BROADCASTER.execute(new ConnectionChangeEvent(device));
                }
            }
        }
        if (!isKnown) {
            // The constructor marks the new device connected, so the queued event reports
            // connected. Properties is null when called from initialLoadDevices, which leaves the
            // device's property map empty.
            HidDeviceImpl device = new HidDeviceImpl(this, pid, vid, properties);
            add(device);
            EVENT_BROADCASTER.execute(new ConnectionChangeEvent(device));
        }
    }

    /**
     * No duplicate check; a device added twice is listed and closed twice.
     */
    public void add(HidDeviceImpl hidDevice) {
        DEVICES.add(hidDevice);
        logger.info("{} added", hidDevice);
    }

    /**
     * Keeps the devices in the list after closing them; a later read or tx reopens a device that
     * is still marked connected.
     */
    public void cleanup() {
        synchronized (DEVICES) {
            Iterator<HidDeviceImpl> hidDeviceIterator = DEVICES.iterator();
            // close devices
            while (hidDeviceIterator.hasNext()) {
                HidDeviceImpl device = hidDeviceIterator.next();
                device.close();
            }
        }
    }

    /**
     * Copies under the lock and wraps the copy read-only, so devices added later do not appear in
     * a list already returned.
     */
    public List<HidDevice> getDeviceList() {
        List<HidDevice> result = new LinkedList<>();
        synchronized (DEVICES) {
            for (HidDeviceImpl device: DEVICES) {
                result.add(device);
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Enumerates all HID-Devices
     */
    public void initialLoadDevices() {
        // The enumeration is freed in finally even if onStateChanged throws while walking the
        // linked list.
        DllApi.hid_device_info current, list = HidApi.getInstance().enumerateDevices(0,0);
        try {
            current = list;
            while (current != null ) {
                onStateChanged(current.vendor_id,current.product_id,null,DEVICE_CONNECTED);
                current = current.next;
            }
        } finally {
            HidApi.getInstance().freeEnumeration(list);
        }
    }

    /**
     * Runs on the device's poller thread, so the driver's handler is called on that thread too.
     */
    public void onData(HidDevice hidDevice, byte[] rxbuffer) {
        DRIVER.fireOnDataReceived(hidDevice, rxbuffer);
    }

}
