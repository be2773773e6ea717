/*
 * Checks the bytes that reach a printer for Codesoft-brand jobs and how jobs leave the queue. From
 * the start screen, a receipt goes out as raster data followed by tail commands, a drawer job goes
 * out alone, and an unanswered job is retried a fixed number of times and then dropped. On the
 * Codesoft screen, only the raster image is sent, drawer jobs are dropped, the outcome is posted
 * as a SendEvent, and failures raise toasts. Jobs enter through Harness.page, and printer.nextJob
 * returns what the local printer received, or null once its timeout passes.
 */
package com.fenvaro.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvaro.apps.event.SendEvent;
import com.fenvaro.apps.utill.ByteArrayUtils;
import com.fenvaro.apps.utill.Command;
import com.fenvaro.apps.utill.PrinterManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import standins.PrinterStandIn;

public class CodesoftPrintTest extends Harness {
	/** The GS v 0 raster head of the 64 x 32 receipt. */
	static final byte[] RASTER_HEAD = {0x1D, 0x76, 0x30, 0x00, 8, 0, 32, 0};

	/**
	 * Keeps the msg of the latest SendEvent; it is volatile because the event may be delivered on
	 * a thread other than the one polling it in until.
	 */
	public static class Sent {
		volatile int msg;

		public void onEvent(SendEvent event) {
			msg = event.msg;
		}
	}

	/**
	 * Concatenates the parts left to right. Starting from null relies on twoToOne treating null as
	 * empty, which the last test checks; with no parts the result stays null.
	 */
	static byte[] join(byte[]... parts) {
		byte[] joined = null;
		for (byte[] part : parts) {
			joined = ByteArrayUtils.twoToOne(joined, part);
		}
		return joined;
	}

	@Test
	public void printMainPrintsReceiptWithDrawerAndDropsTheJob() throws Exception {
		PrinterStandIn printer = printer(0, 2, false);
		PrintMainActivity activity = start(PrintMainActivity.class);
		// printer(0, ...) binds a free port, which is passed as the job's port field; the model is
		// left empty for Codesoft.
		page(activity, "print_receipt_open_cashier", receipt(), "127.0.0.1", "" + printer.port(), "Codesoft", "");
		List<?> queue = field(activity, "QueueList");
		until(queue::isEmpty);
		byte[] job = printer.nextJob(5000);
		// The first 11 bytes are the 3-byte a17 command followed by the 8-byte raster head.
		assertArrayEquals(join(Command.a17, RASTER_HEAD), Arrays.copyOf(job, 11));
		// 3 + 8 + 256 image bytes (8 per row x 32 rows), plus 16 bytes for the four tail commands
		// below, gives 283 in all.
		assertEquals(3 + 8 + 8 * 32 + 3 + 4 + 4 + 5, job.length);
		byte[] tail = join(Command.feed, Command.papercut, Command.beep, Command.open_cashier);
		assertArrayEquals(tail, Arrays.copyOfRange(job, job.length - tail.length, job.length));
	}

	@Test
	public void printMainOpenCashierSendsOnlyTheDrawerKick() throws Exception {
		PrinterStandIn printer = printer(0, 2, false);
		PrintMainActivity activity = start(PrintMainActivity.class);
		// a receipt whose image is missing stays queued for its next round; the drawer job goes on
		page(activity, "print_receipt", receipt().replace("receipt", "missing"), "127.0.0.1", "" + printer.port(), "Codesoft", "");
		page(activity, "open_cashier", "", "127.0.0.1", "" + printer.port(), "Codesoft", "");
		List<?> queue = field(activity, "QueueList");
		// The unprintable receipt stays queued, so one remaining job means the drawer job has been
		// handled; its bytes are the drawer kick and nothing more.
		until(() -> queue.size() == 1);
		assertArrayEquals(Command.open_cashier, printer.nextJob(5000));
	}

