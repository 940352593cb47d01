/*
 * Stand-in for the Zebra printer SDK's Bluetooth connection (see stubs/README.md). A printer is a
 * file named by its address in the folder that the system property zebra.printers names (by
 * default zebra-printers in the temporary folder): an address opens only while its file exists,
 * and what is written to the connection is appended to that file, where it can be read back.
 */
package com.zebra.android.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BluetoothPrinterConnection implements ZebraPrinterConnection {
	private final String macAddress;
	private OutputStream out;

	public BluetoothPrinterConnection(String macAddress) {
		this.macAddress = macAddress;
	}

	public static File printerFile(String macAddress) {
		File folder = new File(System.getProperty("zebra.printers", new File(System.getProperty("java.io.tmpdir"), "zebra-printers").getPath()));
		return new File(folder, macAddress);
	}

	public void open() throws ZebraPrinterConnectionException {
		File printer = macAddress == null || macAddress.isEmpty() ? null : printerFile(macAddress);
		if (printer == null || !printer.isFile())
			throw new ZebraPrinterConnectionException("Could not connect to device: " + macAddress);
		try {
			out = new FileOutputStream(printer, true);
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException(e.getMessage());
		}
	}

	public boolean isConnected() {
		return out != null;
	}

	public void close() throws ZebraPrinterConnectionException {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException(e.getMessage());
		} finally {
			out = null;
		}
	}

	public void write(byte[] data) throws ZebraPrinterConnectionException {
		if (out == null)
			throw new ZebraPrinterConnectionException("Connection is not open");
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new ZebraPrinterConnectionException(e.getMessage());
		}
	}

	public String getFriendlyName() {
		return "Zebra " + macAddress;
	}
}
