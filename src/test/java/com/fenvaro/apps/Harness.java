/*
 * Base for the app tests. Before each test it registers kiosk-1 under 12 in a devices file, writes
 * two PNGs, starts the local backend on a free port and points backend.url at it; after each test
 * it stops the backend and every printer made through printer(). The static helpers drive the
 * paused main looper and reach into screens through Robolectric shadows and reflection, so a test
 * can start a screen, call its page bridge and wait on a condition.
 */
package com.fenvaro.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standins.BackendStandIn;
import standins.PrinterStandIn;

/** The restaurant backend stand-in, printers on 127.0.0.1, and the activities as the manifest starts them. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	BackendStandIn backend;
	final List<PrinterStandIn> printers = new ArrayList<>();

	@Before
	public void startBackend() throws IOException {
		// Every test starts with this id; a test that needs another one sets it after this method
		// has run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-1");
		File images = tmp.newFolder("images");
		png(new File(images, "receipt.png"), 64);
		png(new File(images, "bill-278.png"), 100);
		File devices = tmp.newFile("devices");
		// Maps the device id to 12, the number the home page URL ends with.
		Files.writeString(devices.toPath(), "kiosk-1 12\n");
		// Port 0 lets the backend pick a free port, which is read back below to build the URL.
		backend = new BackendStandIn(0, devices, images);
		backend.start();
		System.setProperty("backend.url", "http://127.0.0.1:" + backend.port() + "/");
	}

	@After
	public void stopStandIns() throws IOException {
		backend.stop();
		for (PrinterStandIn printer : printers) {
			printer.close();
		}
	}

	/** A black and white image 32 dots high. */
	static void png(File file, int width) throws IOException {
		BufferedImage image = new BufferedImage(width, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			// Sets one white pixel per column on a diagonal that restarts every 32 columns, for
			// example (0,0), (31,31) and (32,0); all other pixels keep the black of a new
			// TYPE_INT_RGB image.
			image.setRGB(x, x % 32, 0xFFFFFF);
		}
		ImageIO.write(image, "png", file);
	}

	protected PrinterStandIn printer(int port, int type, boolean star) throws IOException {
		// Each printer gets its own temporary folder, and adding it to printers lets the @After
		// method close it even when the test fails.
		PrinterStandIn printer = new PrinterStandIn(port, type, tmp.newFolder(), star);
		printer.start();
		printers.add(printer);
		return printer;
	}

	/** A port on which nothing listens. */
	protected static int closedPort() throws IOException {
		// Binding port 0 gets a free port, and the socket closes again on return, so nothing is
		// left listening on that port.
		try (ServerSocket closed = new ServerSocket(0)) {
			return closed.getLocalPort();
		}
	}

	String receipt() {
		return "http://127.0.0.1:" + backend.port() + "/images/receipt.png";
	}

	static <T extends Activity> T start(Class<T> activity) {
		// setup() runs the lifecycle up to resumed, and idle(0) then runs tasks already due, so
		// work posted during creation has happened.
		T started = Robolectric.buildActivity(activity).setup().get();
		idle(0);
		return started;
	}

	protected static void idle(long millis) {
		// Advances the paused looper's clock by millis, running every task that comes due in that
		// span; idle(0) runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, 20 ms at a time, until the condition holds; fails after 15 s. */
	protected static void until(BooleanSupplier condition) throws InterruptedException {
		// Each pass gives background threads 20 ms of real time and then advances the looper 20
		// ms; 750 passes of 20 ms make the limit.
		for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(20);
		}
		// Checks once more, so a timeout fails on the condition's final state.
		assertTrue(condition.getAsBoolean());
	}

	static String loadedUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webiew)).getLastLoadedUrl();
	}

	/** What the restaurant page does: AndroidBox.print_receipt(name, img_url, ip, port, brand, model). */
	static void page(Activity activity, String... job) throws Exception {
		// bridge is null when the screen registered no AndroidBox interface, and the lookup below
		// then throws.
		Object bridge = shadowOf((WebView) activity.findViewById(R.id.webiew)).getJavascriptInterface("AndroidBox");
		Method printReceipt = bridge.getClass().getDeclaredMethod("print_receipt", String.class, String.class, String.class, String.class, String.class, String.class);
		printReceipt.setAccessible(true);
		// The strings go straight through as arguments, so callers must pass exactly six of them.
		printReceipt.invoke(bridge, (Object[]) job);
	}

	static <T> T field(Object owner, String name) {
		// T is unchecked, so a field of the wrong type fails only at the caller's cast.
		return ReflectionHelpers.getField(owner, name);
	}
}
