/*
 * Checks the three screens as seen from outside. Covered are the start screen's device id, wake
 * lock and spinner defaults, the settings button, and the page each screen loads for a registered
 * device. Also covered are whether that page gets the AndroidBox bridge, the retry timing when the
 * network is down or the backend lookup fails, and the queuing of a page job. A final test checks
 * that back plus destroy leave no held wake lock, no event registration and no scheduled looper
 * task. Each test relies on Harness having started a local backend that knows kiosk-1 as number
 * 12.
 */
package com.fenvaro.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvaro.apps.pojo.PrintReceiptRes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import de.greenrobot.event.EventBus;

public class AppScreensTest extends Harness {

	@Test
	public void startScreenShowsDeviceIdHoldsWakeLockAndFillsSpinners() {
		PrintMainActivity activity = start(PrintMainActivity.class);
		assertEquals("Android_Id :kiosk-1", ((TextView) activity.findViewById(R.id.device_id)).getText().toString());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		SpnModelsItem series = (SpnModelsItem) ((Spinner) activity.findViewById(R.id.spnModel)).getSelectedItem();
		SpnModelsItem lang = (SpnModelsItem) ((Spinner) activity.findViewById(R.id.spnLang)).getSelectedItem();
		// Joining both spinner selections and their constants lets one assertion cover the default
		// series T88 with constant 12 and the language ANK with constant 0.
		assertEquals("T88 12 ANK 0", series + " " + series.getModelConstant() + " " + lang + " " + lang.getModelConstant());
	}

	@Test
	public void settingsButtonOpensSystemSettings() {
		for (Class<? extends Activity> screen : List.of(PrintMainActivity.class, CodesoftActivity.class)) {
			Activity activity = start(screen);
			activity.findViewById(R.id.settings).performClick();
			// getNextStartedActivity pops the recorded start intent, so each screen's click must
			// have started one with the system settings action.
			assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		}
	}

	@Test
	public void eachScreenLoadsTheRestaurantHomePage() throws Exception {
		for (Class<? extends Activity> screen : List.of(PrintMainActivity.class, CodesoftActivity.class, StarIOActivity.class)) {
			Activity activity = start(screen);
			until(() -> loadedUrl(activity) != null);
			// Harness maps kiosk-1 to 12 in the devices file, so the home URL ends in /home/12.
			assertEquals("http://127.0.0.1:" + backend.port() + "/home/12", loadedUrl(activity));
			WebView page = activity.findViewById(R.id.webiew);
			boolean bridged = screen != StarIOActivity.class;
			// StarIOActivity must not have both JavaScript enabled and the AndroidBox interface;
			// the other two screens must have both.
			assertEquals(bridged, page.getSettings().getJavaScriptEnabled() && shadowOf(page).getJavascriptInterface("AndroidBox") != null);
		}
	}

	@Test
	public void unknownDeviceLoadsNothing() throws Exception {
		// Replaces Harness's kiosk-1 before the screen starts; the backend's devices file has no
		// entry for this id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "stranger");
		PrintMainActivity activity = start(PrintMainActivity.class);
		// The real sleep gives any background lookup time to finish, and the short idle then runs
		// whatever it posted back; after that the page must still be unloaded.
		Thread.sleep(500);
		idle(100);
		assertNull(loadedUrl(activity));
	}

	@Test
	public void withoutNetworkEachScreenRetriesOnItsInterval() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// Each entry pairs a screen's simple class name with its retry interval in milliseconds,
		// split on the space below.
		String[] screens = {"PrintMainActivity 5000", "CodesoftActivity 100", "StarIOActivity 1000"};
		for (String screen : screens) {
			shadowOf(manager).setActiveNetworkInfo(null);
			Activity activity = start(Class.forName("com.fenvaro.apps." + screen.split(" ")[0]).asSubclass(Activity.class));
			int interval = Integer.parseInt(screen.split(" ")[1]);
			// Keeps the network off for 100 ms plus two intervals, for example 10 100 ms for
			// PrintMainActivity, so every attempt in that span fails.
			idle(100 + 2L * interval);
			shadowOf(manager).setActiveNetworkInfo(network);
			// Advancing only half an interval after the network returns, 2 500 ms for
			// PrintMainActivity, must not load the page: the screen waits for its next timed
			// attempt rather than reacting to the network change.
			idle(interval / 2);
			Thread.sleep(300);
			idle(0);
			assertNull(screen, loadedUrl(activity));
			// One more full interval passes the next attempt, after which the page must load.
			idle(interval);
			until(() -> loadedUrl(activity) != null);
		}
	}

	@Test
	public void failedLookupIsAskedAgainOnEachScreensInterval() throws Exception {
		// Saved so it can be restored after each screen's failing start.
		String backendUrl = System.getProperty("backend.url");
		for (Class<? extends Activity> screen : List.of(PrintMainActivity.class, CodesoftActivity.class, StarIOActivity.class)) {
			// Points the lookup at a port with nothing listening so the first attempt fails;
			// restoring the real URL afterwards lets a later attempt, within until's limit, reach
			// the backend.
			System.setProperty("backend.url", "http://127.0.0.1:" + closedPort() + "/");
			Activity activity = start(screen);
			Thread.sleep(300);
			idle(0);
			System.setProperty("backend.url", backendUrl);
			until(() -> loadedUrl(activity) != null);
		}
	}

	@Test
	public void pageBridgeQueuesTheJob() throws Exception {
		PrintMainActivity activity = start(PrintMainActivity.class);
		page(activity, "print_receipt", receipt(), "127.0.0.1", "9100", "Codesoft", "X1");
		// printList and QueueList are private lists of the activity, read by reflection; the job
		// must appear in both, with its image URL in one and its brand in the other.
		List<PrintReceiptRes> printList = field(activity, "printList");
		List<PrintReceiptRes> queueList = field(activity, "QueueList");
		assertEquals(receipt(), printList.get(0).getImgurl());
		assertEquals("Codesoft", queueList.get(0).getPrinter_brand());
	}

	@Test
	public void codesoftScreenShowsAReturnedTarget() {
		CodesoftActivity activity = start(CodesoftActivity.class);
		// Calls onActivityResult directly, with the extra keyed by the title_target string as a
		// target-picking screen would return it.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(activity.getString(R.string.title_target), "TCP:10.0.0.9"));
		assertEquals("TCP:10.0.0.9", ((EditText) activity.findViewById(R.id.edtTarget)).getText().toString());
	}

	@Test
	public void backFinishesAndDestroyStopsPollingRetriesAndEvents() throws Exception {
		printer(9100, 2, true);
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network stays off so each screen keeps scheduling retries that destroy must cancel.
		shadowOf(manager).setActiveNetworkInfo(null);
		for (Class<? extends Activity> screen : List.of(PrintMainActivity.class, CodesoftActivity.class, StarIOActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			idle(200);
			controller.get().onBackPressed();
			assertTrue(controller.get().isFinishing());
			controller.pause().stop().destroy();
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
			assertFalse(EventBus.getDefault().isRegistered(controller.get()));
			// Six seconds of idle passes every retry interval used in these tests, the longest
			// being 5 000 ms. An idle looper whose next scheduled time is zero then has no delayed
			// task left.
			idle(6000);
			assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
			assertEquals(screen.getName(), 0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
		}
	}
}
