/*
 * Stand-in for the Zebra printer SDK's printer factory (see stubs/README.md). The printer speaks
 * CPCL; an image is sent as a CPCL EG (expanded graphics) command, one bit a dot, dark dots set.
 */
package com.zebra.android.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

public class ZebraPrinterFactory {

	public static ZebraPrinter getInstance(final ZebraPrinterConnection connection) throws ZebraPrinterConnectionException, ZebraPrinterLanguageUnknownException {
		if (!connection.isConnected())
			throw new ZebraPrinterConnectionException("Connection is not open");
		final GraphicsUtil graphics = new GraphicsUtil() {
			public void printImage(Bitmap image, int x, int y, int width, int height, boolean insideFormat) throws ZebraPrinterConnectionException {
				Bitmap scaled = image.getWidth() == width && image.getHeight() == height ? image : Bitmap.createScaledBitmap(image, width, height, false);
				int rowBytes = (width + 7) / 8;
				StringBuilder command = new StringBuilder();
				if (!insideFormat)
					command.append("! 0 200 200 ").append(height).append(" 1\r\n");
				command.append("EG ").append(rowBytes).append(' ').append(height).append(' ').append(x).append(' ').append(y).append(' ');
				for (int row = 0; row < height; row++)
					for (int b = 0; b < rowBytes; b++) {
						int bits = 0;
						for (int bit = 0; bit < 8; bit++) {
							int column = b * 8 + bit;
							int pixel = column < width ? scaled.getPixel(column, row) : Color.WHITE;
							boolean dark = Color.alpha(pixel) > 127 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384;
							bits = bits << 1 | (dark ? 1 : 0);
						}
						command.append(String.format("%02X", bits));
					}
				command.append("\r\n");
				if (!insideFormat)
					command.append("PRINT\r\n");
				connection.write(command.toString().getBytes());
			}
		};
		return new ZebraPrinter() {
			public PrinterLanguage getPrinterControlLanguage() {
				// The stub always reports CPCL, unlike the Zebra SDK, whose factory asks the
				// connected printer for its language and throws
				// ZebraPrinterLanguageUnknownException when it cannot tell.
				return PrinterLanguage.CPCL;
			}

			public GraphicsUtil getGraphicsUtil() {
				return graphics;
			}
		};
	}
}
