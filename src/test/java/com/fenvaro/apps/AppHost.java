/*
 * Runs one screen of the app under Robolectric as a live program and prints what happens: the
 * device id line, each new URL the WebView loads, and each toast. The run method drives the whole
 * session, and the main looper only moves forward inside its polling loop. playJobs is called at
 * most once, on the first page load. It reaches the page's AndroidBox bridge by reflection, so
 * each job arrives the same way a call from page script would.
 */
package com.fenvaro.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The app's host (not a test: plain mvn test skips it). Starts the manifest's launcher activity,
 * or -Dapp.activity=CLASS, with ANDROID_ID -Dapp.androidId, and runs the main looper in real time
 * for -Dapp.seconds. It plays only what the page and the user would: once a page has loaded, one
 * AndroidBox.print_receipt call per line of -Dapp.jobs (name,img_url,ip,port,brand,model), and
 * with -Dapp.click=settings a press of the settings button. It prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built so the screen sees this id from its first lifecycle
		// call; the default kiosk-1 is the id Harness registers with the backend.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("app.androidId", "kiosk-1"));
		String name = System.getProperty("app.activity");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// With no class given, the intent is resolved against the package's launcher activities
		// and the first match is taken; get(0) throws if none is declared. The component is set
		// only after the query, so the query still matches by action, category and package.
		intent.setClassName(app, name != null ? name : app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
		// setup() drives create, start, postCreate, resume and visible, so the view lookups below
		// find a built view tree.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		Activity activity = controller.get();
		System.out.println("screen " + activity.getLocalClassName() + ": " + ((TextView) activity.findViewById(R.id.device_id)).getText());
		if ("settings".equals(System.getProperty("app.click"))) {
			activity.findViewById(R.id.settings).performClick();
		}
		ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webiew));
		String url = null;
		int toasts = 0;
		// With the default of 20, end is 20 000 ms after now.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 20);
		// Each pass sleeps 50 ms of wall time and then advances the paused main looper by the same
		// 50 ms, so posted delays fire at about real-time pace while background threads get real
		// time to finish.
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// url holds the last URL already reported, so each change is printed once rather than
			// on every pass.
			if (page.getLastLoadedUrl() != null && !page.getLastLoadedUrl().equals(url)) {
				System.out.println("webview loads: " + page.getLastLoadedUrl());
				// url is null only before the first reported load, so the jobs are played once and
				// not again on later navigations.
				if (url == null && System.getProperty("app.jobs") != null) {
					playJobs(page.getJavascriptInterface("AndroidBox"), new File(System.getProperty("app.jobs")));
				}
				url = page.getLastLoadedUrl();
			}
			// toasts counts the toasts already printed; each pass prints only the entries added to
			// the shadow's list since then.
			for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
				System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
			}
		}
		// Tears down in lifecycle order so the activity's pause, stop and destroy handlers run
		// before the run ends.
		controller.pause().stop().destroy();
	}

	private static void playJobs(Object bridge, File jobs) throws Exception {
		if (bridge == null) {
			System.out.println("page: this screen has no AndroidBox bridge");
			return;
		}
		// The page calls print_receipt by name with six strings, so the method is looked up by
		// that exact signature; getDeclaredMethod throws NoSuchMethodException if the bridge class
		// lacks it.
		Method printReceipt = bridge.getClass().getDeclaredMethod("print_receipt",
				String.class, String.class, String.class, String.class, String.class, String.class);
		printReceipt.setAccessible(true);
		for (String line : Files.readAllLines(jobs.toPath())) {
			String[] fields = line.split(",", -1);
			if (fields.length == 6) {
				System.out.println("page: AndroidBox.print_receipt(" + line + ")");
				printReceipt.invoke(bridge, (Object[]) fields);
			}
		}
	}
}
