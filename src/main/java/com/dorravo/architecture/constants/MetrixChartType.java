/*
 * Three string constants whose values are single capitalised words.
 */
package com.dorravo.architecture.constants;

public class MetrixChartType {
    public static final String BAR = "Bar";
    public static final String LINE = "Line";
    public static final String PIE = "Pie";
}
