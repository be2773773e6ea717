/*
 * STAND-IN for a network receipt printer, on 127.0.0.1. JDK only.
 * - Print port: answers the printer library's type query (1B 1D 1E 04 0F 04 n0 n1 n2 n3 1B 1D 1F)
 *   with the chosen type (0 dot 24, 1 dot 9, 2 thermal), 4, and the CRC32 of n0..n3 little-endian.
 *   Everything else a connection sends is one job, saved to OUT_DIR/job-N.bin when the connection
 *   ends, with a one-line summary.
 * - With "star", it also answers what the StarIO SDK asks of a Star LAN printer: the UDP probe on
 *   port 22222, status queries on the print port + 1 (9101 beside 9100), online and with paper,
 *   with the count of ETB bytes (0x17, at most 2) since the last 1B 1E 45 00 reset.
 * Run: java stubs/servers/standins/PrinterStandIn.java PORT TYPE OUT_DIR [star]
 */
package standins;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class PrinterStandIn {
	private static final InetAddress HOST = InetAddress.getLoopbackAddress();
	private final int type;
	private final File outDir;
	private final ServerSocket printPort;
	private ServerSocket statusPort;
	private DatagramSocket probePort;
	private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<byte[]>();
	private int jobCount;
	private int etbCount;

	public PrinterStandIn(int port, int type, File outDir, boolean star) throws IOException {
		this.type = type;
		this.outDir = outDir;
		printPort = new ServerSocket(port, 50, HOST);
		if (star) {
			statusPort = new ServerSocket(printPort.getLocalPort() + 1, 50, HOST);
			probePort = new DatagramSocket(22222, HOST);
		}
		outDir.mkdirs();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		PrinterStandIn printer = new PrinterStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]), args.length > 3 && args[3].equals("star"));
		printer.start();
		System.out.println("printer on 127.0.0.1:" + printer.port() + ", jobs saved in " + args[2]);
		Thread.currentThread().join();
	}

	public int port() {
		return printPort.getLocalPort();
	}

	/** The next finished job's bytes, or null after the timeout. */
	public byte[] nextJob(long timeoutMillis) throws InterruptedException {
		return jobs.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void start() {
		accept(printPort, false);
		if (statusPort != null) {
			accept(statusPort, true);
			background(new Runnable() {
				public void run() {
					answerProbes();
				}
			});
		}
	}

	public void close() throws IOException {
		printPort.close();
		if (statusPort != null) {
			statusPort.close();
			probePort.close();
		}
	}

	private static void background(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	private void accept(final ServerSocket server, final boolean status) {
		background(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						background(new Runnable() {
							public void run() {
								try (Socket s = socket) {
									if (status) {
										answerStatus(s);
									} else {
										receiveJob(s);
									}
								} catch (IOException e) {
									System.out.println("printer: " + e);
								}
							}
						});
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	private void receiveJob(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		byte[] data = new byte[65536];
		byte[] buffer = new byte[8192];
		int size = 0;
		for (int n = readOrEnd(in, buffer); n > 0; n = readOrEnd(in, buffer)) {
			for (int i = 0; i < n; i++) {
				if (size == data.length) {
					data = Arrays.copyOf(data, size * 2);
				}
				data[size++] = buffer[i];
				countEtb(data, size);
				if (size >= 13 && isTypeQuery(data, size - 13)) {
					CRC32 crc = new CRC32();
					crc.update(data, size - 7, 4);
					long value = crc.getValue();
					out.write(new byte[]{(byte) type, 4, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
					out.flush();
					size -= 13;
				}
			}
		}
		if (size > 0) {
			byte[] job = Arrays.copyOf(data, size);
			File file;
			synchronized (this) {
				file = new File(outDir, "job-" + (++jobCount) + ".bin");
			}
			Files.write(file.toPath(), job);
			System.out.println("printer: job of " + size + " bytes from " + socket.getInetAddress().getHostAddress() + " saved to " + file);
			jobs.add(job);
		}
	}

	/** A connection that is reset ends its job as a close does. */
	private static int readOrEnd(InputStream in, byte[] buffer) {
		try {
			return in.read(buffer);
		} catch (IOException e) {
			return -1;
		}
	}

	private static boolean isTypeQuery(byte[] data, int at) {
		byte[] head = {0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04};
		byte[] tail = {0x1B, 0x1D, 0x1F};
		return Arrays.equals(data, at, at + 6, head, 0, 6) && Arrays.equals(data, at + 10, at + 13, tail, 0, 3);
	}

	private synchronized void countEtb(byte[] data, int size) {
		if (statusPort == null) {
			return;
		}
		if (data[size - 1] == 0x17) {
			etbCount = Math.min(etbCount + 1, 2);
		} else if (size >= 4 && Arrays.equals(data, size - 4, size, new byte[]{0x1B, 0x1E, 0x45, 0x00}, 0, 4)) {
			etbCount = 0;
		}
	}

	/** Reads the 51-byte status request, answers online with paper and the ETB count. */
	private void answerStatus(Socket socket) throws IOException {
		socket.setSoTimeout(2000);
		socket.getInputStream().readNBytes(51);
		int count;
		synchronized (this) {
			count = etbCount;
		}
		// The counter's bits 0 to 2 go to bits 1 to 3 of byte 7.
		socket.getOutputStream().write(new byte[]{0x23, (byte) 0x86, 0, 0, 0, 0, 0, (byte) (count << 1), 0});
		socket.getOutputStream().flush();
	}

	private void answerProbes() {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				probePort.receive(probe);
				probePort.send(new DatagramPacket(new byte[0], 0, probe.getSocketAddress()));
			}
		} catch (IOException e) {
			// closed
		}
	}
}
