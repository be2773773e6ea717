package com.dorvinix.printerlib.util;

import android.os.Handler;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the printers that accept a connection on their print port (9100). The hosts tried are
 * those of the setting "printerlib.scan" (hosts or host:port, comma separated) or, without it,
 * every host of the device's own /24 network.
 */
public class WifiPrinterIPUtil {
	private static WifiPrinterIPUtil instance;
	private Thread searchThread;

	/**
	 * Receives the printers found, on the looper that the handler belongs to.
	 */
	public static abstract class RefleshHandler extends Handler {
		public abstract void onReflesh(List<String> ipList);
	}

	public static synchronized WifiPrinterIPUtil getInstance() {
		if (instance == null) {
			instance = new WifiPrinterIPUtil();
		}
		return instance;
	}

	/**
	 * Searches in the background; each host is given up to timeout ms to accept. A new search or
	 * concel ends the one before, which then reports nothing.
	 */
	public synchronized void getIPList(final int timeout, final RefleshHandler handler) {
		searchThread = new Thread() {
			public void run() {
				final Thread search = this;
				final List<String> found = new ArrayList<String>();
				for (String host : hosts()) {
					if (!isSearching(search)) {
						return;
					}
					try (Socket socket = new Socket()) {
						socket.connect(printerAddress(host), timeout);
						found.add(host);
					} catch (IOException e) {
						// nothing listens there
					}
				}
				handler.post(new Runnable() {
					public void run() {
						if (isSearching(search)) {
							handler.onReflesh(found);
						}
					}
				});
			}
		};
		searchThread.start();
	}

	/**
	 * "host" (print port 9100) or "host:port".
	 */
	public static InetSocketAddress printerAddress(String address) {
		int pos = address.lastIndexOf(':');
		return pos < 0 ? new InetSocketAddress(address, 9100)
				: new InetSocketAddress(address.substring(0, pos), Integer.parseInt(address.substring(pos + 1)));
	}

	private synchronized boolean isSearching(Thread search) {
		return searchThread == search;
	}

	public synchronized void concel() {
		searchThread = null;
	}

	private static List<String> hosts() {
		List<String> hosts = new ArrayList<String>();
		String setting = System.getProperty("printerlib.scan");
		if (setting != null) {
			for (String host : setting.split(",")) {
				hosts.add(host.trim());
			}
			return hosts;
		}
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
						byte[] ip = address.getAddress();
						String net = (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + ".";
						for (int i = 1; i < 255; i++) {
							hosts.add(net + i);
						}
						return hosts;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hosts;
	}
}
