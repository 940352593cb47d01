/*
 * Checks each edit by building the text the field would hold after it and accepting the edit only
 * when that whole text still fits the sign, scale and precision set through the factories.
 * DecimalDigitsKeyListener reads isSigned and allowsDecimals to pick its keyboard and keys, and
 * then runs filter on every change.
 */
package com.draterio.fndmob.android.system;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a field's text a number NUMBER(precision, scale) allows: digits, a leading '-' only when
 * signed, at most scale digits after the decimal point and at most precision digits in all
 * (precision -1: no limit).
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final boolean signed;
	private final int precision;
	private final int scale;

	private DecimalDigitsInputFilter(boolean signed, int precision, int scale) {
		this.signed = signed;
		this.precision = precision;
		this.scale = scale;
	}

	public static DecimalDigitsInputFilter getDecimalInputFilter(boolean signed, int precision, int scale) {
		return new DecimalDigitsInputFilter(signed, precision, scale);
	}

	/**
	 * Precision -1 and scale 0 allow any number of digits and no decimal point.
	 */
	public static DecimalDigitsInputFilter getIntegerInputFilter(boolean signed) {
		return new DecimalDigitsInputFilter(signed, -1, 0);
	}

	public static InputFilter getIntegerInputFilter(boolean signed, int precision) {
		return new DecimalDigitsInputFilter(signed, precision, 0);
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean allowsDecimals() {
		return scale > 0;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The candidate is the old text with the dest range replaced by the typed range: dest "12"
		// with "3" typed at dstart = dend = 2 gives "123". Returning null keeps the edit as typed;
		// "" drops all of it.
		String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
		return accepts(result) ? null : "";
	}

	boolean accepts(String text) {
		// Empty text and a lone "-" (when signed) both pass, so a field can be cleared or a number
		// begun with its sign.
		if (text.startsWith("-")) {
			if (!signed)
				return false;
			text = text.substring(1);
		}
		int point = text.indexOf('.');
		String whole = point < 0 ? text : text.substring(0, point);
		String fraction = point < 0 ? "" : text.substring(point + 1);
		if (!whole.matches("\\d*") || !fraction.matches("\\d*"))
			return false;
		// With scale 0 any decimal point is refused, even a trailing one such as "5.".
		if (point >= 0 && scale <= 0)
			return false;
		// With scale 2, "1.234" has a fraction of three digits and is refused.
		if (fraction.length() > scale && point >= 0)
			return false;
		// Sign and point are not counted: with precision 5, "123.45" counts 3 + 2 = 5 digits and
		// passes.
		return precision < 0 || whole.length() + fraction.length() <= precision;
	}
}
