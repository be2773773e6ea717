/*
 * Builds byte commands for a Star printer with StarIoExt: raster data, which is handed on to
 * StarIOActivity, or a document that only opens the cash drawer.
 */
package com.fenvaro.apps.stario;

import android.graphics.Bitmap;

import com.fenvaro.apps.StarIOActivity;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

public class StarIOHelper {

	public static byte[] createRasterData(StarIoExt.Emulation emulation, Bitmap bitmap, int width, boolean bothScale) {
		return StarIOActivity.createRasterData(emulation, bitmap, width, bothScale);
	}

	/**
	 * One document that opens the cash drawer on channel 1.
	 */
	public static byte[] createData(StarIoExt.Emulation emulation) {
		// The emulation picks the command set the builder emits, so it must match the printer's.
		ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
		builder.beginDocument();
		builder.appendPeripheral(ICommandBuilder.PeripheralChannel.No1);
		builder.endDocument();
		return builder.getCommands();
	}
}
