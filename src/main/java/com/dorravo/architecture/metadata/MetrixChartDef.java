package com.dorravo.architecture.metadata;

import java.util.ArrayList;

/**
 * A chart for MetrixChartManager: its type (Pie, Bar or Line), title, values, text sizes and
 * colours.
 */
public class MetrixChartDef {
	public String type;
	public String title;
	public ArrayList<MetrixChartValue> values = new ArrayList<MetrixChartValue>();
	public float titleTextSize;
	public int labelTextSize;
	public float legendTextSize;
	public int backgroundColor;
	public int labelColor;
}
