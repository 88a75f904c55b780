/*
 * Declares the native HID functions as a JNA library interface, so each method name must match an
 * exported native symbol and each type must match its C signature. HidApi obtains an
 * implementation through its loader and wraps these calls: opened devices come back as raw
 * Pointers that HidApi wraps in hid_device, and read, write and string calls pass a caller-owned
 * buffer as a Structure.ByReference with its length. Both enumeration calls return native linked
 * lists that are released through their matching free function.
 */
package com.valsato.framework.plugin.hardware.usb.hid.nativewrapper.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

import java.util.Arrays;
import java.util.List;

/**
 * Interface for the HidApi library functions
 */
public interface DllApi extends Library
{

	public int hid_init();

	public int hid_exit();

	
	
	public hid_device_info hid_enumerate(final short _VendorId,
			final short _ProductId);

	/**
	 * Receives the list head's raw pointer, which HidApi takes from getPointer on the
	 * hid_enumerate result.
	 */
	public void hid_free_enumeration(final Pointer _Devices);

	/**
	 * Ids are 16-bit, and HidApi casts ints, so 0x8086 becomes the short -32634 with the same bit
	 * pattern; a null return means the open failed.
	 */
	public Pointer hid_open(final short _VendorId, final short _ProductId,
			final WString _Serial);

	public Pointer hid_open_path(final String _Path);

	/**
	 * The count includes the leading report-number byte, so HidApi.write sends 8 data bytes as 9.
	 */
	public int hid_write(final Pointer _Device, final Structure.ByReference _W,
			final int _BytesCount);

	public int hid_read_timeout(final Pointer _Device,
			final Structure.ByReference _Buffer, final int _BytesToRead,
			final int _Timeout);

	public int hid_read(final Pointer _Device, final Structure.ByReference _W,
			final int _BytesToRead);

	/**
	 * HidApi passes 1 or 0 and treats a return of 0 as success.
	 */
	public int hid_set_nonblocking(Pointer device, int nonblock);

	public int hid_send_feature_report(final Pointer _Device,
			final Structure.ByReference _W, final int _SizeOfFeatureDataPacket);

	/**
	 * HidApi passes the data length plus one; the result counts the report byte, and -1 means
	 * failure.
	 */
	public int hid_get_feature_report(final Pointer _Device,
			final Structure.ByReference _w,
			final int _SizeOfFeatureDataPacketPlusOne);

	public void hid_close(final Pointer _Device);

	public int hid_get_manufacturer_string(final Pointer _Device,
			final Structure.ByReference _W, final int _MaxLength);

	public int hid_get_product_string(final Pointer _Device,
			final Structure.ByReference _w, final int _Length);

	public int hid_get_serial_number_string(final Pointer _Device,
			final Structure.ByReference _w, final int _Length);

	public int hid_get_indexed_string(final Pointer _Device,
			final int _StringIndex, final Structure.ByReference _w,
			final int _Length);

	/**
	 * Points to a native wide string that HidApi reads with getWideString(0).
	 */
	public Pointer hid_error(final Pointer _Device);

	/**
	 * Native connection callback. state is DEVICE_CONNECTED (1) or DEVICE_DISCONNECTED (0), and
	 * _Properties arrives as a raw pointer to the device's property strings.
	 */
	public abstract class HidConnectionStateListener implements Callback
	{

		public static final int DEVICE_CONNECTED = 1;
		public static final int DEVICE_DISCONNECTED = 0;

		public abstract void onStateChanged(final short vendorId, final short productId, final Pointer _Properties, final int state);
	}

	public int GetDLLMajorVersion();
	
	public int GetDLLMinorVersion();
	
	public int GetDLLRevision();
	
	public void SetConnectionStateListener(
			final HidConnectionStateListener _h);

	public void UnsetConnectionStateListener();

	public int GetLastErrorCode();

	/**
	 * Each node pairs a hid_device_info with a raw properties pointer; freed via
	 * freeEnumerationMemory.
	 */
	public hid_device_info_wrapper enumerateDevices(final short _vendor_id, final short _product_id);

	public void freeEnumerationMemory(final Pointer _device_list);
	
	
	public interface LogMessageListener extends Callback
	{
		void onStateChanged(String message);
	}

	// Data structure
	public static class hid_device_info extends Structure implements
			Structure.ByReference
	{
		public String path;

		public short vendor_id;

		public short product_id;

		public WString serial_number;

		public short release_number;

		public WString manufacturer_string;

		public WString product_string;

		public short usage_page; /* < top-level usage page */

		public short usage; /* < top-level usage for above usage page */

		public int interface_number; /* < interface index */

		/**
		 * Because the type implements ByReference, JNA reads this as a pointer, and null ends the
		 * list.
		 */
		public hid_device_info next; /* < next device in the enumeration list */

		@Override
		protected List<String> getFieldOrder()
		{
			// JNA computes field offsets from this order, so reordering shifts every later field.
			return Arrays.asList("path", "vendor_id", "product_id",
					"serial_number", "release_number", "manufacturer_string",
					"product_string", "usage_page", "usage",
					"interface_number", "next");
		}

	}

	public static class hid_device_info_wrapper extends Structure implements
			Structure.ByReference
	{
		/**
		 * A pointer to a node, not an embedded struct, since hid_device_info implements
		 * ByReference.
		 */
		public hid_device_info info;

		public Pointer properties;
		public hid_device_info_wrapper next;

		protected List getFieldOrder()
		{
			return Arrays.asList("info", "properties", "next");
		}
	}

	public static class hid_device extends Structure implements
			Structure.ByReference
	{
		/**
		 * Native handle; HidApi passes ptr() to native calls, not this structure.
		 */
		public Pointer ptr;


		public hid_device(Pointer p)
		{
			ptr = p;
		}


		public Pointer ptr()
		{
			return ptr;
		}


		@Override
		protected List<String> getFieldOrder()
		{
			return Arrays.asList("ptr");
		}
	}
}
