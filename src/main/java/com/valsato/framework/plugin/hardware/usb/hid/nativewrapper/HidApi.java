package com.valsato.framework.plugin.hardware.usb.hid.nativewrapper;

import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi.HidConnectionStateListener;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi.hid_device;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi.hid_device_info;
import com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna.DllApi.hid_device_info_wrapper;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class around the native HIDAPI library.
 */
public class HidApi
{
	
	/**
	 * Logger is per instance, so it is resolved from the runtime class.
	 */
	final Logger logger = LoggerFactory.getLogger(getClass());
	 
	private static final int WSTR_LEN = 512;

	/**
	 * Lazily created by getInstance(); exit() resets it so the next getInstance() builds a new
	 * wrapper and reloads the library.
	 */
	private static HidApi instance;
	private DllApi hidApiLib;
	private DllLoader hidApiLoader;

	private HidApi()
	{
		// A load failure is logged and thrown as a link error, which the driver's initialize reports.
		try
		{
			hidApiLoader = new DllLoader();
			hidApiLib = hidApiLoader.newExtendedInterfaceHidDriver();
			
		} catch (IOException e)
		{
			logger.error("Error loading hid dll", e);
			throw new UnsatisfiedLinkError("Error loading hid dll: " + e.getMessage());
		}
	}

	/**
	 * The first call constructs the wrapper and loads the native library. Later calls return the
	 * same object until exit() clears it.
	 */
	public static HidApi getInstance()
	{
		if (instance == null)
		{
			instance = new HidApi();
		}
		return instance;
	}

	public DllApi.hid_device open(int vendorid, int productid,
			String serialNumber)
	{
		// The int-to-short cast keeps the low 16 bits, so IDs above 0x7FFF still reach the library
		// bit-for-bit: 0x8086 becomes -32634 in Java.
		final Pointer p = hidApiLib.hid_open((short) vendorid,
				(short) productid,
				serialNumber == null ? null : new WString(serialNumber));
		if (p != null)
		{ return new DllApi.hid_device(p); }
		return null;
	}
	
	
	
	public int getLastErrorCode()
	{
		return hidApiLib.GetLastErrorCode();
	}
	
	
	
	public int init()
	{
		return hidApiLib.hid_init(); 
	}	
	
	
	/**
	 * hid_exit must run before unloadLibrary, because the function lives in the library being
	 * unloaded.
	 */
	public void exit()
	{
		hidApiLib.hid_exit();
		hidApiLoader.unloadLibrary();	
		
		// Cleared so that a later getInstance() starts over with a fresh load.
		instance=null;
	}
	

	public DllApi.hid_device open(String path)
	{
		final Pointer p = hidApiLib.hid_open_path(path);
		return (p == null) ? null : new DllApi.hid_device(p);
	}

	public void close(hid_device device)
	{
		if (device != null)
		{
			hidApiLib.hid_close(device.ptr());
		}
	}

	/**
	 * The returned list must be released with freeEnumeration, not freeEnumerate.
	 */
	public hid_device_info enumerateDevices(int vendor, int product)
	{
		return hidApiLib.hid_enumerate((short)vendor,(short)product);
	}

	public void freeEnumeration(hid_device_info list)
	{
		
		if (list != null)
		{
			hidApiLib.hid_free_enumeration(list.getPointer());
		}
	}
	
	
	/**
	 * A null device yields a fixed text instead of a native call.
	 */
	public String getLastErrorMessage(hid_device device)
	{
		if (device == null)
		{
			return "Device not initialized";
		} else
		{
			final Pointer p = hidApiLib.hid_error(device.ptr());
			return ((p == null) ? null : p.getWideString(0));
		}
	}
	


	
	
	
	/**
	 * 
	 * <p>
	 * Gets the Manufacturer String from the HID device.
	 * 
	 * @param device
	 */
	public String getManufacturer(final hid_device device)
	{
		
		if (device == null) { throw new IllegalArgumentException(
				"Params may not be null"); }
		final WideStringBuffer wStr = new WideStringBuffer(WSTR_LEN);
		this.hidApiLib.hid_get_manufacturer_string(device.ptr(), wStr, WSTR_LEN);
		return wStr.toString();
	}
	
	

