/*
 * Enum of five layout names, each spelled out as column and row counts.
 */
package com.dorravo.architecture.constants;

public enum MetrixLookupFormat {
    OneColumnTwoRows, OneColumnThreeRows, TwoColumnsThreeRows, TwoColumnsFourRows, TwoColumnsFourRowsPlusOne;
}
