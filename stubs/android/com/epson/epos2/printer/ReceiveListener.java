/*
 * STAND-IN for Epson's ePOS2 SDK (not served, native driver): the callback after a send.
 */
package com.epson.epos2.printer;

public interface ReceiveListener {
	void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
