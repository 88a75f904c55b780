/*
 * Plugs and unplugs simulated devices by creating and deleting files in the folder named by the
 * HID_STUB_DEVICES environment variable. A file's name is the device name, and its three lines are
 * serial number, product and manufacturer.
 */
package com.valsato.framework.plugin.hardware.usb.hid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Plugs the native library stand-in's simulated devices in and out, as files in its device folder.
 */
public final class SimulatedDevices {

    /**
     * If HID_STUB_DEVICES is not set, Paths.get(null) throws at class initialization, which fails
     * every test that uses this class.
     */
    public static final Path FOLDER = Paths.get(System.getenv("HID_STUB_DEVICES"));

    public static void unplugAll() throws IOException {
        // Creates the folder on first use, so unplugAll also prepares it.
        Files.createDirectories(FOLDER);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(FOLDER)) {
            for (Path file : files)
                Files.delete(file);
        }
    }

    /**
     * Written aside and moved in, so that the stand-in never sees a half-written device.
     */
    public static void plug(String name, String serial, String product, String manufacturer) throws IOException {
        // The leading dot keeps the half-written file under another name until the move.
        Path aside = FOLDER.resolve("." + name);
        Files.write(aside, (serial + "\n" + product + "\n" + manufacturer + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(aside, FOLDER.resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    public static void unplug(String name) throws IOException {
        // Throws NoSuchFileException if the device is not plugged.
        Files.delete(FOLDER.resolve(name));
    }
}
