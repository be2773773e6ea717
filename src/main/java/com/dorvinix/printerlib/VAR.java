package com.dorvinix.printerlib;

public class VAR {

	/**
	 * How the printer is reached: WiFi "ip:port", Bluetooth MAC address, or a USB device path.
	 */
	public enum TransType {
		TRANS_WIFI,
		TRANS_BT,
		TRANS_USB,
		TRANS_GENERAL_USB
	}

	/**
	 * The printer's type codes 0 to 2 are the ordinals, so this order must not change.
	 */
	public enum PrinterType {
		PT_DOT24,
		PT_DOT9,
		PT_THERMAL
	}
}
