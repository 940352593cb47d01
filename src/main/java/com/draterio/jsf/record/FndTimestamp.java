/*
 * Wraps a java.util.Date as a TIMESTAMP record attribute and converts it to and from text, using
 * formats from FndContext, and to and from java.sql.Timestamp for database binding and reading.
 * Parsing tries the current timestamp format first and the XML timestamp format second. Comparison
 * puts set values before null ones. The create-condition methods build query conditions either
 * against literal Timestamps or against other timestamp attributes.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FndTimestamp extends FndAbstractDate {

    public FndTimestamp() {
        super(FndAttributeType.TIMESTAMP);
    }

    public FndTimestamp(String name) {
        super(FndAttributeType.TIMESTAMP, name);
    }

    public FndTimestamp(String name, Date value) {
        super(FndAttributeType.TIMESTAMP, name, value);
    }

    /**
     * The meta-based super constructor takes no type, so the type is set to TIMESTAMP afterwards.
     */
    public FndTimestamp(FndAttributeMeta meta) {
        super(meta);
        setType(FndAttributeType.TIMESTAMP);
    }

    public FndTimestamp(FndAttributeMeta meta, Timestamp value) {
        super(meta, value);
        setType(FndAttributeType.TIMESTAMP);
    }

    /**
     * Lets the base class build a fresh attribute of this same class from metadata.
     */
    @Override
    protected FndAttribute newAttribute(FndAttributeMeta meta) {
        return new FndTimestamp(meta);
    }

    public Date getValue() {
        return (Date) internalGetValue();
    }

    public Date getValue(Date defaultValue) {
        return !isNull() ? getValue() : defaultValue;
    }

    public void setValue(Date value) {
        internalSetValue(value);
    }

    /**
     * Helper. Sets the value from an other instance.
     */
    public void setValue(FndTimestamp field) {
        setValue(field.getValue());
    }

    public void assign(FndTimestamp from) throws SystemException {
        super.assign(from);
    }

    /**
     * Returns null, not an empty string, when no value is held; otherwise it formats with the
     * format current in FndContext.
     */
    public String toString() {
        String result;
        if (value != null) {
            SimpleDateFormat timestampFormat = FndContext.getCurrentTimestampFormat();
            result = toString(timestampFormat);
        } else {
            result = null;
        }
        return result;
    }

    public String toString(SimpleDateFormat timestampFormat) {
        return timestampFormat.format(getValue());
    }

    /**
     * A value that matches neither format throws the ParseException from the second, XML-format
     * attempt.
     */
    public void parseString(String value) throws ParseException {
        try {
            parseString(value, FndContext.getCurrentTimestampFormat());
        } catch (ParseException e) {
            parseString(value, FndContext.getCurrentXMLTimestampFormat());
        }
    }

    private void parseString(String value, SimpleDateFormat timestampFormat) throws ParseException {
        try {
            // A null or empty string clears the value, and the attribute is still marked set and
            // existent.
            if ((value != null) && (value.length() != 0)) {
                this.value = timestampFormat.parse(value);
            } else {
                this.value = null;
            }
            set();
            setExistent();
        } catch (java.text.ParseException e) {
            // Wraps the java.text exception, filling &1 with the raw text, &2 with the parent
            // record name and &3 with the attribute name.
            throw new ParseException(e,
                    "ILLEGALTIMEVALUE: Illegal timestamp value (&1) for attribute &2.&3", value, getParentRecord().getName(),
                    getName());
        }
    }

    /**
     * Null values sort last: if this is set and attr is null the result is -1, and the reverse
     * gives 1. Any attribute that is not an FndTimestamp also yields 1, and comparing an attribute
     * with itself yields 0 without reading any value.
     */
    public int compareTo(FndAttribute attr) {
        int result = 0;

        if (this == attr) {
            result = 0;
        } else if (attr instanceof FndTimestamp) {
            if (isNull() && attr.isNull()) {
                result = 0;
            } else if (!isNull() && !attr.isNull()) {
                result = getValue().compareTo(((FndTimestamp) attr).getValue());
            } else if (!isNull()) {
                result = -1;
            } else {
                result = 1;
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * A null value still carries the column name and the TIMESTAMP SQL type, so it can be bound as
     * a typed NULL. A set value is converted to java.sql.Timestamp through its millisecond time.
     */
    protected FndSqlValue toFndSqlValue() {
        FndSqlValue value;
        if (isNull()) {
            value = new FndSqlValue(getName(), getSqlType());
            value.setNull();
        } else {
            value = new FndSqlValue(getName(), new Timestamp(getValue().getTime()));
        }
        return value;
    }

    /**
     * When the column is SQL NULL the current value is left unchanged; otherwise the Timestamp
     * becomes a plain Date with the same milliseconds.
     */
    protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
        Timestamp ts = data.getTimestamp(colNr);
        if (ts != null) {
            setValue(new Date(ts.getTime()));
        }
    }

    protected FndSqlType getSqlType() {
        return FndSqlType.TIMESTAMP;
    }

    /**
     * These overloads take java.sql.Timestamp literals and pass them to the generic base-class
     * builders.
     */
    public FndSimpleCondition createBetweenCondition(Timestamp value1, Timestamp value2) {
        return super.createBetweenCondition(value1, value2);
    }

    public FndSimpleCondition createEqualCondition(Timestamp value) {
        return super.createEqualCondition(value);
    }

    public FndSimpleCondition createGreaterThanCondition(Timestamp value) {
        return super.createGreaterThanCondition(value);
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition(Timestamp value) {
        return super.createGreaterThanOrEqualCondition(value);
    }

    public FndSimpleCondition createLessThanCondition(Timestamp value) {
        return super.createLessThanCondition(value);
    }

    public FndSimpleCondition createLessThanOrEqualCondition(Timestamp value) {
        return super.createLessThanOrEqualCondition(value);
    }

    public FndSimpleCondition createNotEqualCondition(Timestamp value) {
        return super.createNotEqualCondition(value);
    }

    /**
     * These overloads compare against another timestamp attribute; only BETWEEN uses a second
     * operand, and the others pass null.
     */
    public FndSimpleCondition createBetweenCondition(FndTimestamp attr1, FndTimestamp attr2) {
        return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, attr1, attr2);
    }

    public FndSimpleCondition createEqualCondition(FndTimestamp attr) {
        return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
    }

    public FndSimpleCondition createGreaterThanCondition(FndTimestamp attr) {
        return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, attr, null);
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition(FndTimestamp attr) {
        return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, attr, null);
    }

    public FndSimpleCondition createLessThanCondition(FndTimestamp attr) {
        return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, attr, null);
    }

    public FndSimpleCondition createLessThanOrEqualCondition(FndTimestamp attr) {
        return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, attr, null);
    }

    public FndSimpleCondition createNotEqualCondition(FndTimestamp attr) {
        return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
    }

    /**
     * Clones the Date so that the copy and the original do not share one mutable object.
     */
    @Override
    protected Object cloneValue() throws CloneNotSupportedException {
        return !isNull() ? getValue().clone() : null;
    }

    /**
     * Builds an attribute without a name and parses the text into it, using the same two-format
     * fallback.
     */
    public static FndTimestamp valueOf(String value) throws ParseException {
        FndTimestamp attr = new FndTimestamp();
        attr.parseString(value);
        return attr;
    }
}
