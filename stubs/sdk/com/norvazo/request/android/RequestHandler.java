/*
 * Stand-in for the printer maker's SDK, which cannot be had: the thread body that sends queued
 * requests to the printer.
 */
package com.norvazo.request.android;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each queued request to the connected port's output stream, in order, until its thread is
 * interrupted or the port fails.
 */
public class RequestHandler implements Runnable {
	@Override
	public void run() {
		RequestQueue rq = RequestQueue.getInstance();
		try {
			while (!Thread.currentThread().isInterrupted()) {
				byte[] request = rq.getRequest();
				OutputStream os = PortMediator.getInstance().getOs();
				if (os == null)
					continue;
				os.write(request);
				os.flush();
			}
		} catch (InterruptedException e) {
			// asked to stop
		} catch (IOException e) {
			// the port is gone
		}
	}
}
