package com.fenvaro.apps.stario;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.starmicronics.starioextension.StarIoExt;

/**
 * The Star printer settings, kept in the default SharedPreferences beside PREF_KEY_PORT_NAME.
 * The defaults suit a Star LAN receipt printer.
 */
public class PrinterSetting {
	private final SharedPreferences preferences;

	public PrinterSetting(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public StarIoExt.Emulation getEmulation() {
		return StarIoExt.Emulation.valueOf(preferences.getString("PREF_KEY_EMULATION", StarIoExt.Emulation.StarGraphic.name()));
	}

	public String getPortSettings() {
		return preferences.getString("PREF_KEY_PORT_SETTINGS", "");
	}

	public boolean getCashDrawerOpenActiveHigh() {
		return preferences.getBoolean("PREF_KEY_CASH_DRAWER_OPEN_ACTIVE_HIGH", true);
	}
}
