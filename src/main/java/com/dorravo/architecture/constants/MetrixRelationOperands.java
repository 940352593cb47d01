/*
 * Enum of three relation operands; ordinals run EQUALS, LEFT_OUTER, INNER.
 */
package com.dorravo.architecture.constants;

public enum MetrixRelationOperands {
        EQUALS,
        LEFT_OUTER,
        INNER;
}
