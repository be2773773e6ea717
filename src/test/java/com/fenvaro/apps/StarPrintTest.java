/*
 * Checks Star-brand printing against a local printer on port 9100 in Star mode. The start screen
 * sends the receipt raster, then a drawer job, and toasts success. The Star screen holds the
 * printer from start and sends something only on stop, and its settings button prints a bill image
 * and toasts when the download fails. Communication.sendCommands reports a port-open error when
 * nothing listens. The expected bytes are rebuilt with the app's own StarIOHelper from the same
 * PNGs, and the tests check only that they appear somewhere in a job.
 */
package com.fenvaro.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.fenvaro.apps.stario.Communication;
import com.fenvaro.apps.stario.StarIOHelper;
import com.google.common.primitives.Bytes;
import com.starmicronics.starioextension.StarIoExt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import standins.PrinterStandIn;

public class StarPrintTest extends Harness {

	byte[] raster(String image) {
		// Rebuilds the raster the app should send: the named PNG from the backend's images folder,
		// at width 576, in StarGraphic emulation.
		return StarIOHelper.createRasterData(StarIoExt.Emulation.StarGraphic, BitmapFactory.decodeFile(new File(tmp.getRoot(), "images/" + image).getPath()), 576, true);
	}

	@Test
	public void printMainPrintsRasterAndOpensDrawerOnStar() throws Exception {
		PrinterStandIn printer = printer(9100, 2, true);
		PrintMainActivity activity = start(PrintMainActivity.class);
		page(activity, "print_receipt_open_cashier", receipt(), "127.0.0.1", "9100", "Star", "");
		// Waits for the second toast; the latest one must be the success message.
		until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Success!", ShadowToast.getTextOfLatestToast());
		assertTrue(((List<?>) field(activity, "QueueList")).isEmpty());
		// Bytes.indexOf finds the raster anywhere in the first job, so the commands framing it do
		// not affect the check.
		assertTrue(Bytes.indexOf(printer.nextJob(5000), raster("receipt.png")) >= 0);
		assertTrue(Bytes.indexOf(printer.nextJob(5000), StarIOHelper.createData(StarIoExt.Emulation.StarGraphic)) >= 0);
	}

	@Test
	public void starScreenHoldsThePrinterFromStartToStop() throws Exception {
		PrinterStandIn printer = printer(9100, 2, true);
		ActivityController<StarIOActivity> controller = Robolectric.buildActivity(StarIOActivity.class).setup();
		// After 1.5 s of real time and a short idle nothing may have reached the printer. Pausing
		// and stopping must then deliver a non-empty job that contains no ESC byte (0x1B).
		Thread.sleep(1500);
		idle(100);
		assertNull(printer.nextJob(200));
		controller.pause().stop();
		byte[] held = printer.nextJob(5000);
		assertTrue(held.length > 0 && Bytes.indexOf(held, (byte) 0x1B) < 0);
	}

	@Test
	public void starScreenSettingsButtonPrintsTheBill() throws Exception {
		PrinterStandIn printer = printer(9100, 2, true);
		StarIOActivity activity = start(StarIOActivity.class);
		File bill = new File(tmp.getRoot(), "images/bill-278.png");
		File away = new File(tmp.getRoot(), "bill.png");
		// Moving the bill image out of the images folder makes the first click's download fail; it
		// is moved back before the second click.
		assertTrue(bill.renameTo(away));
		activity.findViewById(R.id.settings).performClick();
		until(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Fail to download the bill", ShadowToast.getTextOfLatestToast());
		assertTrue(away.renameTo(bill));
		activity.findViewById(R.id.settings).performClick();
		until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Success!", ShadowToast.getTextOfLatestToast());
		assertTrue(Bytes.indexOf(printer.nextJob(5000), raster("bill-278.png")) >= 0);
	}

	@Test
	public void sendWithoutPrinterFailsToOpenThePort() throws Exception {
		Communication.Result[] result = new Communication.Result[1];
		// No printer is started in this test, so opening the port fails; the callback stores the
		// result in result[0], which until polls.
		Communication.sendCommands(this, new byte[]{0x1B, 0x40}, "TCP:127.0.0.1", "", 1000, RuntimeEnvironment.getApplication(),
				(sent, communicateResult) -> result[0] = communicateResult);
		until(() -> result[0] != null);
		assertEquals(Communication.Result.ErrorOpenPort, result[0]);
	}
}
