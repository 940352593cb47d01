/*
 * Gives number fields a numeric soft keyboard and key set, then passes each change that survives
 * the key check on to its DecimalDigitsInputFilter.
 */
package com.draterio.fndmob.android.system;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * The numeric keyboard and keys of a number field, with its DecimalDigitsInputFilter applied to
 * every change.
 */
public class DecimalDigitsKeyListener extends NumberKeyListener {

	private final DecimalDigitsInputFilter filter;

	public DecimalDigitsKeyListener(DecimalDigitsInputFilter filter) {
		this.filter = filter;
	}

	@Override
	protected char[] getAcceptedChars() {
		// The point is offered even when scale is 0; the number filter then refuses it.
		return (filter.isSigned() ? "0123456789.-" : "0123456789.").toCharArray();
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER | (filter.allowsDecimals() ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
				| (filter.isSigned() ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The key check returns null when every character is allowed, or the edit with the
		// disallowed characters removed.
		CharSequence accepted = super.filter(source, start, end, dest, dstart, dend);
		if (accepted != null) {
			source = accepted;
			start = 0;
			end = accepted.length();
		}
		// The number filter then checks what is left; its "" wins, and otherwise the key check's
		// answer stands (null when nothing was removed).
		CharSequence result = filter.filter(source, start, end, dest, dstart, dend);
		return result != null ? result : accepted;
	}
}
