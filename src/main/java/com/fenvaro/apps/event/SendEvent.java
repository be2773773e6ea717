package com.fenvaro.apps.event;

/**
 * The result of PrinterManager.sendData, posted on EventBus.
 */
public class SendEvent {
	public int msg;

	public SendEvent(int msg) {
		this.msg = msg;
	}
}
