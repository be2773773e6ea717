/*
 * STAND-IN for the restaurant backend, which cannot be had here. JDK only; listens on 127.0.0.1.
 *   GET /getsection?android_id=ID          the device's restaurant id (plain text), 404 if unknown
 *   GET /home/RID                          the home page of a restaurant named in the devices file
 *   GET /images/NAME                       a receipt image from the images folder
 *   GET /printer/v1/receipt/bill?bill_id=N the bill image bill-N.png from the images folder
 * Devices file: one "android_id restaurant_id" pair a line. Both files are read on each request.
 * Run: java stubs/servers/standins/BackendStandIn.java PORT DEVICES_FILE IMAGES_DIR
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BackendStandIn {
	private final HttpServer server;
	private final File devices;
	private final File images;

	public BackendStandIn(int port, File devices, File images) throws IOException {
		this.devices = devices;
		this.images = images;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		BackendStandIn backend = new BackendStandIn(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		backend.start();
		System.out.println("backend on http://127.0.0.1:" + backend.port() + "/");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		String type = "text/plain";
		if (path.equals("/getsection")) {
			String restaurant = find(0, param(query, "android_id"));
			body = restaurant == null ? null : restaurant.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/home/") && find(1, path.substring(6)) != null) {
			StringBuilder page = new StringBuilder("<html><body><h1>Restaurant " + path.substring(6) + "</h1><ul>");
			for (String name : images.list()) {
				page.append("<li><a href=\"/images/").append(name).append("\">").append(name).append("</a></li>");
			}
			body = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
			type = "text/html";
		} else if (path.equals("/printer/v1/receipt/bill")) {
			body = image("bill-" + param(query, "bill_id") + ".png");
			type = "image/png";
		} else if (path.startsWith("/images/")) {
			body = image(path.substring(8));
			type = "image/png";
		}
		System.out.println("backend: GET " + exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static String param(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/**
	 * The restaurant of the pair whose column (0 device, 1 restaurant) holds value, or null.
	 */
	private String find(int column, String value) throws IOException {
		for (String line : Files.readAllLines(devices.toPath())) {
			String[] pair = line.trim().split("\\s+");
			if (pair.length == 2 && pair[column].equals(value)) {
				return pair[1];
			}
		}
		return null;
	}

	private byte[] image(String name) throws IOException {
		File file = new File(images, name);
		return name.contains("/") || !file.isFile() ? null : Files.readAllBytes(file.toPath());
	}
}
