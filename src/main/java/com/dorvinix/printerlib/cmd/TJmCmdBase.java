package com.dorvinix.printerlib.cmd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.transtypes.TJmTransBT;
import com.dorvinix.printerlib.transtypes.TJmTransBase;
import com.dorvinix.printerlib.transtypes.TJmTransGeneralUSB;
import com.dorvinix.printerlib.transtypes.TJmTransUSB;
import com.dorvinix.printerlib.transtypes.TJmTransWiFi;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Commands of one printer family over the transport that the TransType names. Subclasses give the
 * image format of their print head.
 */
public abstract class TJmCmdBase {
	private static final byte CMD_PRINTER_STYLE = 0x0F;
	private static final byte CMD_BT_ADDR = 0x10;

	protected TJmTransBase myTrans;

	/**
	 * @param transAddr "ip:port" for WiFi (port 9100 when left out), the MAC address for
	 *                  Bluetooth, the device path for USB
	 */
	public TJmCmdBase(VAR.TransType transType, String transAddr) {
		switch (transType) {
		case TRANS_BT:
			myTrans = new TJmTransBT(transAddr);
			break;
		case TRANS_USB:
			myTrans = new TJmTransUSB(transAddr);
			break;
		case TRANS_GENERAL_USB:
			myTrans = new TJmTransGeneralUSB(transAddr);
			break;
		default:
			InetSocketAddress address = WifiPrinterIPUtil.printerAddress(transAddr);
			myTrans = new TJmTransWiFi(address.getHostString(), address.getPort());
			break;
		}
	}

	public boolean OpenTrans() {
		return myTrans.OpenTrans();
	}

	public boolean CloseTrans() {
		return myTrans.CloseTrans();
	}

	public boolean IsConnected() {
		return myTrans.IsConnected();
	}

	public int SendData(byte[] data) {
		return myTrans.SendData(data);
	}

	public int RecvData(byte[] data) {
		return myTrans.RecvData(data);
	}

	/**
	 * A command frame: 1B 1D 1E, 04, the command, the data length, the data, 1B 1D 1F.
	 */
	private static byte[] frame(byte cmd, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x1B, 0x1D, 0x1E, 0x04, cmd, (byte) data.length}, 0, 6);
		out.write(data, 0, data.length);
		out.write(new byte[]{0x1B, 0x1D, 0x1F}, 0, 3);
		return out.toByteArray();
	}

	/**
	 * Asks the printer its type with four random bytes. The reply is the type byte, a count of at
	 * least 4, then the CRC32 of the four bytes, little-endian. Returns the type, or -1.
	 */
	public int getPrinterStyle() {
		byte[] nums = new byte[4];
		new Random().nextBytes(nums);
		if (SendData(frame(CMD_PRINTER_STYLE, nums)) <= 1) {
			return -1;
		}
		byte[] reply = new byte[128];
		int size = RecvData(reply);
		if (size < 6 || reply[1] < 4) {
			return -1;
		}
		CRC32 crc = new CRC32();
		crc.update(nums);
		long value = (reply[2] & 0xFFL) | (reply[3] & 0xFFL) << 8 | (reply[4] & 0xFFL) << 16 | (reply[5] & 0xFFL) << 24;
		return value == crc.getValue() ? reply[0] : -1;
	}

	/**
	 * Sends the Bluetooth password to the printer. Returns the bytes sent.
	 */
	public int setBtAddrToPrinter(byte[] password) {
		return SendData(frame(CMD_BT_ADDR, password));
	}

	/**
	 * Returns null when the file is not an image.
	 */
	public byte[] convertImage(String srcFileName) {
		Bitmap image = BitmapFactory.decodeFile(srcFileName);
		return image == null ? null : convertImage(image);
	}

	public abstract byte[] convertImage(Bitmap srcImage);
}
