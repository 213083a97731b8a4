/*
 * Restricts numeric input to at most UPPER_POINT_DIGITS_NUM characters before the decimal point
 * and LOWER_POINT_DIGITS_NUM after it. The base key listener filters first, and only input it
 * accepts unchanged is checked against these limits, using the text as it would be after the edit.
 */
package com.quarera.phoenix;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * <p>
 * Decimal Digit Limit Filter
 * </p>
 */
public class DecimalDigitLimitFilter extends DigitsKeyListener {
	private final int UPPER_POINT_DIGITS_NUM;
	private final int LOWER_POINT_DIGITS_NUM;

	/**
	 * Constructor
	 * 
	 * @param upperDigitsNum Number of digits on upper side of a decimal point
	 * @param lowerDigitsNum Number of digits on lower side of a decimal point
	 */
	public DecimalDigitLimitFilter(int upperDigitsNum, int lowerDigitsNum) {
		// Unsigned input with a decimal point allowed; negative limits are clamped to zero.
		super(false, true);
		UPPER_POINT_DIGITS_NUM = (upperDigitsNum < 0) ? 0 : upperDigitsNum;
		LOWER_POINT_DIGITS_NUM = (lowerDigitsNum < 0) ? 0 : lowerDigitsNum;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
			int dstart, int dend) {

		CharSequence result = super.filter(source, start, end, dest, dstart, dend);

		if (result == null) {
			if (end - start > 1) {
				result = ""; // Accept only one character at a time
			} else {
				// i is the point's position; a null result accepts the edit and "" rejects it.
				// With limits 3 and 2, typing at the end of "12.3" gives 4 - 0 + 1 - 2 - 1 = 2
				// fraction digits, so it is accepted, and one more digit gives 3, so it is
				// rejected.
				int i = dest.toString().indexOf(".");
				if (i >= 0) {
					if (dstart <= i && i < dend) {
						if (!".".contentEquals(source)) {
							if (dest.length() - (dend - dstart) + (end - start)
									<= UPPER_POINT_DIGITS_NUM) {
								result = null;
							} else {
								// Replacing the point with a digit that would overflow the integer
								// part returns "." instead, so the point is kept.
								result = ".";
							}
						} else {
							result = null;
						}
					} else if (dstart <= i) {
						if (i - (dend - dstart) + (end - start) <= UPPER_POINT_DIGITS_NUM) {
							result = null;
						} else {
							result = "";
						}
					} else {
						if (dest.length() - (dend - dstart) +
								(end - start) - i - 1 <= LOWER_POINT_DIGITS_NUM) {
							result = null;
						} else {
							result = "";
						}
					}
				} else {
					if (".".contentEquals(source)) {
						// A new point is accepted only if the digits after it fit the fraction
						// limit.
						if (dest.length() - dend <= LOWER_POINT_DIGITS_NUM) {
							result = null;
						} else {
							result = "";
						}
					} else {
						if (dest.length() - (dend - dstart) + (end - start)
								<= UPPER_POINT_DIGITS_NUM) {
							result = null;
						} else {
							result = "";
						}
					}
				}
			}
		}
		return result;
	}
}
