/*
 * Stand-in for the printer maker's SDK, which cannot be had: a Bluetooth serial port, written from
 * what CitizenMobilePrinter calls. It connects through the Android Bluetooth API.
 */
package com.norvazo.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One shared Bluetooth port. connect opens an RFCOMM socket of the serial port profile to the
 * device with the given address and hands its streams to PortMediator.
 */
public class BluetoothPort implements PortInterface {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothPort bluetoothPort;
	private BluetoothSocket socket;
	private InputStream is;
	private OutputStream os;

	private BluetoothPort() {
	}

	public static synchronized BluetoothPort getInstance() {
		if (bluetoothPort == null)
			bluetoothPort = new BluetoothPort();
		return bluetoothPort;
	}

	@Override
	public void connect(String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new IOException("no Bluetooth adapter");
		BluetoothDevice device;
		try {
			device = adapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		adapter.cancelDiscovery();
		s.connect();
		socket = s;
		is = s.getInputStream();
		os = s.getOutputStream();
		PortMediator pm = PortMediator.getInstance();
		pm.setIs(is);
		pm.setOs(os);
	}

	@Override
	public InputStream getInputStream() {
		return is;
	}

	@Override
	public OutputStream getOutputStream() {
		return os;
	}

	@Override
	public void disconnect() throws IOException {
		BluetoothSocket s = socket;
		socket = null;
		is = null;
		os = null;
		if (s != null)
			s.close();
	}

	@Override
	public boolean isConnected() {
		return socket != null;
	}
}
