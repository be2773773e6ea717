package com.dorvinix.printerlib.cmd;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.util.BmpToByteUtil;

/**
 * Commands of the 24-pin dot printer: ESC * 33 bands, 24 dots high.
 */
public class TJmCmdDot24 extends TJmCmdBase {

	public TJmCmdDot24(VAR.TransType transType, String transAddr) {
		super(transType, transAddr);
	}

	@Override
	public byte[] convertImage(Bitmap srcImage) {
		return BmpToByteUtil.toColumns(srcImage, 33, 24);
	}
}
