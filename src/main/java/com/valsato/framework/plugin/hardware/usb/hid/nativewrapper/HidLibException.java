/*
 * Checked exception that carries only a message string and adds no state of its own.
 */
package com.valsato.framework.plugin.hardware.usb.hid.nativewrapper;

public class HidLibException extends Exception
{

	private static final long serialVersionUID = 1L;

	public HidLibException(String string)
	{
		super(string);
	}

}
