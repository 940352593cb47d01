/*
 * Opens a chart screen for a chart definition using the AChartEngine library, picking a pie, bar
 * or line layout from the definition's type text. setupChart is the single public entry, and each
 * private builder follows the same path: copy the definition's values into a series or dataset,
 * style a renderer from its sizes and colours, ask ChartFactory for an Intent, and launch it
 * through MetrixActivityHelper only when one comes back. The class keeps no state between calls.
 */
package com.dorravo.architecture.managers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;

import com.dorravo.architecture.metadata.MetrixChartDef;
import com.dorravo.architecture.metadata.MetrixChartValue;
import com.dorravo.architecture.utilities.MetrixActivityHelper;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MetrixChartManager {

	/**
	 * Matches the type ignoring case, so "pie", "Pie" and "PIE" all reach the pie builder. Any
	 * other text, including an empty string, opens nothing. A null type throws
	 * NullPointerException at the first comparison.
	 */
	public static void setupChart(Activity ownerActivity, MetrixChartDef chartModel) {

		if (chartModel.type.compareToIgnoreCase("Pie") == 0)
			setupPieChart(ownerActivity, chartModel);
		else if (chartModel.type.compareToIgnoreCase("Bar") == 0)
			setupBarChart(ownerActivity, chartModel);
		else if (chartModel.type.compareToIgnoreCase("Line") == 0)
			setupLineChart(ownerActivity, chartModel);
	}

	private static void setupBarChart(Activity ownerActivity, MetrixChartDef chartModel) {

		// Starting at 0 pins the y axis floor at 0, and the ceiling becomes at least 1 even when
		// the list is empty or every value is negative. For values 3, 7 and 5, maxValue ends as 7
		// and the axis runs from 0 to 8.
		int maxValue = 0;
		CategorySeries series = new CategorySeries(chartModel.title);
		for (MetrixChartValue chartValue : chartModel.values) {
			series.add(chartValue.name, chartValue.value);
			if (chartValue.value > maxValue)
				maxValue = chartValue.value;
		}

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// The bars are drawn from the XY form of the category series, one point per value in list
		// order.
		dataset.addSeries(series.toXYSeries());

		XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
		multipleRenderer.setYAxisMin(0);
		// The axis reaches one unit past the largest value, so the tallest bar stays below the top
		// edge.
		multipleRenderer.setYAxisMax(maxValue + 1);
		multipleRenderer.setXAxisMin(0);
		// The x range grows with the value count, so three values give an axis from 0 to 3.
		multipleRenderer.setXAxisMax(chartModel.values.size());
		multipleRenderer.setZoomButtonsVisible(true);
		multipleRenderer.setZoomEnabled(true);
		multipleRenderer.setChartTitleTextSize(chartModel.titleTextSize);
		multipleRenderer.setLabelsTextSize(chartModel.labelTextSize);
		multipleRenderer.setApplyBackgroundColor(true);
		multipleRenderer.setLegendTextSize(chartModel.legendTextSize);
		multipleRenderer.setBackgroundColor(chartModel.backgroundColor);

		XYSeriesRenderer dataRenderer = new XYSeriesRenderer();
		dataRenderer.setDisplayChartValues(true);
		dataRenderer.setChartValuesTextSize(chartModel.labelTextSize);
		dataRenderer.setChartValuesSpacing(0.5f);
		multipleRenderer.addSeriesRenderer(dataRenderer);

		// The chart is drawn with the default grouping, which suits the single series built above.
		Intent intent = ChartFactory.getBarChartIntent(ownerActivity.getBaseContext(), dataset, multipleRenderer, BarChart.Type.DEFAULT);

		// When no Intent is returned, the method ends quietly without starting an activity.
		if (intent != null)
			MetrixActivityHelper.startNewActivity(ownerActivity, intent);
	}

	private static void setupPieChart(Activity ownerActivity, MetrixChartDef chartModel) {

		// The margins are fixed, whatever the number of slices or the text sizes.
		int[] margins = {20, 30, 15, 0};
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setMargins(margins);
		renderer.setChartTitle(chartModel.title);
		renderer.setZoomButtonsVisible(true);
		renderer.setZoomEnabled(true);
		renderer.setChartTitleTextSize(chartModel.titleTextSize);
		renderer.setLabelsTextSize(chartModel.labelTextSize);
		renderer.setApplyBackgroundColor(true);
		renderer.setLegendTextSize(chartModel.legendTextSize);
		renderer.setBackgroundColor(chartModel.backgroundColor);
		renderer.setLabelsColor(chartModel.labelColor);
		renderer.setFitLegend(true);

		CategorySeries series = new CategorySeries(chartModel.title);
		// Each value adds its own renderer in the same order as its series entry, so the nth slice
		// gets the nth value's colour. The two lists must stay in step.
		for (MetrixChartValue chartValue : chartModel.values) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(chartValue.color);
			renderer.addSeriesRenderer(r);
			series.add(chartValue.name, chartValue.value);
		}

		// The fixed text passed here is the chart activity's title, not the definition's title.
		Intent intent = ChartFactory.getPieChartIntent(ownerActivity.getBaseContext(), series, renderer, "Metrix Mobile");

		if (intent != null)
			MetrixActivityHelper.startNewActivity(ownerActivity, intent);
	}

	/**
	 * Unlike the bar chart, this one sets no axis ranges, title, background or legend size from
	 * the definition, so the library picks them.
	 */
	private static void setupLineChart(Activity ownerActivity, MetrixChartDef chartModel) {

		XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
		multipleRenderer.setLabelsTextSize(chartModel.labelTextSize);
		multipleRenderer.setShowGrid(true);
		multipleRenderer.setXLabelsAlign(Paint.Align.RIGHT);
		multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		// The four numbers are x-min, x-max, y-min and y-max. They stay fixed whatever the data,
		// so values above 40 lie outside the area a user can pan or zoom to.
		multipleRenderer.setPanLimits(new double[] {-10, 20, -10, 40});
		multipleRenderer.setZoomLimits(new double[] {-10, 20, -10, 40});

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		// one series and its renderer (in the value's colour) per value, placed at its position along the x axis
		int i = 0;
		for (MetrixChartValue chartValue : chartModel.values) {
			XYSeries seriesWood = new XYSeries(chartValue.name);
			// Each series holds a single point whose x is the value's list position, so the third
			// value sits at x = 2.
			seriesWood.add(i, chartValue.value);
			dataset.addSeries(seriesWood);
			XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(chartValue.color);
			multipleRenderer.addSeriesRenderer(seriesRenderer);
			i++;
		}

		Intent intent = ChartFactory.getLineChartIntent(ownerActivity.getBaseContext(), dataset, multipleRenderer, "Metrix Mobile");

		if (intent != null)
			MetrixActivityHelper.startNewActivity(ownerActivity, intent);
	}
}
