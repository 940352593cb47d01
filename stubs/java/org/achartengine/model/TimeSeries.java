/*
 * Stand-in for AChartEngine, a chart renderer that is not served here (see stubs/README.md). It
 * keeps the series and renderers it is given.
 */
package org.achartengine.model;

import java.util.Date;

/** A series whose x values are dates, kept as their epoch milliseconds. */
public class TimeSeries extends XYSeries {
	public TimeSeries(String title) {
		super(title);
	}

	public void add(Date x, double y) {
		add(x.getTime(), y);
	}
}
