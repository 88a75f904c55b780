// Stand-in for the host framework that loads this plug-in (not the real host): the members the plug-in overrides.
package com.valsato.dart2.framework.plugins.interfaces;

import com.valsato.dart2.framework.plugins.exceptions.HardwareInterfaceException;

import java.util.UUID;

public interface DartPlugin {

    String getVersion();

    String getName();

    String getBundle();

    UUID getUuid();

    Microservice getWebContainer();

    void initialize() throws HardwareInterfaceException;

    void uninitialize();

    boolean isInitialized();

    boolean isSingleton();
}
