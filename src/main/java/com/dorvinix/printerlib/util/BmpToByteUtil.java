package com.dorvinix.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into printer dots: a pixel prints when it is opaque and darker than mid grey.
 */
public class BmpToByteUtil {
	/**
	 * Set once a printer has answered the type query.
	 */
	public static boolean JmPrinterEnabled = false;

	private static boolean[][] dots(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] row = new int[width];
		boolean[][] dots = new boolean[height][width];
		for (int y = 0; y < height; y++) {
			image.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int c = row[x];
				dots[y][x] = Color.alpha(c) >= 128
						&& Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000;
			}
		}
		return dots;
	}

	/**
	 * GS v 0: the whole image as rows of 8 dots a byte, the leftmost dot in the high bit.
	 */
	public static byte[] toRaster(Bitmap image) {
		boolean[][] dots = dots(image);
		int width = image.getWidth();
		int height = image.getHeight();
		int rowBytes = (width + 7) / 8;
		byte[] out = new byte[8 + rowBytes * height];
		byte[] head = {0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
		System.arraycopy(head, 0, out, 0, head.length);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (dots[y][x]) {
					out[8 + y * rowBytes + x / 8] |= 0x80 >> (x % 8);
				}
			}
		}
		return out;
	}

	/**
	 * ESC * mode: bands of bandDots (8 or 24) rows, each column bandDots / 8 bytes with the top dot
	 * in the high bit, a line feed after each band. The line spacing is set to the band height
	 * (ESC 3 24) first and back to the default (ESC 2) at the end.
	 */
	public static byte[] toColumns(Bitmap image, int mode, int bandDots) {
		boolean[][] dots = dots(image);
		int width = image.getWidth();
		int height = image.getHeight();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x1B, 0x33, 24}, 0, 3);
		for (int top = 0; top < height; top += bandDots) {
			out.write(new byte[]{0x1B, 0x2A, (byte) mode, (byte) width, (byte) (width >> 8)}, 0, 5);
			for (int x = 0; x < width; x++) {
				for (int b = 0; b < bandDots / 8; b++) {
					int column = 0;
					for (int bit = 0; bit < 8; bit++) {
						int y = top + b * 8 + bit;
						if (y < height && dots[y][x]) {
							column |= 0x80 >> bit;
						}
					}
					out.write(column);
				}
			}
			out.write(0x0A);
		}
		out.write(new byte[]{0x1B, 0x32}, 0, 2);
		return out.toByteArray();
	}
}
