/*
 * Stand-in for a network receipt printer, which is a device and is not rebuilt: it listens on a
 * port of this machine (9100 by default) and shows each byte it receives, in hexadecimal with the
 * printable ones beside.
 */
package printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter implements Runnable {
	private final ServerSocket server;
	private final PrintStream out;

	public NetworkPrinter(int port, PrintStream out) throws IOException {
		// Loopback only: unlike a real network printer, only this machine can connect.
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		this.out = out;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Shows what one connection after another sends, until the server socket is closed. */
	@Override
	public void run() {
		try {
			while (true) {
				// Never answers: a status request such as DLE EOT gets no reply, unlike a real
				// printer.
				try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
					byte[] line = new byte[16];
					int n = 0;
					for (int b = in.read(); b >= 0; b = in.read()) {
						line[n++] = (byte) b;
						if (n == line.length) {
							show(line, n);
							n = 0;
						}
					}
					show(line, n);
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void show(byte[] line, int n) {
		if (n == 0)
			return;
		StringBuilder hex = new StringBuilder();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < n; i++) {
			hex.append(String.format("%02X ", line[i]));
			text.append(line[i] >= 0x20 && line[i] < 0x7F ? (char) line[i] : '.');
		}
		out.println(String.format("%-48s %s", hex, text));
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		NetworkPrinter p = new NetworkPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100, System.out);
		System.out.println("Network printer stand-in on port " + p.getPort());
		p.run();
	}
}
