package com.dorvinix.printerlib.cmd;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.BmpToByteUtil;

/**
 * Commands of the thermal printer: one GS v 0 raster of the whole image.
 */
public class TJmCmdThermal extends TJmCmdBase {

	public TJmCmdThermal(VAR.TransType transType, String transAddr) {
		super(transType, transAddr);
	}

	@Override
	public byte[] convertImage(Bitmap srcImage) {
		return BmpToByteUtil.toRaster(srcImage);
	}
}
