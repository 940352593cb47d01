/*
 * Checks that CPCL labels and line-print jobs turn their settings into the exact CRLF-terminated
 * command text held in their print buffer.
 */
package com.dorravo.architecture.device.zebra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CpclConversionTest {

	/**
	 * Decodes only the first printByteDataCount bytes as Windows-1252, so any unused tail of the
	 * byte array is left out of the compared text.
	 */
	private static String text(PrintData data) throws Exception {
		return new String(data.printByteData, 0, data.printByteDataCount, "Cp1252");
	}

	@Test
	public void labelConvertsToItsCpclText() throws Exception {
		CpclLabel label = new CpclLabel();
		label.addTextItem(CpclTextOrientation.values()[0], "4", 0, 30, 40, "Hello");
		label.addBarcodeItem(CpclBarcodeItem.Symbology.C128, CpclBarcodeOrientation.values()[0], 1, 1, 50, 30, 90, "12345");
		label.convertToBytes();
		assertEquals("! 0.0 200 200 100.0 1\r\nTEXT 4 0 30.0 40.0 Hello\r\n"
				+ "BARCODE 128 1.0 1 50.0 30.0 90.0 12345\r\nFORM\r\nPRINT\r\n", text(label.printData));
	}

	@Test
	public void linePrintCarriesItsTimeoutAndUnitCommands() throws Exception {
		CpclLinePrint job = new CpclLinePrint();
		job.setLpTimeoutIn125MsIncrements(8);
		job.setLpTimeoutInOneMsIncrements(2000);
		job.setUnitOfMeasure(2);
		job.convertToBytes();
		// The one-millisecond timeout of 2000 is expected as 16, the same unit as the 125 ms
		// setter (2000 / 125 = 16).
		assertEquals("! U1 SETLP-TIMEOUT 8\r\n! U1 SETLP-TIMEOUT 16\r\n! U1 IN-CENTIMETERS\r\n", text(job.printData));
	}
}
