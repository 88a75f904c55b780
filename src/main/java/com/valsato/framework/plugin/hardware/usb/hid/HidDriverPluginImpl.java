/*
 * Supplies the fixed plugin metadata for the HID driver: its name, a constant UUID that HidDriver
 * also uses as its instance-lock key, and version and bundle taken from the runtime class's
 * package. No web container is offered.
 */
package com.valsato.framework.plugin.hardware.usb.hid;

import com.valsato.dart2.framework.plugins.interfaces.DartPlugin;
import com.valsato.dart2.framework.plugins.interfaces.Microservice;

import java.util.UUID;

public abstract class HidDriverPluginImpl implements DartPlugin {

// -------------------------------------------Auto-Inserted methods--------------------------------------------------

    @Override
    public String getVersion() {
        // Returns null when the jar manifest has no implementation version.
        return getClass().getPackage().getImplementationVersion();
    }

    @Override
    public String getName() {
        return "USB HID Driver";
    }

    @Override
    public String getBundle() {
        return getClass().getPackage().getName();
    }

    @Override
    public UUID getUuid() {
        return UUID.fromString("c0b1d690-4f91-11e4-916c-0800200c9a66");
    }

    @Override
    public Microservice getWebContainer() {
        return null;
    }
}
