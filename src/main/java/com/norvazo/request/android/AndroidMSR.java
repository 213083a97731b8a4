/*
 * Drives a magnetic stripe reader through the printer connection. Commands go out via
 * POSPrinterService, while an AsyncTask reads the PortMediator input stream in the background. In
 * status mode, the task sets msrStatus from bit 0x40 of the last byte read. In data mode, it
 * parses a record ending in ETX CR LF NUL into a Bundle and posts it to the Handler. startReader
 * must run before readMSR or isMSRStatus, since both use the task.
 */
package com.norvazo.request.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvazo.jpos.POSPrinterService;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;

public class AndroidMSR {
	private POSPrinterService posPrinterService = new POSPrinterService();
	private static AndroidMSR androidMSR;
	private volatile boolean msrStatus;
	private static final byte[] FS = { 0x1C };
	private static final byte[] ETX = { 0x03 };
	private static final byte[] DATAEND = { 0x0D, 0x0A, 0x00 };
	private Handler handler;
	private static final String tryAgain = "Try again";
	private MSRReaderTask task;

	public static AndroidMSR getInstance() {
		if (androidMSR == null)
			androidMSR = new AndroidMSR();

		return androidMSR;
	}

	public void releaseInstance() throws InterruptedException {
		stopReader();
		androidMSR = null;
	}

	public void startReader() throws InterruptedException {
		// A running task is told to exit and switched to status mode before a replacement starts.
		if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
			stopReader();
		}

		task = new MSRReaderTask();
		task.execute();
	}

	public void stopReader() throws InterruptedException {
		if (task != null) {
			// The exit flag is only checked after a read completes. The status request that
			// follows is sent while the task is in status mode.
			task.exitmode(true);
			task.statusMode();
			posPrinterService.sendMSRStatusCheck();
			Thread.sleep(160L);
		}
		posPrinterService.sendMSRtoNormalMode();
	}

	private AndroidMSR() {

	}

	public boolean isMSRStatus() throws InterruptedException {
		// Throws NullPointerException if startReader was never called. The task sets msrStatus
		// from the reply, which is read after 120 ms.
		task.statusMode();
		posPrinterService.sendMSRStatusCheck();
		Thread.sleep(120L);
		return msrStatus;
	}

	public int readMSR(int mode) throws InterruptedException, IOException {
		int result = 0;
		posPrinterService.sendMSRInit();
		Thread.sleep(180L);

		posPrinterService.sendMSRMode(mode);
		Thread.sleep(180L);

		// Status is checked at most twice, and the outcome of the last check is what msrStatus
		// holds below.
		if (!isMSRStatus()) {
			isMSRStatus();
		}

		if (msrStatus) {

			task.dataMode();
			// Returns 64 once the reader reports ready and leaves the task in data mode; otherwise
			// it returns 0.
			result = 64;
		} else {
			result = 0;
		}

		return result;
	}

	public void cancelMSR() {
		posPrinterService.sendMSRtoNormalMode();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	private Bundle parsingMSRData(byte[] rawData) {
		Bundle bundle = new Bundle();

		String temp = new String(rawData);

		// split drops trailing empty strings, so the piece at length - 2 is the record before the
		// final CR LF NUL. The zero-filled rest of the buffer forms the last piece.
		String[] rdata = temp.split(new String(DATAEND));
		int lastDataIndex = rdata.length - 2;
		if (lastDataIndex >= 0) {
			temp = rdata[lastDataIndex];
			String[] trackData = temp.split(new String(FS));
			// Piece 0, before the first FS, is ignored. Tracks 1 to 3 come from pieces 1 to 3, and
			// track 3 is cut at ETX.
			if(trackData.length == 4){
				int etxI = trackData[3].indexOf(new String(ETX));
	
				if (etxI >= 0) {
					temp = trackData[3].substring(0, etxI);
	
					bundle.putString("track1", trackData[1]);
					bundle.putString("track2", trackData[2]);
					bundle.putString("track3", temp);
				}
			}
		}

		// These two entries are always added, so bundle.size() > 0 holds for every bundle this
		// method returns.
		bundle.putByteArray("RawData", rawData);
		bundle.putInt("RawDataSize", rawData.length);

		return bundle;
	}

	class MSRReaderTask extends AsyncTask<Void, Void, Void> {
		private InputStream is;
		private volatile boolean modeStatus;
		private volatile boolean exitMode;
		private final int bufSize = 2048;

		public MSRReaderTask() {
			is = PortMediator.getInstance().getIs();
			modeStatus = false;
			exitMode = false;
		}

		public void exitmode(boolean mode) {
			exitMode = mode;
		}

		public void statusMode() {
			modeStatus = true;
		}

		public void dataMode() {
			modeStatus = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			byte[] chunk;

			try {
				do {
					int rin = 0;
					int idx = 0;
					byte[] buffer = new byte[bufSize];
					// Reads at most 256 bytes at a time until the buffer is full, status mode is
					// set, or the last four bytes are ETX CR LF NUL.
					do {
						chunk = new byte[256];
						rin = is.read(chunk, 0, Math.min(chunk.length, buffer.length - idx));
						// End of stream ends the task.
						if (rin < 0) {
							return null;
						}
						System.arraycopy(chunk, 0, buffer, idx, rin);
						idx += rin;
					} while (idx < buffer.length && !modeStatus && (idx < 4 || buffer[idx - 4] != ETX[0] || buffer[idx - 3] != DATAEND[0] || buffer[idx - 2] != DATAEND[1] || buffer[idx - 1] != DATAEND[2]));

					// A single byte read in data mode is handled as a status reply.
					if (!modeStatus && idx != 1) {
						if (!modeStatus && idx > 1 && handler != null) {
							Bundle bundle = parsingMSRData(buffer);
							Message msg = handler.obtainMessage();

							msg.obj = bundle;
							// arg1 is the number of bytes received, while RawData holds the whole
							// 2048-byte buffer.
							msg.arg1 = idx;

							handler.sendMessage(msg);
							if (bundle.size() > 0)
								posPrinterService.sendMSRtoNormalMode();
						}
					} else {
						// Only the last byte of the final chunk is tested.
						if (rin > 0 && (chunk[rin - 1] & 0x40) > 0)
							msrStatus = true;
						else
							msrStatus = false;
					}
				} while (!exitMode);
			} catch (IOException e) {
				Log.e("MSRReader", e.getMessage(), e);
				// An IOException whose message is "Try again" skips the reset to normal mode. Any
				// IOException ends the task.
				if (!tryAgain.equals(e.getMessage())) {
					posPrinterService.sendMSRtoNormalMode();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
