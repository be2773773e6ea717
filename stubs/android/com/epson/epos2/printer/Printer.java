/*
 * STAND-IN for Epson's ePOS2 SDK printer (not served, native driver). The added commands are
 * buffered as ESC/POS bytes; connect takes "TCP:host" (port 9100) or "TCP:host:port"; sendData
 * writes the buffer to the printer and then calls the ReceiveListener from another thread, as
 * the SDK does.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil;
import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Printer {
	public static final int PARAM_DEFAULT = -2;
	public static final int CODE_SUCCESS = 0;
	private static final int CONNECT_TIMEOUT = 15000;

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private ReceiveListener listener;
	private Socket socket;

	public Printer(int series, int lang, Context context) throws Epos2Exception {
	}

	public void setReceiveEventListener(ReceiveListener listener) {
		this.listener = listener;
	}

	/** ESC a n: 0 left, 1 centre, 2 right. */
	public void addTextAlign(int align) throws Epos2Exception {
		buffer.write(new byte[]{0x1B, 0x61, (byte) align}, 0, 3);
	}

	/** ESC d n: feeds n lines. */
	public void addFeedLine(int line) throws Epos2Exception {
		buffer.write(new byte[]{0x1B, 0x64, (byte) line}, 0, 3);
	}

	/** GS v 0: the given part of the bitmap as a raster; colour, mode and tone are not used. */
	public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress) throws Epos2Exception {
		byte[] raster = BmpToByteUtil.toRaster(Bitmap.createBitmap(data, x, y, width, height));
		buffer.write(raster, 0, raster.length);
	}

	/** GS V 66 0: feeds to the cutter and cuts, whatever the type. */
	public void addCut(int type) throws Epos2Exception {
		buffer.write(new byte[]{0x1D, 0x56, 0x42, 0x00}, 0, 4);
	}

	/** ESC p m t1 t2: drawer 1 is pin 5, any other pin 2; 100 ms on, 500 ms off. */
	public void addPulse(int drawer, int time) throws Epos2Exception {
		buffer.write(new byte[]{0x1B, 0x70, (byte) (drawer == 1 ? 1 : 0), 50, (byte) 250}, 0, 5);
	}

	public synchronized void connect(String target, int timeout) throws Epos2Exception {
		if (target == null || !target.startsWith("TCP:")) {
			throw new Epos2Exception(Epos2Exception.ERR_PARAM);
		}
		if (socket != null) {
			throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
		}
		Socket newSocket = new Socket();
		try {
			newSocket.connect(WifiPrinterIPUtil.printerAddress(target.substring(4)), timeout == PARAM_DEFAULT ? CONNECT_TIMEOUT : timeout);
		} catch (IOException | IllegalArgumentException e) {
			throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
		}
		socket = newSocket;
	}

	public void beginTransaction() throws Epos2Exception {
		if (socket == null) {
			throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
		}
	}

	public void endTransaction() throws Epos2Exception {
	}

	public synchronized void disconnect() throws Epos2Exception {
		if (socket == null) {
			throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
		}
		try {
			socket.close();
		} catch (IOException e) {
			throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
		} finally {
			socket = null;
		}
	}

	public synchronized PrinterStatusInfo getStatus() {
		return new PrinterStatusInfo(socket != null);
	}

	public synchronized void sendData(int timeout) throws Epos2Exception {
		if (socket == null) {
			throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
		}
		try {
			socket.getOutputStream().write(buffer.toByteArray());
			socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new Epos2Exception(Epos2Exception.ERR_FAILURE);
		}
		final PrinterStatusInfo status = getStatus();
		final ReceiveListener receiver = listener;
		if (receiver != null) {
			new Thread() {
				public void run() {
					receiver.onPtrReceive(Printer.this, CODE_SUCCESS, status, null);
				}
			}.start();
		}
	}

	public void clearCommandBuffer() {
		buffer.reset();
	}
}
