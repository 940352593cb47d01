/*
 * Stand-in for AChartEngine, a chart renderer that is not served here (see stubs/README.md). It
 * keeps the settings it is given.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private boolean displayChartValues;
	private float chartValuesTextSize;
	private float chartValuesSpacing;
	private PointStyle pointStyle;
	private float lineWidth;
	private boolean fillPoints;

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	public void setChartValuesTextSize(float textSize) {
		chartValuesTextSize = textSize;
	}

	public void setChartValuesSpacing(float spacing) {
		chartValuesSpacing = spacing;
	}

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}
}
