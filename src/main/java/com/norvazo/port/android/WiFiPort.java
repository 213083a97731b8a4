/*
 * Holds one TCP connection to the printer, created lazily. connect opens a socket (port 9100 by
 * default) and publishes its streams to PortMediator, which the printer and reader code read from.
 * disconnect closes both streams and the socket, then clears the connected flag.
 */
package com.norvazo.port.android;

import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class WiFiPort implements PortInterface {
	private static WiFiPort wifiPort;
	private Socket socket;
	private InputStream is;
	private OutputStream os;
	private static int defaultPort = 9100;
	private boolean connected;

	private WiFiPort() {

	}

	/**
	 * Created on the first call; every later call returns the same instance.
	 */
	public static WiFiPort getInstance() {
		if (wifiPort == null)
			wifiPort = new WiFiPort();

		return wifiPort;
	}

	public void connect(String address, int port) throws IOException {
		PortMediator pm = PortMediator.getInstance();
		InetAddress addr = InetAddress.getByName(address);

		socket = new Socket(addr, port);
		os = socket.getOutputStream();
		is = socket.getInputStream();
		// These assignments run only if the socket opened; if getByName or the Socket constructor
		// throws, the earlier state stays.
		connected = true;
		pm.setIs(is);
		pm.setOs(os);
	}

	@Override
	public void connect(String address) throws IOException {
		connect(address, defaultPort);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Before any connect, this returns the stored field, which is null.
		if (socket != null) {
			is = socket.getInputStream();
		}

		return is;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (socket != null) {
			os = socket.getOutputStream();
		}

		return os;
	}

	@Override
	public void disconnect() throws IOException {
		if (os != null) {
			os.close();
		}

		if (is != null) {
			is.close();
		}
		
		if (socket != null) {
			socket.close();
		}
		
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
}
