// Stand-in for the host framework (not the real host): a driver that hands data and connection changes to a handler.
package com.valsato.dart2.framework.plugins.interfaces;

public interface AsyncronousDriverDartPlugin<T extends DriverDartPlugin.Device> extends DriverDartPlugin<T> {

    void setHandler(AsynchronousDataHandler<T> handler);

    interface AsynchronousDataHandler<T> {

        void onData(T device, byte[] data);

        void onConnectionStateChanged(T device, boolean connected);
    }
}
