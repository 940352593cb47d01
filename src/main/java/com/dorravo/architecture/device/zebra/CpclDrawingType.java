/*
 * Drawing kinds, whose codes index CpclDrawingItem's name table.
 */
package com.dorravo.architecture.device.zebra;

public enum CpclDrawingType {
	Box(0),
	Line(1),
    InverseLine(2);

	private int type;
	CpclDrawingType(int c) {
        type = c;
    }

	public int getCode() {
        return type;
    }
}
