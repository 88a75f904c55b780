// Stand-in for the host framework (not the real host): a driver plug-in and its devices.
package com.valsato.dart2.framework.plugins.interfaces;

import com.valsato.dart2.framework.plugins.exceptions.HardwareInterfaceException;

import java.util.List;

public interface DriverDartPlugin<T extends DriverDartPlugin.Device> extends DartPlugin {

    List<T> getDevices();

    interface Device {

        void close();

        void enableRxPoller(boolean enabled);

        int read(byte[] buffer, int timeoutMillis) throws HardwareInterfaceException;

        void tx(byte[] data) throws HardwareInterfaceException;

        void tx(byte reportId, byte[] data) throws HardwareInterfaceException;

        Object getId();

        Object getType();

        boolean isConnected();

        void invalidate();
    }
}