	/**
	 * 
	 * <p>
	 * Gets the Product String from the HID device.
	 * 
	 * @param device
	 */
	public String getProductId(final hid_device device)
	{
		if (device == null) { throw new IllegalArgumentException(
				"Params may not be null"); }
		final WideStringBuffer wStr = new WideStringBuffer(WSTR_LEN);
		this.hidApiLib
			.hid_get_product_string(device.ptr(), wStr, WSTR_LEN);
		return wStr.toString();
	}
	
	

	/**
	 * Gets the Serial Number from the HID device.
	 * 
	 * @param device
	 */
	public String getSerialNumber(final hid_device device)
	{
		if (device == null) { throw new IllegalArgumentException(
				"Params may not be null"); }
		final WideStringBuffer wStr = new WideStringBuffer(WSTR_LEN);
		this.hidApiLib.hid_get_serial_number_string(device.ptr(), wStr,
				WSTR_LEN);
		return wStr.toString();
	}
	
	


	public boolean setNonBlocking(hid_device device, boolean _NonBlocking)
	{
		
		// Returns false both for a null device and for any nonzero native result.
		return ((device != null) && (0 == this.hidApiLib.hid_set_nonblocking(
				device.ptr(), _NonBlocking ? 1 : 0)));
	}
	
	
	/**
	 * @param _Bytes
	 *        Buffer receiving the read data.
	 * @return Number of read bytes as reported by the native library.
	 */
	public int read(final hid_device _device, final byte[] _Bytes)
	{
		
		if ((_device == null) || (_Bytes == null)) { throw new IllegalArgumentException(
				"params may not be null"); }
		final WideStringBuffer m = new WideStringBuffer(_Bytes);
		return this.hidApiLib.hid_read(_device.ptr(), m, m.size());
	}
	
	public int read(final hid_device _device, final byte[] _Bytes,
			final int _MillisTimeout)
	{
		
		if ((_device == null) || (_Bytes == null)) { throw new IllegalArgumentException(
				"params may not be null"); }
		final WideStringBuffer m = new WideStringBuffer(_Bytes);
		// The caller's array length is the maximum byte count requested.
		return this.hidApiLib.hid_read_timeout(_device.ptr(), m, _Bytes.length,
				_MillisTimeout);
	}
	
	

	/**
	 * The report is read into a fixed buffer of {@value #WSTR_LEN} bytes, the
	 * first of which holds the report number.
	 * 
	 * @param _device
	 * @param _Bytes
	 */
	public int getFeatureReport(final hid_device _device, final byte[] _Bytes,
			final byte _ReportNumber)
	{
		
		if ((_device == null) || (_Bytes == null)) { throw new IllegalArgumentException(
				"params may not be null"); }
		// A fixed WSTR_LEN buffer. Byte 0 carries the report number, so at most 511 data bytes fit
		// after it.
		final WideStringBuffer m = new WideStringBuffer(WSTR_LEN);
		m.buffer[0] = _ReportNumber;
		// The requested length counts the report-number byte: an 8-byte array asks for 9 bytes.
		final int res = this.hidApiLib.hid_get_feature_report(_device.ptr(), m,
				_Bytes.length + 1);
		// -1 is returned unchanged and _Bytes is left untouched.
		if (res == -1) { return res; }
		// Data starts after the report number at index 1. res counts the report number too, so
		// res - 1 bytes are copied into _Bytes.
		System.arraycopy(m.buffer, 1, _Bytes, 0, res - 1);
		return res;
	}
	
	

	public int sendFeatureReport(final hid_device _device,
			final byte[] _DataBytes, final byte _ReportNumber)
	{
		
		if ((_device == null) || (_DataBytes == null)) { throw new IllegalArgumentException(
				"params may not be null"); }
		// One extra leading byte for the report number: 4 data bytes are sent as a 5-byte report.
		final WideStringBuffer m = new WideStringBuffer(_DataBytes.length + 1);
		m.buffer[0] = _ReportNumber;
		System.arraycopy(_DataBytes, 0, m.buffer, 1, _DataBytes.length);
		return this.hidApiLib.hid_send_feature_report(_device.ptr(), m,
				m.buffer.length);
	}
	
	

