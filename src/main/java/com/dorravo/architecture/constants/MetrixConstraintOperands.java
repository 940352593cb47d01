/*
 * Enum of five comparison operands; declaration order fixes each ordinal.
 */
package com.dorravo.architecture.constants;

public enum MetrixConstraintOperands {
        EQUALS,
        NOT_EQUALS,
        LESS_THAN,
        GREATER_THAN,
        LIKE;

}
