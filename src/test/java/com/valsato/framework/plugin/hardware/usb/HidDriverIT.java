/*
 * Checks the identity the HID driver reports to its host: its name, a version that must equal the
 * project.version system property, its bundle package, a fixed UUID, that it is a singleton and
 * that it has no web container.
 */
package com.valsato.framework.plugin.hardware.usb;

import com.valsato.framework.plugin.hardware.usb.hid.HidDriver;

import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs on the built jar, whose manifest carries the version; outside the plug-in's package, so that
 * the jar, not the test classes, defines that package.
 */
public class HidDriverIT {

    @Test
    public void identity() {
        HidDriver driver = new HidDriver();
        assertEquals("USB HID Driver", driver.getName());
        assertEquals(System.getProperty("project.version"), driver.getVersion());
        assertEquals("com.valsato.framework.plugin.hardware.usb.hid", driver.getBundle());
        assertEquals(UUID.fromString("c0b1d690-4f91-11e4-916c-0800200c9a66"), driver.getUuid());
        assertTrue(driver.isSingleton());
        assertNull(driver.getWebContainer());
    }
}
