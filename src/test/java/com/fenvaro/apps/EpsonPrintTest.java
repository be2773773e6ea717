/*
 * Checks Epson-brand jobs. The start screen sends one receipt made of centring, a feed, the 64 x
 * 32 raster, a cut and a drawer pulse, then a second job holding only the pulse. EpsonHelper
 * reports printable only after a successful connect.
 */
package com.fenvaro.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.epson.epos2.printer.Printer;
import com.fenvaro.apps.epson.EpsonHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standins.PrinterStandIn;

public class EpsonPrintTest extends Harness {
	/**
	 * ESC p on pin 0 with on time 50 and off time 250; the cast is needed because 250 is above
	 * 127.
	 */
	static final byte[] PULSE = {0x1B, 0x70, 0x00, 50, (byte) 250};

	@Test
	public void printMainPrintsOnEpsonAndDropsTheJobs() throws Exception {
		PrinterStandIn printer = printer(0, 2, false);
		PrintMainActivity activity = start(PrintMainActivity.class);
		String address = "127.0.0.1:" + printer.port();
		// Epson jobs carry host:port in the address field and leave the port field empty.
		page(activity, "print_receipt_open_cashier", receipt(), address, "", "Epson", "TM-T88");
		page(activity, "open_cashier", "", address, "", "Epson", "TM-T88");
		List<?> queue = field(activity, "QueueList");
		until(queue::isEmpty);
		byte[] receipt = printer.nextJob(5000);
		// ESC a 1 (centre), ESC d 1 (feed one line), then the GS v 0 head for 8 bytes x 32 rows.
		byte[] head = {0x1B, 0x61, 1, 0x1B, 0x64, 1, 0x1D, 0x76, 0x30, 0x00, 8, 0, 32, 0};
		assertArrayEquals(head, Arrays.copyOf(receipt, head.length));
		// GS V 66 0 is feed-and-cut, followed by the pulse.
		byte[] tail = CodesoftPrintTest.join(new byte[]{0x1D, 0x56, 0x42, 0x00}, PULSE);
		assertArrayEquals(tail, Arrays.copyOfRange(receipt, receipt.length - tail.length, receipt.length));
		assertEquals(head.length + 8 * 32 + tail.length, receipt.length);
		assertArrayEquals(PULSE, printer.nextJob(5000));
	}

	@Test
	public void printableOnlyWhenConnectedAndConnectFailsWithoutPrinter() throws Exception {
		EpsonHelper helper = new EpsonHelper();
		Printer printer = new Printer(12, 0, RuntimeEnvironment.getApplication());
		assertFalse(helper.isPrintable(null));
		// A new Printer's status is not printable before any connect.
		assertFalse(helper.isPrintable(printer.getStatus()));
		int closedPort = closedPort();
		assertFalse(helper.connectPrinter("127.0.0.1:" + closedPort, printer));
		assertFalse(helper.printbill("127.0.0.1:" + closedPort, printer));
		PrinterStandIn standIn = printer(0, 2, false);
		assertTrue(helper.connectPrinter("127.0.0.1:" + standIn.port(), printer));
		assertTrue(helper.isPrintable(printer.getStatus()));
	}
}
