/*
 * A printer that does nothing: connect at once reports success to any listener, it always reports
 * itself connected, and printed text is discarded.
 */
package com.quarera.phoenix;

import android.content.Context;

public class DefaultPrinter extends Printer {

	public DefaultPrinter(String name) {	
		super(name);
	}

	@Override
	public void connect(Context context, String address, OnResultListener l) {
		if (l != null) {
			l.onResult(true);
		}
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void print(String text) {
	}
}
