/*
 * Names four kinds of data object as enum constants.
 */
package com.draterio.fndmob.android.data;

public enum DataObjectType {
	APP_ENTITY,
	SYSTEM_ENTITY,
	VIEW,
	TABLE
}
