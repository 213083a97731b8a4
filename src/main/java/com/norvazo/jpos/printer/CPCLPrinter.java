/*
 * Builds CPCL commands in the inherited buffer, encodes them with the chosen charset and queues
 * them on the shared RequestQueue. It also polls a one-byte printer status from the port and
 * prints image files. Commands must be built before sendPrinter is called, and status() only
 * reports what the last printCheck captured.
 */
package com.norvazo.jpos.printer;

import com.norvazo.jpos.command.CPCL;
import com.norvazo.jpos.image.ImageLoader;
import com.norvazo.jpos.image.MobileImageConverter;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class CPCLPrinter extends CPCL{
	private RequestQueue rq;
	private static final String defaultCharset = "ISO-8859-1";
	private String charSet;
	private int statusVal;

	public CPCLPrinter() {
		this(defaultCharset);
	}

    public CPCLPrinter(String charset) {
        charSet = charset;
        rq = RequestQueue.getInstance();
	}

	public void sendPrinter() throws UnsupportedEncodingException {
        // The whole buffer is encoded with charSet and queued, then cleared so the next command
        // set starts empty.
        rq.addRequest(getBuffer().toString().getBytes(this.charSet));
		clearBuffer();
	}

	public int printCheck() {
		int result = 0;
		byte[] status = new byte[1];
		InputStream is = PortMediator.getInstance().getIs();

		// The reply to this ESC f request is read from the PortMediator input stream after a 200
		// ms wait.
		rq.addRequest(new byte[] {0x1B, 0x66,});

		try {
			Thread.sleep(200L);
			is.read(status);
			// Only the low nibble is kept, then bit 0x02 also sets 0x20 and bit 0x04 also sets
			// 0x10; e.g. a reply of 0x36 gives 0x06, then 0x26, then 0x36.
			statusVal = status[0] & 0x0F;

			if ((statusVal & 0x02) > 0) {
				statusVal = statusVal | 0x20;
			}

			if ((statusVal & 0x04) > 0) {
				statusVal = statusVal | 0x10;
			}

		} catch (Exception e) {
			result = -1;
		}

		return result;
	}


	public int status() {
		return statusVal;
	}

	public int printBitmap(String filePath, int printX, int printY) throws IOException {
		int result = 0;
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		int[][] img;
		byte[] bimg;

		img = imageLoader.imageLoad(filePath);

		if (img != null) {
			bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
			// The byte width comes from the first array dimension and the height from the second.
			printGraphic(mConverter.getByteWidth(img.length), img[0].length, printX, printY, bimg);
		} else {
			result = -1;
		}

		return result;
	}
}
