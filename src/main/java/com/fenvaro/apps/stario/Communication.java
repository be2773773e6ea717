/*
 * Sends a byte array to a Star printer through StarIOPort and reports the outcome on the main
 * thread. Both public entry points run send, which opens the port, can wrap the write in a checked
 * block, and releases any port it opened before posting the result. Callers pass a lock object,
 * and only one send at a time holds it while the port is in use. The send itself blocks the
 * calling thread; only the callback is moved to the main thread.
 */
package com.fenvaro.apps.stario;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Sends commands to a Star printer through StarIOPort. The result goes to the callback on the
 * main thread.
 */
public class Communication {

	public enum Result {
		Success,
		ErrorUnknown,
		ErrorOpenPort,
		ErrorBeginCheckedBlock,
		ErrorEndCheckedBlock,
		ErrorReadPort,
		ErrorWritePort
	}

	public interface SendCallback {
		void onStatus(boolean result, Result communicateResult);
	}

	/**
	 * Sends inside a checked block: the printer must be online before, and confirm the data after.
	 */
	public static void sendCommands(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, SendCallback callback) {
		send(lock, commands, portName, portSettings, timeout, context, callback, true);
	}

	/**
	 * Sends without a checked block, whatever the printer's state.
	 */
	public static void sendCommandsDoNotCheckCondition(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, SendCallback callback) {
		send(lock, commands, portName, portSettings, timeout, context, callback, false);
	}

	private static void send(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, final SendCallback callback, boolean checked) {
		// step always names the stage in progress, so an exception leaves it at the Result of the
		// stage that failed. For example, an offline status after the write leaves
		// ErrorEndCheckedBlock.
		Result step = Result.ErrorOpenPort;
		synchronized (lock) {
			StarIOPort port = null;
			try {
				port = StarIOPort.getPort(portName, portSettings, timeout, context);
				if (checked) {
					step = Result.ErrorBeginCheckedBlock;
					StarPrinterStatus status = port.beginCheckedBlock();
					if (status.offline) {
						throw new StarIOPortException("printer is offline");
					}
				}
				step = Result.ErrorWritePort;
				port.writePort(commands, 0, commands.length);
				if (checked) {
					step = Result.ErrorEndCheckedBlock;
					// The end of the checked block waits up to the same timeout for the printer to
					// confirm the data.
					port.setEndCheckedBlockTimeoutMillis(timeout);
					StarPrinterStatus status = port.endCheckedBlock();
					if (status.offline) {
						throw new StarIOPortException("printer is offline");
					}
				}
				step = Result.Success;
			} catch (StarIOPortException e) {
				e.printStackTrace();
			} finally {
				// getPort can throw before port is assigned, so port may still be null here.
				if (port != null) {
					try {
						StarIOPort.releasePort(port);
					} catch (StarIOPortException e) {
						e.printStackTrace();
					}
				}
			}
		}
		final Result result = step;
		// Posted on failure too, so the callback runs once per call; its boolean is result ==
		// Success.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onStatus(result == Result.Success, result);
			}
		});
	}
}
