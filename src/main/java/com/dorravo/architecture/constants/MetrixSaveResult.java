/*
 * Enum of three outcomes: one success and two error variants.
 */
package com.dorravo.architecture.constants;

public enum MetrixSaveResult {
		SUCCESSFUL, ERROR, ERROR_WITH_CONTINUE;
}
