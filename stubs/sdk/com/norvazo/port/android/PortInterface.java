/*
 * Stand-in for the printer maker's SDK, which cannot be had: the port type that WiFiPort and
 * BluetoothPort implement.
 */
package com.norvazo.port.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface PortInterface {
	void connect(String address) throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void disconnect() throws IOException;

	boolean isConnected();
}
