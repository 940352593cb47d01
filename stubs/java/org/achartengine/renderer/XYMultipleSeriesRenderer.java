/*
 * Stand-in for AChartEngine, a chart renderer that is not served here (see stubs/README.md). It
 * keeps the settings it is given.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

/**
 * Axis ranges, labels, limits, point size and titles are kept, but nothing in this stub reads
 * them, unlike AChartEngine, which lays out its axes with them.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private double xAxisMin;
	private double xAxisMax;
	private double yAxisMin;
	private double yAxisMax;
	private int xLabels;
	private int yLabels;
	private Paint.Align xLabelsAlign;
	private Paint.Align yLabelsAlign;
	private double[] panLimits;
	private double[] zoomLimits;
	private float axisTitleTextSize;
	private float pointSize;
	private String xTitle;
	private String yTitle;

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public void setXLabels(int labels) {
		xLabels = labels;
	}

	public void setYLabels(int labels) {
		yLabels = labels;
	}

	public void setXLabelsAlign(Paint.Align align) {
		xLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}

	public void setZoomLimits(double[] limits) {
		zoomLimits = limits;
	}

	public void setAxisTitleTextSize(float textSize) {
		axisTitleTextSize = textSize;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}
}
