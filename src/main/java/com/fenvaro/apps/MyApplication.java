package com.fenvaro.apps;

import android.app.Activity;
import android.app.Application;

import com.fenvaro.apps.utill.PrinterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's activities and hands out the one printer manager they share.
 */
public class MyApplication extends Application {
	private final List<Activity> activities = new ArrayList<Activity>();

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public PrinterManager getPrinterManager() {
		return PrinterManager.getInstance();
	}
}
