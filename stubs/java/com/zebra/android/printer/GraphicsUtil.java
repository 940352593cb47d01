/*
 * Stand-in for the Zebra printer SDK, a device that can't be had here (see stubs/README.md).
 */
package com.zebra.android.printer;

import android.graphics.Bitmap;

import com.zebra.android.comm.ZebraPrinterConnectionException;

public interface GraphicsUtil {
	void printImage(Bitmap image, int x, int y, int width, int height, boolean insideFormat) throws ZebraPrinterConnectionException;
}
