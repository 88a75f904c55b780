/*
 * Extracts the extended HID native library from the class path into a file and binds the DllApi
 * interface to it through JNA. It keeps the library handle so that unloadLibrary can close it.
 * Call newExtendedInterfaceHidDriver before unloadLibrary; an unload with nothing loaded does
 * nothing.
 */
package com.valsato.framework.plugin.hardware.usb.hid.nativewrapper;

import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

/**
 * Loads the extended HID native library, which is shipped on the class path, and releases it again.
 */
public class DllLoader
{

	private static final String LIBRARY_NAME = "hidapi-extended";

	private NativeLibrary library;

	/**
	 * @throws IOException
	 *         when the library is not on the class path
	 */
	public DllApi newExtendedInterfaceHidDriver() throws IOException
	{
		// System.mapLibraryName gives the platform's file name, such as libhidapi-extended.so on
		// Linux or hidapi-extended.dll on Windows, which is looked up at the class path root.
		final File file = Native.extractFromResourcePath(
				"/" + System.mapLibraryName(LIBRARY_NAME),
				DllLoader.class.getClassLoader());
		final DllApi api = Native.load(file.getAbsolutePath(), DllApi.class);
		// JNA's proxy handler holds the NativeLibrary behind the interface, and keeping it here
		// lets unloadLibrary close it.
		library = ((Library.Handler) Proxy.getInvocationHandler(api))
				.getNativeLibrary();
		return api;
	}

	/**
	 * After this, the next newExtendedInterfaceHidDriver() loads the library anew.
	 */
	public void unloadLibrary()
	{
		if (library != null)
		{
			library.close();
			// Cleared so that a second unload does nothing.
			library = null;
		}
	}
}
