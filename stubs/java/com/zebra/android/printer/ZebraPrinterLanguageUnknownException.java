/*
 * Stand-in for the Zebra printer SDK, a device that can't be had here (see stubs/README.md).
 */
package com.zebra.android.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
	public ZebraPrinterLanguageUnknownException(String message) {
		super(message);
	}
}
