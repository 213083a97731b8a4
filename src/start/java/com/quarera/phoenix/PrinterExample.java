/*
 * Runs a local receiving printer on its own thread, on the printer.port property or 9100, and has
 * it write what it receives to standard output. It then connects the library's WiFi port to it and
 * starts a request-handler thread before any print command. The sleeps leave time for output to
 * arrive before the sender is interrupted and the port and printer are closed.
 */
package com.quarera.phoenix;

import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.norvazo.port.android.WiFiPort;
import com.norvazo.request.android.RequestHandler;

import printer.NetworkPrinter;

/**
 * An example of the printer library: a line of text and a Code 128 bar code through WiFiPort to
 * the network printer stand-in on this machine, which shows the bytes it receives.
 */
public class PrinterExample {
	public static void main(String[] args) throws Exception {
		NetworkPrinter printer = new NetworkPrinter(Integer.parseInt(System.getProperty("printer.port", "9100")), System.out);
		Thread device = new Thread(printer);
		device.start();

		WiFiPort port = WiFiPort.getInstance();
		port.connect("127.0.0.1", printer.getPort());
		Thread sender = new Thread(new RequestHandler());
		sender.start();

		ESCPOSPrinter p = new ESCPOSPrinter();
		p.printText("Phoenix order 12\n", 1, 0, 0x11);
		p.printBarCode("{C123456", 111, 60, 2, 1, 2);
		p.lineFeed(3);

		Thread.sleep(500);
		sender.interrupt();
		port.disconnect();
		Thread.sleep(200);
		printer.close();
	}
}
