/*
 * Enum of three case options: upper, lower, or none.
 */
package com.dorravo.architecture.constants;

public enum MetrixControlCase {
    UPPER, LOWER, NONE
}
