/*
 * Stand-in for AChartEngine, a chart renderer that is not served here (see stubs/README.md). It
 * keeps the settings it is given.
 */
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Margins, zoom, legend, grid, label text size and axes colour are kept, but nothing in this stub
 * draws with them, unlike AChartEngine, whose charts are drawn with these settings.
 */
public class DefaultRenderer implements Serializable {
	private int[] margins;
	private String chartTitle;
	private boolean zoomButtonsVisible;
	private boolean zoomEnabled;
	private float chartTitleTextSize;
	private float labelsTextSize;
	private boolean applyBackgroundColor;
	private float legendTextSize;
	private int backgroundColor;
	private int labelsColor;
	private boolean fitLegend;
	private boolean showGrid;
	private int axesColor;
	private final List<SimpleSeriesRenderer> seriesRenderers = new ArrayList<SimpleSeriesRenderer>();

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void setChartTitleTextSize(float textSize) {
		chartTitleTextSize = textSize;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setLabelsTextSize(float textSize) {
		labelsTextSize = textSize;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setLegendTextSize(float textSize) {
		legendTextSize = textSize;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setFitLegend(boolean fit) {
		fitLegend = fit;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}
}
