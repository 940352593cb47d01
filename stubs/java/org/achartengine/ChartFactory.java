/*
 * Stand-in for AChartEngine's chart factory, a renderer that is not served here (see
 * stubs/README.md). Each chart intent opens GraphicalActivity and carries the chart's type, data
 * (dataset or category series), renderer and title; as in the library, data and renderer must
 * hold as many series (or categories) as series renderers.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.io.Serializable;

public class ChartFactory {
	public static final String TYPE = "type";
	public static final String DATA = "data";
	public static final String RENDERER = "renderer";
	public static final String TITLE = "title";

	public static Intent getBarChartIntent(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		check(dataset == null ? -1 : dataset.getSeriesCount(), renderer);
		return intent(context, "bar:" + type, dataset, renderer, "");
	}

	public static Intent getPieChartIntent(Context context, CategorySeries series, DefaultRenderer renderer, String title) {
		check(series == null ? -1 : series.getItemCount(), renderer);
		return intent(context, "pie", series, renderer, title);
	}

	public static Intent getLineChartIntent(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String title) {
		check(dataset == null ? -1 : dataset.getSeriesCount(), renderer);
		return intent(context, "line", dataset, renderer, title);
	}

	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		check(dataset == null ? -1 : dataset.getSeriesCount(), renderer);
		return new GraphicalView(context, "time:" + format, dataset, renderer);
	}

	private static void check(int seriesCount, DefaultRenderer renderer) {
		if (seriesCount < 0 || renderer == null || seriesCount != renderer.getSeriesRendererCount())
			throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
	}

	private static Intent intent(Context context, String type, Serializable data, DefaultRenderer renderer, String title) {
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(TYPE, type);
		intent.putExtra(DATA, data);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(TITLE, title);
		return intent;
	}
}
