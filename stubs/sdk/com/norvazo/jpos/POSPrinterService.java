/*
 * Stand-in for the printer maker's SDK, which cannot be had: the magnetic card reader commands that
 * AndroidMSR sends. The bytes are this stand-in's own: ESC 'M' and a letter, with the mode after
 * 'M' for the read mode.
 */
package com.norvazo.jpos;

import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the reader commands straight to the connected port's output stream; with no port
 * connected they are dropped.
 */
public class POSPrinterService {
	private static final byte ESC = 0x1B;

	public void sendMSRInit() {
		send(new byte[] { ESC, 'M', 'I' });
	}

	/**
	 * Reader mode: which tracks to read.
	 */
	public void sendMSRMode(int mode) {
		send(new byte[] { ESC, 'M', 'M', (byte) mode });
	}

	/**
	 * Asks for the reader's status byte; bit 0x40 set means ready.
	 */
	public void sendMSRStatusCheck() {
		send(new byte[] { ESC, 'M', 'S' });
	}

	public void sendMSRtoNormalMode() {
		send(new byte[] { ESC, 'M', 'N' });
	}

	private void send(byte[] command) {
		OutputStream os = PortMediator.getInstance().getOs();
		if (os == null)
			return;
		try {
			synchronized (os) {
				os.write(command);
				os.flush();
			}
		} catch (IOException e) {
			// the port is gone; the reader's task ends on its own read
		}
	}
}