	@Test
	public void unansweredJobIsTriedFiveTimesThenDropped() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		// This server accepts and at once closes every connection while counting them, so no send
		// ever gets an answer.
		try (ServerSocket mute = new ServerSocket(0)) {
			new Thread(() -> {
				while (true) {
					try (Socket socket = mute.accept()) {
						tries.incrementAndGet();
					} catch (Exception e) {
						// accept throws once the server socket closes at the end of the try, which
						// ends the thread.
						return;
					}
				}
			}).start();
			PrintMainActivity activity = start(PrintMainActivity.class);
			page(activity, "open_cashier", "", "127.0.0.1", "" + mute.getLocalPort(), "Codesoft", "");
			List<?> queue = field(activity, "QueueList");
			until(queue::isEmpty);
			// After the job leaves the queue, 5 s more of looper time and 200 ms of real time let
			// any late attempt land; exactly five connections must have been made.
			idle(5000);
			Thread.sleep(200);
			assertEquals(5, tries.get());
		}
	}

	@Test
	public void codesoftScreenSendsImageAndDropsDrawerJobs() throws Exception {
		PrinterStandIn printer = printer(0, 2, false);
		CodesoftActivity activity = start(CodesoftActivity.class);
		page(activity, "print_receipt", receipt().replace("receipt", "missing"), "127.0.0.1", "" + printer.port(), "Codesoft", "");
		page(activity, "open_cashier", "", "127.0.0.1", "" + printer.port(), "Codesoft", "");
		page(activity, "print_receipt", receipt(), "127.0.0.1", "" + printer.port(), "Codesoft", "");
		Sent sent = new Sent();
		EventBus.getDefault().register(sent);
		// Registered after the jobs are queued, so only events posted from then on are seen.
		until(() -> sent.msg == PrinterManager.MSG_SENT);
		EventBus.getDefault().unregister(sent);
		PrinterManager.getInstance().close();
		byte[] job = printer.nextJob(5000);
		assertArrayEquals(join(Command.a17, RASTER_HEAD), Arrays.copyOf(job, 11));
		// 3 + 8 + 256 = 267 bytes: the image alone, with no feed, cut or drawer commands. The null
		// that follows shows the drawer job produced no second job.
		assertEquals(3 + 8 + 8 * 32, job.length);
		assertNull(printer.nextJob(200));
	}

	@Test
	public void codesoftScreenToastsWhenThePrinterIsNotConnected() throws Exception {
		CodesoftActivity activity = start(CodesoftActivity.class);
		int closedPort = closedPort();
		page(activity, "print_receipt", receipt(), "127.0.0.1", "" + closedPort, "Codesoft", "");
		until(() -> ShadowToast.showedToast("Please connect first！"));
	}

	@Test
	public void sendResultsToastAndEndPrinting() throws Exception {
		CodesoftActivity activity = start(CodesoftActivity.class);
		String[] toasts = {activity.getString(R.string.no_choose), "Failed to send", "The data is empty"};
		int[] codes = {294, 296, 324, 295};
		for (int i = 0; i < codes.length; i++) {
			// isPrinting is forced true before each event so every code has to clear it.
			org.robolectric.util.ReflectionHelpers.setField(activity, "isPrinting", true);
			EventBus.getDefault().post(new SendEvent(codes[i]));
			idle(0);
			assertFalse((boolean) field(activity, "isPrinting"));
			// The first three codes each add one toast with the text in toasts at the same index.
			// The fourth clears isPrinting without a toast, so the count stays at 3.
			assertEquals(Math.min(i + 1, 3), ShadowToast.shownToastCount());
			if (i < 3) {
				assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			}
		}
		// The activity received the events above, so it is registered on the default bus;
		// unregistering keeps it from getting events in later tests.
		EventBus.getDefault().unregister(activity);
	}

	@Test
	public void twoToOneTreatsNullAsEmpty() {
		assertArrayEquals(new byte[]{1, 2}, ByteArrayUtils.twoToOne(null, new byte[]{1, 2}));
		assertArrayEquals(new byte[]{1, 2}, ByteArrayUtils.twoToOne(new byte[]{1, 2}, null));
		assertArrayEquals(new byte[]{1, 2, 3}, ByteArrayUtils.twoToOne(new byte[]{1}, new byte[]{2, 3}));
		assertTrue(ByteArrayUtils.twoToOne(null, null).length == 0);
	}
}
