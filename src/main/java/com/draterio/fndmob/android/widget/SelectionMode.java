/*
 * Holds two integer constants, 0 for create mode and 1 for open mode.
 */
package com.draterio.fndmob.android.widget;

public class SelectionMode {
	public final static int MODE_CREATE = 0;
	public final static int MODE_OPEN = 1;
}
