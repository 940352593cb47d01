/*
 * Fill patterns for CPCL drawing. FilledSolid sends 100, and the other patterns send 0 to 5.
 */
package com.dorravo.architecture.device.zebra;

public enum CpclDrawingPattern {
	FilledSolid(100),
    HorizontalLines(0),
    VerticalLines(1),
    RightRisingDiagonalLines(2),
    LeftRisingDiagonalLines(3),
    Squares(4),
    CrossHatch(5);

    private int pattern;

    CpclDrawingPattern(int c) {
        pattern = c;
    }

    public int getCode() {
        return pattern;
    }
}
