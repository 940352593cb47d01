package com.dorravo.architecture.metadata;

/**
 * One value of a MetrixChartDef: its name, value and colour.
 */
public class MetrixChartValue {
	public String name;
	public int value;
	public int color;

	public MetrixChartValue(String name, int value, int color) {
		this.name = name;
		this.value = value;
		this.color = color;
	}
}
