/*
 * Stand-in for the printer maker's SDK, which cannot be had: the shared queue of printer requests.
 */
package com.norvazo.jpos.request;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One queue for the whole process: the printer classes add byte arrays, RequestHandler takes them
 * in order and writes them to the port.
 */
public class RequestQueue {
	private static final RequestQueue instance = new RequestQueue();
	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

	private RequestQueue() {
	}

	public static RequestQueue getInstance() {
		return instance;
	}

	public void addRequest(byte[] request) {
		queue.add(request);
	}

	/**
	 * Waits for the next request.
	 */
	public byte[] getRequest() throws InterruptedException {
		return queue.take();
	}
}
