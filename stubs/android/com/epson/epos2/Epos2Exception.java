/*
 * STAND-IN for Epson's ePOS2 SDK (not served, native driver): the exception its calls throw.
 */
package com.epson.epos2;

public class Epos2Exception extends Exception {
	public static final int ERR_PARAM = 1;
	public static final int ERR_CONNECT = 2;
	public static final int ERR_ILLEGAL = 5;
	public static final int ERR_FAILURE = 255;

	public Epos2Exception(int errorStatus) {
		super("ePOS2 error " + errorStatus);
	}
}
