package com.dorravo.architecture.utilities;

import java.text.Format;

public class MetrixFloatHelper {

	/** The database number formatted for the UI; a text that is no number is returned as it is. */
	public static String convertNumericFromDBToUI(String value, Format formatter) {
		if (MetrixStringHelper.isNullOrEmpty(value) || formatter == null || !MetrixStringHelper.isDouble(value))
			return value;
		return formatter.format(Double.parseDouble(value));
	}
}
