/*
 * Stand-in for the printer maker's SDK, which cannot be had: the ESC/POS command bytes that
 * ESCPOSPrinter asks for, as the ESC/POS command set defines them.
 */
package com.norvazo.jpos.command;

public class ESCPOS {
	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;
	private static final byte FS = 0x1C;
	private static final byte DLE = 0x10;

	/** ESC a n: justification (0 left, 1 centre, 2 right). */
	public byte[] ESC_a(int n) {
		return new byte[] { ESC, 'a', (byte) n };
	}

	/** ESC ! n: print mode (font, emphasis, double height and width, underline). */
	public byte[] ESC_EXCLAMATION(int n) {
		return new byte[] { ESC, '!', (byte) n };
	}

	/** GS ! n: character size, width in the high nibble, height in the low one. */
	public byte[] GS_EXCLAMATION(int n) {
		return new byte[] { GS, '!', (byte) n };
	}

	/** GS v 0 m xL xH yL yH d1...dk: raster bit image, xL + xH * 256 bytes wide. */
	public byte[] GS_v(int m, int xL, int xH, int yL, int yH, byte[] data) {
		byte[] b = new byte[8 + data.length];
		b[0] = GS;
		b[1] = 'v';
		b[2] = '0';
		b[3] = (byte) m;
		b[4] = (byte) xL;
		b[5] = (byte) xH;
		b[6] = (byte) yL;
		b[7] = (byte) yH;
		System.arraycopy(data, 0, b, 8, data.length);
		return b;
	}

	/** FS p n m: print the NV bit image n in mode m. */
	public byte[] FS_p(int n, int m) {
		return new byte[] { FS, 'p', (byte) n, (byte) m };
	}

	/** GS w n: bar code module width. */
	public byte[] GS_w(int n) {
		return new byte[] { GS, 'w', (byte) n };
	}

	/** GS h n: bar code height in dots. */
	public byte[] GS_h(int n) {
		return new byte[] { GS, 'h', (byte) n };
	}

	/** GS H n: where the human readable text of a bar code goes. */
	public byte[] GS_H(int n) {
		return new byte[] { GS, 'H', (byte) n };
	}

	/** GS k m n d1...dn: print a bar code of system m with n data bytes. */
	public byte[] GS_k(int m, int n, byte[] data) {
		byte[] b = new byte[4 + n];
		b[0] = GS;
		b[1] = 'k';
		b[2] = (byte) m;
		b[3] = (byte) n;
		System.arraycopy(data, 0, b, 4, n);
		return b;
	}

	/** DLE EOT n: transmit real-time status n. */
	public byte[] DLE_EOT(int n) {
		return new byte[] { DLE, 0x04, (byte) n };
	}
}
