/*
 * Stand-in for the printer maker's SDK, which cannot be had: turns text with JavaPOS escape
 * sequences into ESC/POS bytes on the request queue, for ESCPOSPrinter.printNormal.
 */
package com.norvazo.jpos.printer;

import com.norvazo.jpos.request.RequestQueue;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A JavaPOS escape sequence is ESC '|', then an optional '!' (turn off) or a decimal number, then
 * lower-case letters, then one upper-case letter that ends it. Text between sequences goes out in
 * the charset; a sequence this printer has no command for is left out.
 */
class OLEPOSCommand {
	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;
	private final String charSet;

	OLEPOSCommand(String charset) {
		charSet = charset;
	}

	public void parseJposCMD(String data) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		int n = data.length();
		while (i < n) {
			int esc = data.indexOf("\u001b|", i);
			if (esc < 0) {
				write(out, data.substring(i).getBytes(charSet));
				break;
			}
			write(out, data.substring(i, esc).getBytes(charSet));
			int j = esc + 2;
			boolean off = j < n && data.charAt(j) == '!';
			if (off)
				j++;
			int numStart = j;
			while (j < n && Character.isDigit(data.charAt(j)))
				j++;
			int num = j > numStart ? Integer.parseInt(data.substring(numStart, j)) : -1;
			int codeStart = j;
			while (j < n && Character.isLowerCase(data.charAt(j)))
				j++;
			if (j >= n) {
				break;
			}
			String code = data.substring(codeStart, j + 1);
			write(out, command(code, off, num));
			i = j + 1;
		}
		if (out.size() > 0)
			RequestQueue.getInstance().addRequest(out.toByteArray());
	}

	private static void write(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}

	private static byte[] command(String code, boolean off, int num) {
		int on = off ? 0 : 1;
		switch (code) {
		case "N":	// normal: every character attribute off
			return new byte[] { ESC, '!', 0, GS, '!', 0, ESC, 'E', 0, ESC, '-', 0, GS, 'B', 0 };
		case "bC":	// bold
			return new byte[] { ESC, 'E', (byte) on };
		case "uC":	// underline
			return new byte[] { ESC, '-', (byte) (off ? 0 : (num > 0 ? num : 1)) };
		case "rvC":	// reverse video
			return new byte[] { GS, 'B', (byte) on };
		case "C":	// 1 normal, 2 double wide, 3 double high, 4 double both
			switch (num) {
			case 2:
				return new byte[] { GS, '!', 0x10 };
			case 3:
				return new byte[] { GS, '!', 0x01 };
			case 4:
				return new byte[] { GS, '!', 0x11 };
			default:
				return new byte[] { GS, '!', 0x00 };
			}
		case "lA":
			return new byte[] { ESC, 'a', 0 };
		case "cA":
			return new byte[] { ESC, 'a', 1 };
		case "rA":
			return new byte[] { ESC, 'a', 2 };
		case "lF":	// feed lines
			return new byte[] { ESC, 'd', (byte) (num > 0 ? num : 1) };
		case "uF":	// feed units
			return new byte[] { ESC, 'J', (byte) (num > 0 ? num : 1) };
		case "rF":	// reverse feed lines
			return new byte[] { ESC, 'e', (byte) (num > 0 ? num : 1) };
		case "P":	// cut: 100 full, less partial
			return new byte[] { GS, 'V', (byte) (num >= 0 && num < 100 ? 1 : 0) };
		case "fP":	// feed and cut
			return new byte[] { GS, 'V', 66, 0 };
		default:
			return new byte[0];
		}
	}
}
