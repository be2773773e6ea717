/*
 * Exercises the printer library under Robolectric. Opening a RemotePrinter over WiFi asks the
 * printer its type and checks the CRC32 reply. Bluetooth and USB-path transports carry bytes, and
 * images become raster or column commands. The WiFi search reports only hosts that accept a
 * connection. A shadowed UsbDeviceConnection lets UsbPrinter run against an emulated 9-pin device.
 * WiFi printers are reached as sockets on 127.0.0.1.
 */
package com.dorvinix.printerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dorvinix.printerlib.transtypes.TJmTransBT;
import com.dorvinix.printerlib.cmd.TJmCmdBase;
import com.dorvinix.printerlib.cmd.TJmCmdThermal;
import com.dorvinix.printerlib.transtypes.TJmTransBase;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil;
import com.fenvaro.apps.Harness;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import standins.PrinterStandIn;

public class PrinterLibTest extends Harness {
	/**
	 * ESC @ is a two-byte payload, used throughout as ordinary print data.
	 */
	static final byte[] INIT = {0x1B, 0x40};

	/** The four reply bytes of the type query for nums, little-endian CRC32. */
	static byte[] crc(byte[] data, int at) {
		CRC32 crc = new CRC32();
		crc.update(data, at, 4);
		long v = crc.getValue();
		// The low byte comes first: a CRC of 0x12345678 gives 78 56 34 12, the order
		// getPrinterStyle rebuilds.
		return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	@Test
	public void wifiPrinterOpensSendsReceivesAndCloses() throws Exception {
		PrinterStandIn standIn = printer(0, 1, false);
		RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + standIn.port());
		assertTrue(printer.open());
		assertTrue(printer.isConnected());
		assertEquals(VAR.PrinterType.PT_DOT9, printer.getPrinterType());
		// This type query frame is built the way frame builds one: header, 04, command 0F, length
		// 4, the bytes 5 6 7 8 at offsets 6 to 9, then the trailer, 13 bytes in all.
		byte[] query = {0x1B, 0x1D, 0x1E, 4, 0x0F, 4, 5, 6, 7, 8, 0x1B, 0x1D, 0x1F};
		assertEquals(13, printer.sendData(query));
		byte[] reply = new byte[16];
		// Bytes 2 to 5 of the reply must be the CRC of the query's four bytes, which is checked
		// next.
		assertEquals(6, printer.recvData(reply));
		assertArrayEquals(crc(query, 6), new byte[]{reply[2], reply[3], reply[4], reply[5]});
		assertEquals(2, printer.sendData(INIT));
		printer.close();
		assertFalse(printer.isConnected());
		assertArrayEquals(INIT, standIn.nextJob(5000));
		RemotePrinter moved = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + closedPort());
		// Nothing listens on this port, so open fails.
		assertFalse(moved.open());
		// This is read through the first printer, yet it reports the second printer's failed open,
		// because the error code is one value shared by the library.
		assertEquals(4097, printer.getLastErrorCode());
		// setTransAddr points the same object at the listening printer, and the next open
		// succeeds.
		moved.setTransAddr("127.0.0.1:" + standIn.port());
		assertTrue(moved.open());
		moved.close();
	}

	@Test
	public void eachOpenAsksThePrinterType() throws Exception {
		// Types 2 and 0 map by ordinal to PT_THERMAL and PT_DOT24, so this also checks the enum
		// order.
		for (int type : new int[]{2, 0}) {
			PrinterStandIn standIn = printer(0, type, false);
			RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + standIn.port());
			assertTrue(printer.open());
			assertEquals(VAR.PrinterType.values()[type], printer.getPrinterType());
			printer.close();
		}
	}

	@Test
	public void wrongChecksumInTheTypeReplyRefusesTheOpen() throws Exception {
		try (ServerSocket liar = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = liar.accept()) {
					// Reads the whole 13-byte query, so the four random bytes sit at offsets 6 to
					// 9.
					byte[] query = socket.getInputStream().readNBytes(13);
					byte[] wrong = crc(query, 6);
					// Changing one CRC byte makes getPrinterStyle's comparison fail, so open
					// returns false.
					wrong[0]++;
					socket.getOutputStream().write(new byte[]{2, 4, wrong[0], wrong[1], wrong[2], wrong[3]});
					socket.getInputStream().read();
				} catch (Exception e) {
					// the test fails on its own
				}
			}).start();
			RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + liar.getLocalPort());
			assertFalse(printer.open());
			assertEquals(65534, printer.getLastErrorCode());
			printer.close();
		}
	}

	@Test
	public void bluetoothAndUsbPathTransportsCarryTheData() throws Exception {
		for (VAR.TransType trans : new VAR.TransType[]{VAR.TransType.TRANS_USB, VAR.TransType.TRANS_GENERAL_USB, VAR.TransType.TRANS_BT}) {
			File device = tmp.newFile();
			// Bluetooth takes a MAC address; both USB kinds take a file path, here an empty
			// temporary file that the sent bytes end up in.
			TJmCmdBase printer = new TJmCmdThermal(trans, trans == VAR.TransType.TRANS_BT ? "00:11:22:33:44:55" : device.getPath());
			assertTrue(printer.OpenTrans());
			assertTrue(printer.IsConnected());
			assertEquals(2, printer.SendData(INIT));
			if (trans == VAR.TransType.TRANS_BT) {
				// The Bluetooth socket is a static field of TJmTransBT, read by reflection to see
				// what was written.
				BluetoothSocket socket = ReflectionHelpers.getStaticField(TJmTransBT.class, "btSocket");
				assertArrayEquals(INIT, shadowOf(socket).getOutputStreamSink().readNBytes(2));
				// a reply that comes after a read timed out is the next read's
				TJmTransBase bt = ReflectionHelpers.getField(printer, "myTrans");
				bt.SetReadTimeOut(100);
				assertEquals(0, bt.RecvData(new byte[8]));
				PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
				feeder.write(INIT);
				feeder.flush();
				// The pause lets the fed bytes reach the socket's input before the second read,
				// which returns both of them.
				Thread.sleep(100);
				assertEquals(2, bt.RecvData(new byte[8]));
			} else {
				assertArrayEquals(INIT, Files.readAllBytes(device.toPath()));
			}
			assertTrue(printer.CloseTrans());
			assertFalse(printer.IsConnected());
		}
	}

	@Test
	public void imagesBecomeRasterOr9PinOr24PinColumns() throws Exception {
		// A 10 by 3 white image with black dots at (0,0) and (9,2). The PNG below draws the same
		// two dots, since (x + y) % 11 is 0 only at those points.
		Bitmap image = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		image.setPixel(0, 0, Color.BLACK);
		image.setPixel(9, 2, Color.BLACK);
		BufferedImage same = new BufferedImage(10, 3, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 3; y++) {
				same.setRGB(x, y, (x + y) % 11 == 0 ? 0 : 0xFFFFFF);
			}
		}
		File file = tmp.newFile("small.png");
		ImageIO.write(same, "png", file);
		// Raster rows take (10 + 7) / 8 = 2 bytes each, over 3 rows. Dot (0,0) is 0x80 in row 0,
		// byte 0. Dot (9,2) is bit 9 % 8 = 1, which gives 0x40 at 8 + 2 * 2 + 1 = 13.
		byte[] thermal = {0x1D, 0x76, 0x30, 0, 2, 0, 3, 0, (byte) 0x80, 0, 0, 0, 0, 0x40};
		// The column forms are ESC 3 24 (3 bytes), one ESC * header (5), 10 columns of 1 byte for
		// 9-pin or 3 bytes for 24-pin, a line feed, then ESC 2. All 3 rows fit in one band.
		byte[] dot9 = new byte[3 + 5 + 10 + 1 + 2];
		byte[] dot24 = new byte[3 + 5 + 30 + 1 + 2];
		for (byte[] columns : new byte[][]{dot9, dot24}) {
			int width = columns == dot9 ? 1 : 3;
			System.arraycopy(new byte[]{0x1B, 0x33, 24, 0x1B, 0x2A, (byte) (width == 1 ? 1 : 33), 10, 0}, 0, columns, 0, 8);
			// Dot (0,0) is the top bit of column 0. Dot (9,2) falls in the first byte of column 9
			// as 0x80 >> 2 = 0x20.
			columns[8] = (byte) 0x80;
			columns[8 + 9 * width] = 0x20;
			System.arraycopy(new byte[]{0x0A, 0x1B, 0x32}, 0, columns, columns.length - 3, 3);
		}
		byte[][] expected = {dot24, dot9, thermal};
		for (VAR.PrinterType type : VAR.PrinterType.values()) {
			assertArrayEquals(type.name(), expected[type.ordinal()], RemotePrinter.ConvertImage(type, image));
			assertArrayEquals(type.name(), expected[type.ordinal()], RemotePrinter.ConvertImage(type, file.getPath()));
		}
	}

	@Test
	public void bluetoothPasswordGoesToThePrinterInACommandFrame() throws Exception {
		PrinterStandIn standIn = printer(0, 2, false);
		RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + standIn.port());
		assertTrue(printer.open());
		// The 4-byte password goes out in a 13-byte frame: 6 header bytes, 4 data bytes, 3 trailer
		// bytes.
		assertEquals(13, printer.setBtAddrToPrinter(new byte[]{1, 2, 3, 4}));
		printer.close();
		assertArrayEquals(new byte[]{0x1B, 0x1D, 0x1E, 4, 0x10, 4, 1, 2, 3, 4, 0x1B, 0x1D, 0x1F}, standIn.nextJob(5000));
	}

	@Test
	public void wifiSearchReportsListeningPrintersUnlessCancelled() throws Exception {
		PrinterStandIn standIn = printer(0, 2, false);
		String scan = System.getProperty("printerlib.scan");
		// Limits the scan to the two listed hosts, one listening and one closed, instead of the
		// whole /24 network.
		System.setProperty("printerlib.scan", "127.0.0.1:" + standIn.port() + ",127.0.0.1:" + closedPort());
		List<?>[] found = new List<?>[1];
		WifiPrinterIPUtil.RefleshHandler handler = new WifiPrinterIPUtil.RefleshHandler() {
			public void onReflesh(List<String> ipList) {
				found[0] = ipList;
			}
		};
		RemotePrinter.getWifiPrinterIP(1000, handler);
		until(() -> found[0] != null);
		assertEquals(List.of("127.0.0.1:" + standIn.port()), found[0]);
		found[0] = null;
		RemotePrinter.getWifiPrinterIP(1000, handler);
		// Cancelling right after the start makes the posted result skip onReflesh, so found stays
		// null.
		RemotePrinter.cancelGetWifiPrinterIP();
		Thread.sleep(500);
		idle(0);
		assertNull(found[0]);
		System.setProperty("printerlib.scan", scan);
	}

	/** A 9-pin USB printer: keeps what is sent out, answers a type query read back in. */
	@Implements(UsbDeviceConnection.class)
	public static class UsbPrinterConnection {
		/**
		 * Shared across calls: each OUT transfer is appended here, and IN transfers build the
		 * reply from the last query in it.
		 */
		static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			return true;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				sent.write(buffer, 0, length);
				return length;
			}
			// The type query is 13 bytes, so its four random bytes start 7 before the end. The
			// reply claims type 1, PT_DOT9, followed by their CRC.
			byte[] sum = crc(sent.toByteArray(), sent.size() - 7);
			System.arraycopy(new byte[]{1, 4, sum[0], sum[1], sum[2], sum[3]}, 0, buffer, 0, 6);
			return 6;
		}
	}

	@Test
	@Config(shadows = UsbPrinterConnection.class)
	public void usbPrinterOpensAsksTypeSendsAndCloses() throws Exception {
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		// Endpoint 0x01 is bulk OUT and 0x81 is bulk IN (type 2), each with 64-byte packets;
		// bulkTransfer tells them apart by direction.
		printerInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
		configuration.setInterfaces(new Parcelable[]{printerInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1BA0, 1, 7, 1, 2, "", "", "1",
				new UsbConfiguration[]{configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "";
					}
				});
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		UsbPrinter printer = new UsbPrinter(RuntimeEnvironment.getApplication());
		assertTrue(printer.openUsbPrinter(10));
		assertEquals(VAR.PrinterType.PT_DOT9, printer.getPrinterType());
		assertEquals(2, printer.sendUsbPrinter(INIT));
		byte[] sent = UsbPrinterConnection.sent.toByteArray();
		// Bytes 0 to 12 are the type query sent while opening, so INIT follows at offsets 13 and
		// 14.
		assertArrayEquals(INIT, Arrays.copyOfRange(sent, 13, 15));
		assertTrue(printer.closeUsbPrinter());
		assertFalse(printer.isConnected());
	}
}
