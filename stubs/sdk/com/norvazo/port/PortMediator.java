/*
 * Stand-in for the printer maker's SDK, which cannot be had: the holder of the connected port's
 * streams, written from what the com.norvazo files call.
 */
package com.norvazo.port;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the input and output streams of the port that is connected now, so the printers, the
 * request handler and the card reader all talk to the same device.
 */
public class PortMediator {
	private static final PortMediator instance = new PortMediator();
	private InputStream is;
	private OutputStream os;

	private PortMediator() {
	}

	public static PortMediator getInstance() {
		return instance;
	}

	public InputStream getIs() {
		return is;
	}

	public void setIs(InputStream is) {
		this.is = is;
	}

	public OutputStream getOs() {
		return os;
	}

	public void setOs(OutputStream os) {
		this.os = os;
	}
}
