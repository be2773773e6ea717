package com.dorvinix.printerlib.cmd;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.BmpToByteUtil;

/**
 * Commands of the 9-pin dot printer: ESC * 1 bands, 8 dots high.
 */
public class TJmCmdDot9 extends TJmCmdBase {

	public TJmCmdDot9(VAR.TransType transType, String transAddr) {
		super(transType, transAddr);
	}

	@Override
	public byte[] convertImage(Bitmap srcImage) {
		return BmpToByteUtil.toColumns(srcImage, 1, 8);
	}
}
