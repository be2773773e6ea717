/*
 * STAND-IN for Epson's ePOS2 SDK (not served, native driver): a printer's status, taken from
 * the stand-in's connection state. A LAN printer has no battery.
 */
package com.epson.epos2.printer;

public class PrinterStatusInfo {
	public static final int PAPER_OK = 0;
	public static final int PARAM_UNSPECIFIED = -1;
	private final int connection;

	PrinterStatusInfo(boolean connected) {
		connection = connected ? 1 : 0;
	}

	public int getConnection() {
		return connection;
	}

	public int getOnline() {
		return connection;
	}

	public int getPaper() {
		return PAPER_OK;
	}

	public int getBatteryLevel() {
		return PARAM_UNSPECIFIED;
	}
}
