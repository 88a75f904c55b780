/*
 * Runs one background thread per opened device that reads a report with a zero timeout, hands any
 * data to the device, then sleeps the device's turnaround time and repeats. The thread starts in
 * the constructor; stop sets a volatile flag and joins, so it must be called without holding the
 * device's monitor, because read is synchronized on the device.
 */
package com.valsato.framework.plugin.hardware.usb.hid;

import com.valsato.dart2.framework.plugins.exceptions.HardwareInterfaceException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RxPoller implements Runnable {

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Volatile so the poller thread sees a stop requested from another thread.
     */
    private volatile boolean doStop = false;
    private final Thread THREAD;
    private final HidDeviceImpl DEVICE;

    public RxPoller(HidDeviceImpl device) {
        this.DEVICE = device;
        THREAD = new Thread(this);

        THREAD.setName(String.format("GtIoT-HidRxPoller_0x%02X_0x%02X", DEVICE.pid, DEVICE.vid) );
        THREAD.start();
        logger.debug("RX-Polling Thread {} spawned", THREAD.getName());
    }

    @Override
    public void run() {
        // The flag is checked once per pass, so stop waits up to one read plus one sleep of 5 ms.
        while (!doStop) {
            readSingleFrame();
            try {
                // give local thread a chance to communicate over usb
                Thread.sleep(DEVICE.getTurnaroundTime());
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop keeps running until doStop is set.
                logger.error("Thread sleep interrupted", e);
            }
        }
    }


    public void stop() {
        doStop = true;
        try {
            THREAD.join();
        } catch (InterruptedException e) {
            logger.error("Thread join interrupted", e);
        }

    }

    private boolean readSingleFrame() {
        boolean dataAvailable = false;
        // Reading is skipped while the device is disconnected or closed; the loop keeps sleeping
        // and checking.
        if (DEVICE.isConnected() && DEVICE.isOpen()) {
            try {
                // RX_BUFFER_SIZE minus one, so 65 bytes.
                byte[] rxbuffer = new byte[HidDeviceImpl.RX_BUFFER_SIZE-1];
                int result = DEVICE.read(rxbuffer,0);
                dataAvailable = result > 0;
                if (dataAvailable) {
                    logger.trace("RX! Device: {} Data: {}", DEVICE, new String(Hex.encodeHex(rxbuffer,false)).replaceAll("(.{2})", "$1 "));
                    // The whole 65-byte buffer is passed on, not only the first result bytes;
                    // bytes past result stay zero.
                    DEVICE.onData(rxbuffer);
                }
            } catch (HardwareInterfaceException e) {
                // Read errors are logged and polling continues on the next pass.
                logger.error("Unable to read", e);
            }
        }

        return dataAvailable;
    }
}
