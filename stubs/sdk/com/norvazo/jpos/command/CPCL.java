/*
 * Stand-in for the printer maker's SDK, which cannot be had: the CPCL command buffer that
 * CPCLPrinter builds and sends.
 */
package com.norvazo.jpos.command;

/**
 * Collects CPCL command lines in a text buffer until the printer class sends and clears it.
 */
public class CPCL {
	private final StringBuffer buffer = new StringBuffer();

	public StringBuffer getBuffer() {
		return buffer;
	}

	public void clearBuffer() {
		buffer.setLength(0);
	}

	/**
	 * EG width height x y data: a graphic byteWidth bytes wide and height dots high at (x, y), its
	 * bits as hexadecimal digits.
	 */
	public void printGraphic(int byteWidth, int height, int x, int y, byte[] data) {
		buffer.append("EG ").append(byteWidth).append(' ').append(height).append(' ')
				.append(x).append(' ').append(y).append(' ');
		for (byte b : data) {
			buffer.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
			buffer.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
		}
		buffer.append("\r\n");
	}
}
