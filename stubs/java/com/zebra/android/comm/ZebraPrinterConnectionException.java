/*
 * Stand-in for the Zebra printer SDK, a device that can't be had here (see stubs/README.md).
 */
package com.zebra.android.comm;

public class ZebraPrinterConnectionException extends Exception {
	public ZebraPrinterConnectionException(String message) {
		super(message);
	}
}
