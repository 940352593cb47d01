/*
 * Stand-in for the Zebra printer SDK, a device that can't be had here (see stubs/README.md).
 */
package com.zebra.android.comm;

public interface ZebraPrinterConnection {
	void open() throws ZebraPrinterConnectionException;

	boolean isConnected();

	void close() throws ZebraPrinterConnectionException;

	void write(byte[] data) throws ZebraPrinterConnectionException;
}
