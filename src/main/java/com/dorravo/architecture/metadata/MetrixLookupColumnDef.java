/*
 * Describes one column of a lookup: its name, an optional control id, a uniqueness mode, a flag to
 * always hide it and an optional text formatter. Every constructor sets controlId, using 0 when
 * none is given. Fields a constructor does not receive keep their defaults.
 */
package com.dorravo.architecture.metadata;

import java.text.Format;

public class MetrixLookupColumnDef
{
    public String columnName;
    public int controlId;
    /**
     * Only the constructor that takes a UNIQUENESS sets this; every other constructor leaves it
     * null.
     */
    public UNIQUENESS uniqueness;
    /**
     * The no-arg constructor leaves this null. The other constructors set it to false unless a
     * value is passed.
     */
    public Boolean alwaysHide;
    /**
     * The formatter is null unless a constructor that takes a Format is used.
     */
    public Format formatter;

    public MetrixLookupColumnDef()
    {
        this.controlId = 0;
    }

    public MetrixLookupColumnDef(String columnName)
    {
        this.columnName = columnName;
        this.controlId = 0;
        this.alwaysHide = false;
    }

    public MetrixLookupColumnDef(String columnName, Format formatter)
    {
        this.columnName = columnName;
        this.controlId = 0;
        this.alwaysHide = false;
        this.formatter = formatter;
    }

    public MetrixLookupColumnDef(String columnName, Boolean alwaysHide)
    {
        this.columnName = columnName;
        this.controlId = 0;
        this.alwaysHide = alwaysHide;
    }

    public MetrixLookupColumnDef(String columnName, Boolean alwaysHide, Format formatter)
    {
        this.columnName = columnName;
        this.controlId = 0;
        this.alwaysHide = alwaysHide;
        this.formatter = formatter;
    }

    public MetrixLookupColumnDef(String columnName, int controlId)
    {
        this.columnName = columnName;
        this.controlId = controlId;
        this.alwaysHide = false;
    }

    public MetrixLookupColumnDef(String columnName, int controlId, Format formatter)
    {
        this.columnName = columnName;
        this.controlId = controlId;
        this.alwaysHide = false;
        this.formatter = formatter;
    }

    public MetrixLookupColumnDef(String columnName, int controlId, Boolean alwaysHide)
    {
        this.columnName = columnName;
        this.controlId = controlId;
        this.alwaysHide = alwaysHide;
    }

    public MetrixLookupColumnDef(String columnName, int controlId, Boolean alwaysHide, Format formatter)
    {
        this.columnName = columnName;
        this.controlId = controlId;
        this.alwaysHide = alwaysHide;
        this.formatter = formatter;
    }

    public MetrixLookupColumnDef(String columnName, int controlId, UNIQUENESS uniqueness)
    {
        this.columnName = columnName;
        this.controlId = controlId;
        this.uniqueness = uniqueness;
        this.alwaysHide = false;
    }

    /**
     * These are the two uniqueness modes a lookup column can take.
     */
    public enum UNIQUENESS
    {
        DISTINCT, ALL
    }

    /**
     * The "Display" entry reports the hide flag, printing true only when alwaysHide is
     * Boolean.TRUE, so both null and false print "false". For column "X" with the flag set, the
     * output is "Column Name: X, Display: true".
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Column Name: ");
        sb.append(this.columnName);
        sb.append(", Display: ");
        if (Boolean.TRUE.equals(this.alwaysHide))
            sb.append("true");
        else
            sb.append("false");

        return sb.toString();
    }
}
