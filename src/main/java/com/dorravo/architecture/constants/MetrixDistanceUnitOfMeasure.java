/*
 * Enum of four distance units, two metric and two imperial.
 */
package com.dorravo.architecture.constants;

public enum MetrixDistanceUnitOfMeasure {
    METERS, KILOMETERS, FEET, MILES
}
