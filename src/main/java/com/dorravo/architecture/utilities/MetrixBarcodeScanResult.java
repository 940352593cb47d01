/*
 * Holds the text decoded from one barcode scan, fixed at construction.
 */
package com.dorravo.architecture.utilities;

public class MetrixBarcodeScanResult {
	private final String contents;

	public MetrixBarcodeScanResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
