/*
 * STAND-IN for Epson's ePOS2 SDK (not served, native driver): its log settings. The stand-in
 * writes no SDK log, so the settings are accepted and not used.
 */
package com.epson.epos2;

import android.content.Context;

public class Log {
	public static void setLogSettings(Context context, int period, int output, String ipAddress, int port, int logSize, int logLevel) throws Epos2Exception {
	}
}
