/*
 * Subclass of DataField whose four constructors each pass their arguments unchanged to the
 * matching DataField constructor.
 */
package com.draterio.fndmob.android.designer;

import com.dorravo.architecture.utilities.DataField;

public class KeyDataField extends DataField {
	
	public KeyDataField(String key, String value) throws Exception {
		super(key, value);
	}
	
	public KeyDataField(String key, int value) {
		super(key, value);
	}

	public KeyDataField(String key, double value) {
		super(key, value);
	}

	public KeyDataField(String key, String value, String definition, String type) throws Exception {
		super(key, value, definition, type);
	}
}
