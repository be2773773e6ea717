package com.fenvaro.apps.utill;

/**
 * ESC/POS commands for the Codesoft printers.
 */
public class Command {
	/** ESC a 1: centre what follows. */
	public static final byte[] a17 = {0x1B, 0x61, 0x01};
	/** ESC d 4: feed four lines. */
	public static final byte[] feed = {0x1B, 0x64, 0x04};
	/** GS V 66 0: feed to the cutter and cut partially. */
	public static final byte[] papercut = {0x1D, 0x56, 0x42, 0x00};
	/** ESC B 2 2: beep twice, 200 ms each. */
	public static final byte[] beep = {0x1B, 0x42, 0x02, 0x02};
	/** ESC p 0 25 250: kick the cash drawer on pin 2. */
	public static final byte[] open_cashier = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
}
