/*
 * A mutable X/Y position in dots, rendered as "x y" inside other commands.
 */
package com.dorravo.architecture.device.zebra;

public class CpclFieldCoordinate
{
	 private double x;
     private double y;

    public CpclFieldCoordinate()
    {

    }
    /**
     * Assigns directly, so zero and negative values pass here although the setters reject them.
     */
    public CpclFieldCoordinate(double X, double Y)
    {
        x = X;
        y = Y;
    }

    public double getX() { return x; }
    /**
     * Values of 0 or below are ignored and the previous value is kept; for example, setX(-3)
     * leaves x unchanged.
     */
    public void setX(double value) { if (value > 0) x = value; }

    public double getY() { return y; }
    public void setY(double value) { if (value > 0) y = value; }

    public String getCommand() { return this.getX() + " " + this.getY(); }
}
