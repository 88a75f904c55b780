/*
 * Wraps a byte array as a JNA structure passed by reference, so that native calls fill the array,
 * and decodes its contents as a wide-character string on request.
 */
package com.valsato.framework.plugin.hardware.usb.hid.nativewrapper;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Byte buffer passed by reference to the native library, for reports and for wide-character
 * (wchar_t) strings.
 */
public class WideStringBuffer extends Structure implements Structure.ByReference
{

	public byte[] buffer;

	public WideStringBuffer(int size)
	{
		this(new byte[size]);
	}

	/**
	 * Wraps the caller's array, so that what the native side writes lands in it.
	 */
	public WideStringBuffer(byte[] bytes)
	{
		buffer = bytes;
	}

	@Override
	protected List<String> getFieldOrder()
	{
		// The single array field is the whole structure, laid out inline, and its length is fixed
		// at construction.
		return Arrays.asList("buffer");
	}

	/**
	 * Decodes the wide-character string in the buffer, up to its terminating zero.
	 */
	@Override
	public String toString()
	{
		// Copies the Java array into native memory first, because getWideString reads native
		// memory and not the array.
		write();
		return getPointer().getWideString(0);
	}
}
