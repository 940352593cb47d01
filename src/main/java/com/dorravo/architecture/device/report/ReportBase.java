package com.dorravo.architecture.device.report;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report for ZebraPrintHelper: its printing items (CpclLinePrint, Bitmap or PrintItemBitmap),
 * printed in the order they were put.
 */
public class ReportBase {

	/** Printable widths in dots at 203 dpi. */
	public enum PageWidth {
		TwoInchPrintWidth(384);

		private final int width;

		PageWidth(int width) {
			this.width = width;
		}

		public int getWidth() {
			return width;
		}
	}

	public Map<String, Object> printingItems = new LinkedHashMap<String, Object>();
}
