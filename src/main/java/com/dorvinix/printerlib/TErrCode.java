package com.dorvinix.printerlib;

/**
 * The last error a transport or the printer reported, shared by the whole library.
 */
public class TErrCode {
	private static int lastErrorCode = 0;

	public static void SetLastErrorCode(int errorCode) {
		lastErrorCode = errorCode;
	}

	public static int JmGetLastErrorCode() {
		return lastErrorCode;
	}
}
