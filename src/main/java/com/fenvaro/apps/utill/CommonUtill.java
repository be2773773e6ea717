package com.fenvaro.apps.utill;

public class CommonUtill {

	/**
	 * The base URL of the restaurant web app, ending in "/". The setting "backend.url" replaces
	 * the qa backend.
	 */
	public static String getUrl2() {
		return System.getProperty("backend.url", "http://qa.receipts.example/");
	}
}
