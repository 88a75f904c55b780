/*
 * Plugin entry point for USB HID: initialize takes a lock keyed by the plugin UUID, checks the
 * native library version, initializes the library, loads present devices and then registers the
 * device list as connection listener, while uninitialize removes the listener, closes devices,
 * exits the library and releases the lock. Both are synchronized and guarded by isInitialized, so
 * a repeated call does nothing. Data and connection events from the device list go to the one
 * handler set through setHandler and are dropped while it is null.
 */
package com.valsato.framework.plugin.hardware.usb.hid;

import com.valsato.dart2.framework.plugins.exceptions.HardwareInterfaceException;
import com.valsato.dart2.framework.plugins.interfaces.AsyncronousDriverDartPlugin;
import com.valsato.dart2.framework.util.instance.GlobalSingleton;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.HidApi;

import java.nio.channels.OverlappingFileLockException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HidDriver extends HidDriverPluginImpl implements AsyncronousDriverDartPlugin<HidDevice> {

    final Logger logger = LoggerFactory.getLogger(getClass());
    // -------------------------------------------Members------------------------------------------------------------
    private final HidDeviceList DEVICES;
    /**
     * Read and written only under this object's monitor.
     */
    private boolean isInitialized = false;
    private GlobalSingleton instanceLock;
    /**
     * Set without synchronization; may be replaced at any time, including while events are being
     * delivered.
     */
    private AsynchronousDataHandler<HidDevice> handler = null;



    // -------------------------------------------Constructor------------------------------------------------------------

    public HidDriver() {
        DEVICES = new HidDeviceList(this);

    }

// -------------------------------------------Auto-Inserted methods--------------------------------------------------

    @Override
    public List<HidDevice> getDevices() {

        return DEVICES.getDeviceList();
    }

    /**
     * Need to be called at the end of the application
     */
    @Override
    public synchronized void uninitialize() {
        if (isInitialized) {
            logger.debug("HID driver uninit");
            // The listener goes first so no state callback arrives while devices are being closed
            // and the library exits.
            HidApi.getInstance().UnsetConnectionStateListener();
            DEVICES.cleanup();

            HidApi.getInstance().exit();
            instanceLock.unlock();
            isInitialized = false;
        }
    }

    /**
     * Gets called by the DartFramework to initialize the driver
     */
    @Override
    public synchronized void initialize() throws HardwareInterfaceException {
        if (!isInitialized) {
            logger.debug("HID driver init");
            // A fresh lock object on each initialize, keyed by the fixed UUID string from
            // HidDriverPluginImpl.
            instanceLock = new GlobalSingleton(getUuid().toString());
            try {
                instanceLock.lock();
            } catch (OverlappingFileLockException e){
                // The overlap exception is reported as the plugin already being loaded.
                throw new HardwareInterfaceException("HID plugin already loaded.", e);
            }


            try {
                logger.info("Loaded HID Driver DLL Version {}",HidApi.getInstance().getVersionString());
                // At least 0.9 is needed, so 0.8 is rejected while 1.0 passes.
                if (HidApi.getInstance().GetDLLMajorVersion() < 0 || HidApi.getInstance().GetDLLMajorVersion() == 0 && HidApi.getInstance().GetDLLMinorVersion() < 9) {
                    // The lock is released before each failure so a later initialize call can try
                    // again.
                    instanceLock.unlock();
                    throw new HardwareInterfaceException("Incompatible driver version.");
                }
                logger.info("Driver version compatible.");
            } catch (UnsatisfiedLinkError e) {
                // An UnsatisfiedLinkError from the first native calls means the library or a
                // function could not be linked; reported as incompatible after releasing the lock.
                instanceLock.unlock();
                throw new HardwareInterfaceException("HID driver is not compatible", e );
            }
            int initResult;
            // A non-zero result is only logged; initialization still continues and is marked
            // complete.
            if ((initResult = HidApi.getInstance().init()) != 0) {
                logger.error("Error initializing HID "+ initResult);

            }

            // Enumeration runs before the listener is registered, so devices already plugged in
            // get their connected events from here.
            DEVICES.initialLoadDevices();

            HidApi.getInstance().SetConnectionStateListener(DEVICES);
            isInitialized = true;
        }

    }

    @Override
    public void setHandler(AsynchronousDataHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized boolean isInitialized() {
        return isInitialized;
    }

    public void fireOnDataReceived(HidDevice device, byte[] data) {
        // Runs on the caller's thread: the poller thread for data, the broadcaster thread for
        // connection changes.
        if (handler != null) handler.onData(device,data);
    }

    public void fireConnectionStateChanged(HidDevice device, boolean connected) {
        if (handler != null) handler.onConnectionStateChanged(device, connected);
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
