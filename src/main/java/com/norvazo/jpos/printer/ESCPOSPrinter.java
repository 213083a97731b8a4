/*
 * Turns print calls into ESC/POS byte sequences and queues each one on the shared RequestQueue.
 * Text is sent raw, parsed by OLEPOSCommand, or wrapped in alignment and size commands. Bitmaps
 * are loaded, reduced to one bit per dot by threshold and sent as GS v. Barcodes map symbology
 * numbers to GS k codes, and Code 128 data passes through parseCode128, which packs "{C" digit
 * runs into pairs. printerCheck stores a one-byte reply from the port, and status() returns it.
 */
package com.norvazo.jpos.printer;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.image.ImageLoader;
import com.norvazo.jpos.image.MobileImageConverter;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ESCPOSPrinter {
	protected ESCPOS escpos;
	private OLEPOSCommand olepos;
	protected RequestQueue rq;
	protected InputStream is;
	private boolean isCodeC;
	private int statusVal;
	private String charSet;
	private final byte[] LF = { 0x0A };
	private static final String defaultCharset = "ISO-8859-1";
	
	public ESCPOSPrinter(String charset) {
		charSet = charset;
		escpos = new ESCPOS();
		olepos = new OLEPOSCommand(charset);
		rq = RequestQueue.getInstance();
		is = PortMediator.getInstance().getIs();
	}

	public ESCPOSPrinter() {
		this(defaultCharset);
	}

	public void printNormal(String data) throws UnsupportedEncodingException {
		olepos.parseJposCMD(data);
	}

	public void printString(String data) throws UnsupportedEncodingException
	{
		rq.addRequest(data.getBytes(this.charSet));
	}

	/**
	 * Alignment and the ESC ! attribute are reset after the text, so later output starts
	 * left-aligned with attribute 0.
	 */
	public void printText(String data, int alignment, int attribute, int textSize) throws UnsupportedEncodingException {
		rq.addRequest(escpos.ESC_a(alignment));
		rq.addRequest(escpos.ESC_EXCLAMATION(attribute));
		rq.addRequest(escpos.GS_EXCLAMATION(textSize));
		rq.addRequest(data.getBytes(this.charSet));
		rq.addRequest(escpos.ESC_EXCLAMATION(0));
		rq.addRequest(escpos.ESC_a(0));
	}

	private void printText2Image(String fontName, int fontStyle, int fontDotSize, String textData, int reversePrint) {

	}

	public int printBitmap(String bitmapName, int alignment) throws IOException {
		return printBitmap(bitmapName, alignment, 0);
	}

	/**
	 * Returns -1 when the image cannot be loaded, and queues nothing in that case.
	 */
	private int printBitmap(String bitmapName, int alignment, int mode) throws IOException {
		int result = -1;
		ImageLoader imageLoader = new ImageLoader();
		int[][] img = imageLoader.imageLoad(bitmapName);

		if (img != null) {
			result = 0;
			MobileImageConverter mConverter = new MobileImageConverter();

			byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
			rq.addRequest(escpos.ESC_a(alignment));
			// The size bytes are read from the same converter instance that converted this image.
			rq.addRequest(escpos.GS_v(0, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(),
					mConverter.getyH(), bimg));
		}
		return result;
	}

	public void printNVBitmap(int nvImageNumber) {
		rq.addRequest(escpos.FS_p(nvImageNumber, 0));
	}

	private void printPDF417(String pdfData, int dataLength, int numberOfColumns, int cellWidth, int alignment)
	{

	}

	private void printQRCode(String data, int size, int moduleSize, int ecLevel, int alignment)
	{

	}

	public void printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) {
		int symbol = getBarCodeSymbol(symbology);
		byte[] dataBuffer;

		// 0x49 is the code getBarCodeSymbol returns for 111. Only that symbology is packed by
		// parseCode128; any other data is sent as platform-default bytes.
		if (symbol == 0x49) {
			dataBuffer = parseCode128(data);
		} else {
			dataBuffer = data.getBytes();
		}

		rq.addRequest(escpos.ESC_a(alignment));
		rq.addRequest(escpos.GS_w(width));
		rq.addRequest(escpos.GS_h(height));
		rq.addRequest(escpos.GS_H(textPosition));
		rq.addRequest(escpos.GS_k(symbol, dataBuffer.length, dataBuffer));
		rq.addRequest(escpos.ESC_a(0));
	}

	/**
	 * A zero or negative count queues nothing.
	 */
	public void lineFeed(int lfCount) {
		for(int i=0; i<lfCount; i++)
			rq.addRequest(LF);
	}

	private void blackMarkON(int feedCount) {

	}

	private int blackMarkSearch() {
		return 0;
	}

	public int printerCheck() {
		int result = 0;
		byte[] status = new byte[1];
		InputStream in = PortMediator.getInstance().getIs();

		// DLE EOT 5 is queued, and the reply is read 200 ms later. On any exception the method
		// returns -1 and leaves statusVal unchanged.
		rq.addRequest(escpos.DLE_EOT(5));

		try {
			Thread.sleep(200L);
			in.read(status);
		} catch (Exception e) {
			return -1;
		}

		// The byte is sign-extended, so a reply of 0x80 is stored as -128.
		statusVal = status[0];

		return result;
	}


	public int status() {
		return statusVal;
	}

	/**
	 * Waits for input, then reads what is available into buf.
	 * @return size of the last read
	 */
	protected int readBlock(byte[] buf) throws IOException, InterruptedException {
		int blen = buf.length;
		int idx = -1;
		int rin = -1;

		// Polls every 17 ms until at least one byte is ready, with no time limit.
		while(is.available() == 0) {
			Thread.sleep(17);
		}

		// The first read fills from offset 0 and sets idx, and later reads append at idx. The 100
		// ms pause lets more bytes arrive. The loop stops once nothing is available or the buffer
		// is full.
		while(is.available() > 0 && blen - idx > 0) {
			if (rin < 0) {
				rin = is.read(buf);
				idx = rin;
			} else {
				rin = is.read(buf, idx, blen - idx);
				idx += rin;
			}

			Thread.sleep(100L);
		}

		return rin;
	}

	/**
	 * Maps codes 101 to 111 to GS k values 0x41 to 0x49. Codes 103 and 105 share 0x44, codes 104
	 * and 106 share 0x43, and any other code gives 0.
	 */
	protected int getBarCodeSymbol(int select) {
		int retVal = 0;

		switch (select) {
		case 101:
			retVal = 0x41;
			break;

		case 102:
			retVal = 0x42;
			break;

		case 103:
		case 105:
			retVal = 0x44;
			break;

		case 104:
		case 106:
			retVal = 0x43;
			break;

		case 109:
			retVal = 0x45;
			break;

		case 110:
			retVal = 0x48;
			break;

		case 111:
			retVal = 0x49;
			break;

		case 107:
			retVal = 0x46;
			break;

		case 108:
			retVal = 0x47;
			break;
		default:
			break;
		}
		return retVal;
	}

	/**
	 * Expects data to begin with "{C". The two marker bytes are kept, and each following pair of
	 * decimal digits becomes one byte, with a lone last digit taking a byte of its own. For
	 * example, "{C1234" gives {0x7B, 0x43, 12, 34}, and "{C123" gives {0x7B, 0x43, 12, 3}.
	 */
	private byte[] convertCodeC(String data) {
		int index = 0;
		int dataPos = 2;
		boolean lastOne = false;

		int length = data.length();
		byte[] result = new byte[(length - 2) / 2 + (length - 2) % 2 + 2];

		if (length % 2 > 0) {
			lastOne = true;
		}

		length = result.length;

		// 0x7B and 0x43 are ASCII '{' and 'C'.
		result[index++] = 0x7B;
		result[index++] = 0x43;

		for (; index < length; index++) {
			if ((index == length - 1) && lastOne) {
				result[index] = Byte.parseByte(data.substring(dataPos, dataPos + 1));
			} else {
				result[index] = Byte.parseByte(data.substring(dataPos, dataPos + 2));
			}

			dataPos += 2;
		}

		return result;
	}

	/**
	 * A "{C" token is packed only while isCodeC is set, and text from the next '{' on is kept raw.
	 * A token ending in '{' turns Code C off for the next token.
	 */
	private byte[] InnerParsingToken(String input) {
		byte[] tokenBytes;

		if (!input.startsWith("{C")) {
			tokenBytes = input.getBytes();
		} else {
			// The search starts at 2 to skip the token's own '{'.
			int end = input.indexOf("{", 2);
			if (isCodeC) {
				if (end > 0) {
					byte[] temp1 = convertCodeC(input.substring(0, end));
					byte[] temp2 = input.substring(end, input.length()).getBytes();

					tokenBytes = new byte[temp1.length + temp2.length];
					System.arraycopy(temp1, 0, tokenBytes, 0, temp1.length);
					System.arraycopy(temp2, 0, tokenBytes, temp1.length, temp2.length);
				} else {
					tokenBytes = convertCodeC(input);
				}
			} else {
				tokenBytes = input.getBytes();
			}
		}

		// An empty token throws StringIndexOutOfBoundsException here, so empty barcode data fails
		// in parseCode128.
		if (input.charAt(input.length() - 1) == '{') {
			isCodeC = false;
		} else {
			isCodeC = true;
		}

		return tokenBytes;
	}

	/**
	 * Splits the input before each "{C" that is not at index 0 and runs every piece through
	 * InnerParsingToken, which carries isCodeC from one piece to the next. data is sized to the
	 * input, because packing never grows a piece. For example, "{A12{C1234" gives "{A12" raw (4
	 * bytes) and then "{C1234" packed (4 bytes), 8 bytes in all.
	 */
	private byte[] parseCode128(String input) {
		isCodeC = true;
		int start = 0;
		int index = 0;
		int end;
		String div = "{C";
		byte[] data = new byte[input.length()];
		int length = input.length();

		do {
			end = input.indexOf(div, start + 1);
			// This is the last piece, and the result is trimmed to the bytes written. end is never
			// 0, because the search starts at start + 1.
			if (end < 0) {
				String tempString = input.substring(start, length);
				byte[] temp = InnerParsingToken(tempString);

				System.arraycopy(temp, 0, data, index, temp.length);

				byte[] result = new byte[index + temp.length];
				System.arraycopy(data, 0, result, 0, result.length);

				return result;
			} else if (end > 0) {
				String tempString = input.substring(start, end);
				byte[] temp = InnerParsingToken(tempString);

				System.arraycopy(temp, 0, data, index, temp.length);

				index += temp.length;
			}

			start = end;
		} while (true);
	}
}
