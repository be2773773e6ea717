/*
 * Keeps the single RemotePrinter the app uses and turns each send into a SendEvent on the default
 * EventBus. initRemotePrinter must run first. Until then, connect and isConnected return false,
 * getPrinterType returns null, and sendData posts MSG_NO_PRINTER.
 */
package com.fenvaro.apps.utill;

import com.dorvinix.printerlib.RemotePrinter;
import com.dorvinix.printerlib.VAR;
import com.fenvaro.apps.event.SendEvent;

import de.greenrobot.event.EventBus;

/**
 * The one printer connection the app shares. Each send result is posted on EventBus as a
 * SendEvent.
 */
public class PrinterManager {
	/**
	 * These codes are carried in SendEvent.msg, and listeners compare against these values.
	 */
	public static final int MSG_NO_PRINTER = 294;
	public static final int MSG_SENT = 295;
	public static final int MSG_SEND_FAILED = 296;
	public static final int MSG_DATA_EMPTY = 324;

	private static PrinterManager instance;
	private RemotePrinter remotePrinter;
	private VAR.TransType transType;

	public static synchronized PrinterManager getInstance() {
		if (instance == null) {
			instance = new PrinterManager();
		}
		return instance;
	}

	public void initRemotePrinter(VAR.TransType transType, String address) {
		this.transType = transType;
		// Each call builds a new RemotePrinter for the address; opening it is left to connect.
		remotePrinter = new RemotePrinter(transType, address);
	}

	public boolean connect() {
		return remotePrinter != null && remotePrinter.open();
	}

	public void close() {
		if (remotePrinter != null) {
			remotePrinter.close();
		}
	}

	public boolean isConnected() {
		return remotePrinter != null && remotePrinter.isConnected();
	}

	public VAR.TransType getTransType() {
		return transType;
	}

	/**
	 * Null while no printer is chosen.
	 */
	public VAR.PrinterType getPrinterType() {
		return remotePrinter == null ? null : remotePrinter.getPrinterType();
	}

	public void sendData(byte[] data) {
		int msg;
		if (remotePrinter == null) {
			msg = MSG_NO_PRINTER;
		} else if (data == null || data.length == 0) {
			msg = MSG_DATA_EMPTY;
		} else {
			// Any positive count from RemotePrinter.sendData counts as sent, even when it is less
			// than data.length; zero or a negative result becomes MSG_SEND_FAILED.
			msg = remotePrinter.sendData(data) > 0 ? MSG_SENT : MSG_SEND_FAILED;
		}
		EventBus.getDefault().post(new SendEvent(msg));
	}
}
