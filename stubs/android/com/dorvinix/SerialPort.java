/*
 * STAND-IN for the printer library's native USB/serial bridge (a JNI library on the device).
 * It does plain file I/O on the device path: writes are appended to the file, reads come from
 * the start of it, and an open handle reports the printer ready.
 */
package com.dorvinix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {
	/** The state byte of a ready printer: bits 0x10 and 0x08 set. */
	private static final int STATE_READY = 0x18;
	private static final Map<Integer, FileInputStream> inputs = new HashMap<Integer, FileInputStream>();
	private static final Map<Integer, FileOutputStream> outputs = new HashMap<Integer, FileOutputStream>();
	private static int nextHandle = 0;

	/** Returns a handle, or -1 when the device cannot be opened. */
	public static synchronized int OpenSerial(String devicePath) {
		try {
			FileOutputStream output = new FileOutputStream(devicePath, true);
			inputs.put(nextHandle, new FileInputStream(devicePath));
			outputs.put(nextHandle, output);
			return nextHandle++;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int CloseSerial(int handle) {
		FileInputStream input = inputs.remove(handle);
		FileOutputStream output = outputs.remove(handle);
		if (input == null) {
			return -1;
		}
		try {
			input.close();
			output.close();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static int CheckUsbDevExists(String devicePath) {
		return devicePath != null && new File(devicePath).exists() ? 0 : -1;
	}

	/** Returns the bytes written, or -1. */
	public static synchronized int WriteSerial(int handle, byte[] data, int length) {
		FileOutputStream output = outputs.get(handle);
		if (output == null) {
			return -1;
		}
		try {
			output.write(data, 0, length);
			return length;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Returns the bytes read, 0 at the end of the data, or -1. */
	public static synchronized int ReadSerial(int handle, byte[] data, int length) {
		FileInputStream input = inputs.get(handle);
		if (input == null) {
			return -1;
		}
		try {
			return Math.max(0, input.read(data, 0, length));
		} catch (IOException e) {
			return -1;
		}
	}

	/** Ready for an open handle, 0xFF (no answer) otherwise. */
	public static synchronized int GetUsbState(int handle) {
		return outputs.containsKey(handle) ? STATE_READY : 0xFF;
	}
}
