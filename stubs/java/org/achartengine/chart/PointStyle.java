/*
 * Stand-in for AChartEngine, a chart renderer that is not served here (see stubs/README.md). It
 * keeps the series and renderers it is given.
 */
package org.achartengine.chart;

public enum PointStyle {
	X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