	/**
	 * @param _Index
	 *        Index of the string to read.
	 * 
	 * @return Requested the string. <code>null</code> on any error.
	 */
	public String getIndexedString(final hid_device _device, final int _Index)
	{
		
		if (_device == null) { throw new IllegalArgumentException(
				"params may not be null"); }
		final WideStringBuffer m = new WideStringBuffer(WSTR_LEN);
		final int i = this.hidApiLib.hid_get_indexed_string(_device.ptr(),
				_Index, m, WSTR_LEN);
		// The native -1 error result becomes null.
		return (i == -1) ? null : m.toString();
	}
	
	

	/**
	 * The report number is placed in front of the data bytes before sending.
	 * 
	 * @param _DataBytes
	 *        Data bytes to send.
	 * @param _BytesCount
	 *        Count of data bytes that should get send.
	 * @return The actual written amount of bytes.
	 */
	public int write(final hid_device _device,
			final byte[] _DataBytes,
			final int _BytesCount, final byte _ReportNumber)
	{
		
		if ((_device == null) || (_DataBytes == null)) { throw new IllegalArgumentException(
				"params may not be null"); }
		// Always sends _BytesCount + 1 bytes. A count of 0 sends only the report number.
		final WideStringBuffer m = new WideStringBuffer(_BytesCount + 1);
		m.buffer[0] = _ReportNumber;
		// Copies at most the array length: count 8 with a 5-byte array sends 9 bytes, of which
		// bytes 6 to 8 are not copied from the array.
		final int byteCount = _DataBytes.length < _BytesCount ? _DataBytes.length
				: _BytesCount;
		if (byteCount > 0)
		{
			System.arraycopy(_DataBytes, 0, m.buffer,
					1, byteCount);
		}
		return this.hidApiLib.hid_write(_device.ptr(), m, m.buffer.length);
	}
	
	

	/**
	 * This Method will return the current Major Version of the HIDAPI
	 */
	public int GetDLLMajorVersion()
	{
		return this.hidApiLib.GetDLLMajorVersion();
	}
	
	

	
	
	/**
	 * This Method will return the current Minor Version of the HIDAPI
	 */
	
	public int GetDLLMinorVersion()
	{
		return this.hidApiLib.GetDLLMinorVersion();
	}
	
	

	
	
	/**
	 * This Method will return the current Revision of the HIDAPI
	 */
	
	public int GetDLLRevision()
	{
		return this.hidApiLib.GetDLLRevision();
	}
	
	

	public void SetConnectionStateListener(
			HidConnectionStateListener hidConnectionStateListener)
	{
		// JNA callbacks must stay referenced on the Java side while registered. The native library
		// holds only the function pointer.
		hidApiLib.SetConnectionStateListener(hidConnectionStateListener);

	}
	
	

	
	
	public void UnsetConnectionStateListener()
	{
		this.hidApiLib.UnsetConnectionStateListener();

	}
	
	

	/**
	 * Lists from this call are released with freeEnumerate, not freeEnumeration.
	 */
	public hid_device_info_wrapper enumerateConnectedDevices(short vendor_id,
			short product_id)
	{
		
		return hidApiLib.enumerateDevices(vendor_id, product_id);

	}
	
	
	

	public void freeEnumerate(hid_device_info_wrapper list)
	{
		if (list != null)
		{
			hidApiLib.freeEnumerationMemory(list.getPointer());
		}
		
	}
	
	
	

	

	
	
	/**
	 * Get the current Version String 
	 */
	public String getVersionString()
	{
		// Three separate native calls. Versions 1, 2 and 3 format as "1.2.3".
		int major = hidApiLib.GetDLLMajorVersion();
		int minor = hidApiLib.GetDLLMinorVersion();
		int revision = hidApiLib.GetDLLRevision();
		return String.format("%d.%d.%d", major,minor,revision);
	}
}
