/*
 * Drives a Bluetooth receipt printer through a shared port instance. connect opens the port on a
 * background task behind a progress dialog and, on success, starts a thread running a
 * RequestHandler. The printer counts as connected only while that thread is alive and the port is
 * open. disconnect closes the port and interrupts the thread, and it runs both on construction and
 * before every connect, so any earlier session is dropped. The outcome goes to the optional
 * listener passed to connect.
 */
package com.quarera.phoenix;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;

import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.norvazo.port.android.BluetoothPort;
import com.norvazo.request.android.RequestHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CitizenMobilePrinter extends Printer {

	private final BluetoothPort mPort;

	private Thread mThread;

	public CitizenMobilePrinter(String name) {
		super(name);
		mPort = BluetoothPort.getInstance();
		disconnect();
	}

	@Override
	public void connect(Context context, String address, OnResultListener l) {
		disconnect();
		final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt != null && bt.isEnabled()) {
			BluetoothConnectTask btask = new BluetoothConnectTask(context, l);
			btask.execute(address);
		} else {
			// With no adapter, or with Bluetooth switched off, the listener gets false at once and
			// no task is started.
			if (l != null) { l.onResult(false); }
		}
	}

	@Override
	public void disconnect() {
		LogUtil.d(this, "disconnect");
		if (mPort.isConnected()) {
			try {
				mPort.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}

	@Override
	public boolean isConnected() {
		return (mThread != null && mThread.isAlive() && mPort.isConnected());
	}

	@Override
	public void print(String buffer) {
		if (buffer != null) {
			ESCPOSPrinter ep = new ESCPOSPrinter();
			try {
				// A single NUL is printed first, and the calling thread then blocks for one second
				// before the real text is sent.
				ep.printNormal("\0");
				Thread.sleep(1000);
				ep.printNormal(buffer);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private class BluetoothConnectTask extends AsyncTask<String, Void, Integer> {

		private ProgressDialog dialog;
		private final OnResultListener rl;
		private final Context mContext;

		public BluetoothConnectTask(Context context, OnResultListener l) {
			mContext = context;
			rl = l;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mContext);
			dialog.setTitle(R.string.mobile_printer);
			dialog.setMessage(mContext.getResources().getString(
					R.string.wait_message));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The port result becomes 0 on success and -1 on IOException; onPostExecute tests for
			// 0.
			Integer retVal;
			try {
				mPort.connect(params[0]);
				retVal = Integer.valueOf(0);
			} catch (IOException e) {
				retVal = Integer.valueOf(-1);
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
			if (result == 0) {
				RequestHandler rh = new RequestHandler();
				// The thread is kept in the outer field so that isConnected and disconnect can see
				// it.
				mThread = new Thread(rh);
				mThread.start();
				LogUtil.d(this, "connect");
			}
			if (rl != null) { rl.onResult(result == 0); }
		}

	}

}
