package com.fenvaro.apps.module;

import com.fenvaro.apps.utill.CommonUtill;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the restaurant backend.
 */
public class ResponseModule {

	/**
	 * GET getsection?android_id=ID: the backend answers the device's restaurant id as plain text,
	 * or 404 for a device it does not know. Returns null for an unknown device; a server error
	 * throws, as a network error does.
	 */
	public String getsection(String android_id) throws IOException {
		URL url = new URL(CommonUtill.getUrl2() + "getsection?android_id=" + URLEncoder.encode(android_id, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			int code = connection.getResponseCode();
			if (code >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
				throw new IOException("getsection: server error " + code);
			}
			if (code != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			return line == null || line.trim().isEmpty() ? null : line.trim();
		} finally {
			connection.disconnect();
		}
	}
}
