package com.draterio.fndmob.android.system;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.dorravo.architecture.utilities.MetrixDateTimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Utility Class for IFS Charts Control
 * 
 * Uses AChartEngine for rendering charts.
 *
 */
public class IfsChartManager {

    public enum graphTypeEnum {
        line,
        bar,
        pie
    }

    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer renderer;
    private XYSeriesRenderer xySeriesRenderer;
    private graphTypeEnum graphType;
    private Context activity;

    /**
     * Default Constructor
     * 
     * @param activiy
     * @param type
     */
    public IfsChartManager(Activity activiy, graphTypeEnum type) {
        super();
        this.activity = activiy;
        if (type == graphTypeEnum.line) {
            this.graphType = graphTypeEnum.line;
        }
    }

    /**
     * Setting up the configuration related to adding the X and Y.
     * 
     */
    public void setupChart(String chartTitle, String xTitle, String yTitle, ChartValueContainer xAxisMin, ChartValueContainer xAxisMax) {

        // Each call replaces the renderer and drops any series renderers added before it, so call
        // this before setupXYSeriesRenderer, which adds to this renderer.
        renderer = new XYMultipleSeriesRenderer();

        renderer.setAxisTitleTextSize(20);
        renderer.setChartTitleTextSize(25);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        renderer.setPointSize(8);
        renderer.setZoomEnabled(true);
        renderer.setChartTitle(chartTitle);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setShowGrid(true);
        renderer.setAxesColor(Color.DKGRAY);
        renderer.setLabelsColor(Color.LTGRAY);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.BLACK);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);

        Date xDateValue = xAxisMin.xDateValue;
        Date xDateValue1 = xAxisMax.xDateValue;

        // AChartEngine reads the margins as top, left, bottom, right, in pixels.
        renderer.setMargins(new int[] { 20, 30, 15, 0 });
    }

    /**
     * Setup the individual renderer for a series measurement.
     * 
     * If we have more than ONE line to draw, we need separate x Y series renderers.
     * 
     */
    public void setupXYSeriesRenderer() {
        // Each call adds one more series renderer. AChartEngine needs exactly one per series in
        // the dataset.
        xySeriesRenderer = new XYSeriesRenderer();
        xySeriesRenderer.setColor(Color.GREEN);
        xySeriesRenderer.setPointStyle(PointStyle.CIRCLE);
        xySeriesRenderer.setLineWidth(3);
        xySeriesRenderer.setFillPoints(true);
        xySeriesRenderer.setDisplayChartValues(true);
        renderer.addSeriesRenderer(xySeriesRenderer);
    }

    /**
     * Dynamically add X and Y accumulated values into one set of values
     * 
     * @param table
     */
    public XYMultipleSeriesDataset setupTimeseriesDataset(List<ChartValueContainer> table) {

        // Construct the seriesDataSet
        dataset = new XYMultipleSeriesDataset();

        // Each call builds a new dataset that holds only this one series. An empty table gives a
        // series with no points, and a null table throws.
        TimeSeries series = new TimeSeries("Reg. date vs last Val");
        for (ChartValueContainer containerVal : table) {
            Date d = containerVal.xDateValue;
            // The date is stored on the x axis as its epoch milliseconds.
            series.add(d, containerVal.yDoubleValue);
        }

        dataset.addSeries(series);
        return dataset;
    }

    /**
     * This will return the View of the Chart.
     * 
     * @return
     */
    public GraphicalView executeChart() {

        // X axis labels use the application's date format.
        String xAxisFormat = ((SimpleDateFormat) MetrixDateTimeHelper.getDateTimeFormat("date_format")).toPattern();

        // Call setupChart, setupXYSeriesRenderer and setupTimeseriesDataset first. AChartEngine
        // rejects a null dataset or renderer, and a series count that differs from the renderer
        // count. The format cast fails if the helper returns a DateFormat that is not a
        // SimpleDateFormat.
        return ChartFactory.getTimeChartView(activity, dataset, renderer, xAxisFormat);
    }

    /**
     * Container class to be able to store xDate AND a yDouble into one variable
     * 
     *
     */
    public class ChartValueContainer {

        /**
         * This is an inner class, so each instance needs an enclosing manager, as in manager.new
         * ChartValueContainer().
         */
        public Date xDateValue;
        public double yDoubleValue;

    }

}
