package com.quarera.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norvazo.jpos.printer.CPCLPrinter;
import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.norvazo.port.PortMediator;
import com.norvazo.port.android.WiFiPort;
import com.norvazo.request.android.AndroidMSR;
import com.norvazo.request.android.RequestHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The mobile printer, the printer choice, and the printer library's own calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {
	private Thread handler;
	private final ByteArrayOutputStream port = new ByteArrayOutputStream();

	@After
	public void tearDown() {
		if (handler != null)
			handler.interrupt();
		PrintManage.setMobilePrinter(null);
	}

	/** A port whose output the test reads, with the request handler sending to it. */
	private void openPort(InputStream in) {
		PortMediator.getInstance().setOs(port);
		PortMediator.getInstance().setIs(in);
		handler = new Thread(new RequestHandler());
		handler.start();
	}

	private byte[] sent(int length) throws Exception {
		App.waitFor(() -> port.size() >= length);
		Thread.sleep(50);
		return port.toByteArray();
	}

	private static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	private void mobilePrinter(String model, boolean bonded) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		Shadows.shadowOf(device).setName("Mobile Printer");
		Shadows.shadowOf(adapter).setBondedDevices(bonded ? Collections.singleton(device) : Collections.emptySet());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("printer_specify", true).putString("mobile_printer", model).commit();
	}

	@Test
	public void mobilePrinterPrintsTheSubtotalBill() throws Exception {
		App.backEnd();
		App.pointAtBackEnd("phoenix");
		mobilePrinter("CMP-20", true);
		MainActivity main = App.signOn("1");
		App.waitFor(() -> PrintManage.getMobilePrinter() != null && PrintManage.getMobilePrinter().isConnected());
		App.openTable(3);
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("101"), 1000));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.subtotalbill));
		App.pick(0);
		assertEquals("CMP-20", PrintManage.getName());
		App.waitFor(() -> Track.getInstance().getHeader().getTable() == 0);
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(null);
		PipedInputStream printed = Shadows.shadowOf(socket).getOutputStreamSink();
		StringBuilder text = new StringBuilder();
		byte[] buf = new byte[1024];
		while (!text.toString().contains("TOTAL ")) {
			int n = printed.read(buf);
			text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
		}
		assertTrue(text.toString(), text.toString().contains("SUBTOTAL BILL") && text.toString().contains("Tomato soup"));
	}

	@Test
	public void missingPrinterShowsTheConnectionError() throws Exception {
		mobilePrinter("AB-320M", false);
		App.signOn("1");
		android.app.AlertDialog d = App.waitForAlert();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_failed),
				Shadows.shadowOf(d).getMessage().toString());
	}

	@Test
	public void printerChoiceNamesAConfiguredPrinterAndCancelAborts() throws Exception {
		App.backEnd();
		App.pointAtBackEnd("phoenix");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("printer_specify", true).commit();
		MainActivity main = App.signOn("1");
		App.openTable(3);
		Track.getInstance().getEjfList().add(new EjfPlu(Program.getInstance().getPlu("101"), 1000));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.subtotalbill));
		assertEquals(2, App.list().getCount());
		App.latest().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(3, Track.getInstance().getHeader().getTable());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.subtotalbill));
		App.pick(1);
		assertEquals("Bar printer", PrintManage.getName());
		App.waitFor(() -> Track.getInstance().getHeader().getTable() == 0);
	}

	@Test
	public void escPosPrinterQueuesItsCommandsToThePort() throws Exception {
		openPort(new java.io.ByteArrayInputStream(new byte[] {0x12}));
		ESCPOSPrinter p = new ESCPOSPrinter();
		p.printText("Hi", 1, 8, 0x11);
		p.printNormal("\u001b|cAOK\u001b|3lF");
		p.printBarCode("{C1234", 111, 50, 2, 1, 2);
		p.printBarCode("A", 111, 50, 2, 1, 2);
		p.lineFeed(2);
		p.printNVBitmap(1);
		byte[] expected = bytes(0x1B, 'a', 1, 0x1B, '!', 8, 0x1D, '!', 0x11, 'H', 'i', 0x1B, '!', 0, 0x1B, 'a', 0,
				0x1B, 'a', 1, 'O', 'K', 0x1B, 'd', 3,
				0x1B, 'a', 1, 0x1D, 'w', 2, 0x1D, 'h', 50, 0x1D, 'H', 2, 0x1D, 'k', 0x49, 4, 0x7B, 0x43, 12, 34, 0x1B, 'a', 0,
				0x1B, 'a', 1, 0x1D, 'w', 2, 0x1D, 'h', 50, 0x1D, 'H', 2, 0x1D, 'k', 0x49, 1, 'A', 0x1B, 'a', 0,
				0x0A, 0x0A, 0x1C, 'p', 1, 0);
		assertArrayEquals(expected, sent(expected.length));
		assertEquals(0, p.printerCheck());
		assertEquals(0x12, p.status());
	}

	@Test
	public void bitmapsBecomeRasterAndGraphicCommands() throws Exception {
		File file = File.createTempFile("logo", ".png");
		Bitmap b = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		b.setPixel(0, 0, Color.BLACK);
		b.setPixel(9, 1, Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		openPort(new java.io.ByteArrayInputStream(new byte[] {0x36}));
		assertEquals(0, new ESCPOSPrinter().printBitmap(file.getPath(), 1));
		byte[] raster = bytes(0x1B, 'a', 1, 0x1D, 'v', '0', 0, 2, 0, 2, 0, 0x80, 0, 0, 0x40);
		assertArrayEquals(raster, sent(raster.length));
		assertEquals(-1, new ESCPOSPrinter().printBitmap(file.getPath() + ".missing", 1));

		port.reset();
		CPCLPrinter cpcl = new CPCLPrinter();
		cpcl.printBitmap(file.getPath(), 5, 6);
		cpcl.sendPrinter();
		assertEquals("EG 2 2 5 6 80000040\r\n", new String(sent(21), StandardCharsets.ISO_8859_1));
		assertEquals(0, cpcl.getBuffer().length());
		assertEquals(0, cpcl.printCheck());
		assertEquals(0x36, cpcl.status());
	}

	@Test
	public void wifiPortHandsTheSocketToThePrinters() throws Exception {
		try (ServerSocket printer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			WiFiPort wifi = WiFiPort.getInstance();
			wifi.connect("127.0.0.1", printer.getLocalPort());
			handler = new Thread(new RequestHandler());
			handler.start();
			try (Socket s = printer.accept()) {
				new ESCPOSPrinter().printNormal("Hello\n");
				byte[] got = new byte[6];
				int n = 0;
				while (n < 6)
					n += s.getInputStream().read(got, n, 6 - n);
				assertEquals("Hello\n", new String(got, StandardCharsets.ISO_8859_1));
				assertTrue(wifi.isConnected());
				wifi.disconnect();
				assertFalse(wifi.isConnected());
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	@Test
	public void cardReaderReportsTheThreeTracksAndEndsInNormalMode() throws Exception {
		PipedOutputStream card = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(card, 4096);
		OutputStream commands = new OutputStream() {
			private final ByteArrayOutputStream seen = new ByteArrayOutputStream();

			@Override
			public void write(int b) throws java.io.IOException {
				seen.write(b);
				byte[] s = seen.toByteArray();
				if (s.length >= 3 && s[s.length - 3] == 0x1B && s[s.length - 2] == 'M' && s[s.length - 1] == 'S') {
					card.write(0x40);
					card.flush();
				}
				port.write(b);
			}
		};
		PortMediator.getInstance().setIs(in);
		PortMediator.getInstance().setOs(commands);
		AtomicReference<Bundle> read = new AtomicReference<>();
		AndroidMSR msr = AndroidMSR.getInstance();
		msr.setHandler(new Handler(Looper.getMainLooper(), m -> {
			read.set((Bundle) m.obj);
			return true;
		}));
		msr.startReader();
		assertEquals(64, msr.readMSR(1));
		card.write("%\u001cB1234\u001c5678\u001c9012\u0003\r\n\0".getBytes(StandardCharsets.ISO_8859_1));
		card.flush();
		App.waitFor(() -> read.get() != null);
		assertEquals("B1234", read.get().getString("track1"));
		assertEquals("5678", read.get().getString("track2"));
		assertEquals("9012", read.get().getString("track3"));
		msr.cancelMSR();
		assertTrue(port.toString("ISO-8859-1").endsWith("\u001bMN"));

		// A port that fails with no message puts the reader back to normal mode too.
		card.close();
		java.util.concurrent.CountDownLatch fail = new java.util.concurrent.CountDownLatch(1);
		PortMediator.getInstance().setIs(new InputStream() {
			@Override
			public int read() throws java.io.IOException {
				try {
					fail.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				throw new java.io.IOException();
			}
		});
		msr.startReader();
		port.reset();
		fail.countDown();
		App.waitFor(() -> port.toString().endsWith("\u001bMN"));
	}
}
