/*
 * Rotation choices whose codes are degree counts; CpclGraphicsCommand adds the "V" prefix only for
 * 90.
 */
package com.dorravo.architecture.device.zebra;

/** Orientation of expanded graphics. */
public enum CpclGraphicsOrientation {
    _0_Degrees(0),

    _90_Degrees(90);

    private int degree;

    CpclGraphicsOrientation(int c) {
        degree = c;
    }

    public int getCode() {
        return degree;
    }
}
