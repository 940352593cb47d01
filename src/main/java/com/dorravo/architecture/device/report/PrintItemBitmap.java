package com.dorravo.architecture.device.report;

import android.graphics.Bitmap;

/**
 * A bitmap printing item with the width and height to print it at.
 */
public class PrintItemBitmap {
	private final Bitmap item;
	public int width;
	public int height;

	public PrintItemBitmap(Bitmap item, int width, int height) {
		this.item = item;
		this.width = width;
		this.height = height;
	}

	public Bitmap getItem() {
		return item;
	}
}
