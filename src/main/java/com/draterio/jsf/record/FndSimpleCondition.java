/*
 * Builds and parses the query condition record "__SIMPLE", which compares one attribute of an
 * owner record against values or against other attributes. The three building constructors add a
 * NAME text holding the base attribute's name and a cloned operator. They then add either VALUE
 * attributes (one value, or a list counted by #VALUES) or OPERAND/OPERAND2 texts holding other
 * attributes' names, clear the dirty flags and put the record in QUERY_RECORD state. parseBuffer
 * rebuilds the same layout from a token stream. The NVL and SOUNDEX setters then mark matching
 * NAME, OPERAND or OPERAND2 attributes, or the VALUE attributes, through their state string.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsRuntimeException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.record.serialization.FndTokenReader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * A simple condition consisting of name, operator and one or more values, or of name, operator and operands.
 */

public class FndSimpleCondition extends FndCondition {
    /**
     * The NVL state is this prefix followed by the formatted replacement value; for example
     * setNvlFunction(intAttr, 5) sets the state "__NVL=5".
     */
    private static final String NVL_FUNCTION = "__NVL=";
    private static final String SOUNDEX_FUNCTION = "__SOUNDEX";

    /**
     * These metas are static and shared by every instance, so all simple conditions have the
     * record name "__SIMPLE" and the same attribute names.
     */
    private static final FndRecordMeta viewMeta = new FndRecordMeta("__SIMPLE");
    private static final FndAttributeMeta nameMeta = new FndAttributeMeta("NAME");
    private static final FndAttributeMeta nValuesMeta = new FndAttributeMeta("#VALUES");
    private static final FndAttributeMeta operandMeta = new FndAttributeMeta("OPERAND");
    private static final FndAttributeMeta operand2Meta = new FndAttributeMeta("OPERAND2");

    /**
     * Only parseBuffer sets these two fields, from the OPERATOR and #VALUES attributes it has
     * already read, and only parseBuffer reads them.
     */
    private transient boolean isLikeOperator;
    private transient int valueCount;

    protected FndSimpleCondition(FndAttribute base, FndQueryOperator oper, Object value) {
	super(false, viewMeta);
	// The VALUE attribute is made by base.newAttribute with base's type, so the value is held in
	// the same attribute class as the attribute it is compared with.
	FndAttribute val = base.newAttribute(new FndAttributeMeta(base.getType(), "VALUE"));
	val.internalSetValue(value);
	val.setDirty(false);
	try {
	    FndText name = new FndText(nameMeta);
	    name.setValue(base.getName());
	    add(name);
	    try {
		oper = (FndQueryOperator) oper.clone(); // prevent oper from being added to two records
		oper.setExistent();
		add(oper);
	    } catch (CloneNotSupportedException ex) {
		// bug in FndQueryOperator
	    }
	    name.setDirty(false);
	    oper.setDirty(false);
	} catch (ApplicationException ex) {
	    // The checked ApplicationException from setting the name is rethrown unchecked, so the
	    // constructor declares no exception.
	    throw new IfsRuntimeException(ex, "SIMPLECONDCONSTR:Failed creating simple condition");
	}
	// The resulting attribute order is NAME, operator, VALUE.
	add(val);
	setState(FndRecordState.QUERY_RECORD);
    }

    protected FndSimpleCondition(FndAttribute base, FndQueryOperator oper, ArrayList<Object> valueList) {
	super(false, viewMeta);
	FndAttributeMeta valueMeta = new FndAttributeMeta(base.getType(), "VALUE");
	FndText name = new FndText(nameMeta);
	add(name);
	try {
	    oper = (FndQueryOperator) oper.clone(); // prevent oper from being added to two records
	    oper.setExistent();
	    add(oper);
	} catch (CloneNotSupportedException ex) {
	    // bug in FndQueryOperator
	}
	name.setDirty(false);
	oper.setDirty(false);
	try {
	    name.setValue(base.getName());
	} catch (ApplicationException ex) {
	    throw new IfsRuntimeException(ex, "SIMPLECONDCONSTR:Failed creating simple condition");
	}
	// For a list, #VALUES holds the list size and is followed by one VALUE per element in
	// iteration order; a list of three values gives #VALUES=3 and then three VALUE attributes,
	// while an empty list gives #VALUES=0 and no VALUE.
	if (valueList != null) {
	    FndInteger nValues = new FndInteger(nValuesMeta);
	    nValues.setValue(valueList.size());
	    add(nValues);
	    nValues.setDirty(false);

	    java.util.Iterator<Object> iter = valueList.iterator();
	    while (iter.hasNext()) {
		FndAttribute val = base.newAttribute(valueMeta);
		val.internalSetValue(iter.next());
		add(val);
		val.setDirty(false);
	    }
	} else {
	    // create a single attribute with null value
	    FndAttribute val = base.newAttribute(valueMeta);
	    val.internalSetValue(null);
	    add(val);
	    val.setDirty(false);

	    // With a null list, the single null VALUE comes before #VALUES, and #VALUES gets no value.
	    FndInteger nValues = new FndInteger(nValuesMeta);
	    add(nValues);
	    nValues.setDirty(false);
	}
	setState(FndRecordState.QUERY_RECORD);
    }

    /**
     * This form stores the names of attr and the optional attr2 as OPERAND and OPERAND2 texts and
     * adds no VALUE attribute.
     */
    protected FndSimpleCondition(FndAttribute base, FndQueryOperator oper, FndAttribute attr, FndAttribute attr2) {
	super(false, viewMeta);
	try {
	    FndText name = new FndText(nameMeta);
	    name.setValue(base.getName());

	    FndText operand = new FndText(operandMeta);
	    operand.setValue(attr.getName());

	    add(name);
	    try {
		FndQueryOperator operator = (FndQueryOperator) oper.clone(); // prevent oper from being added to two records
		operator.setExistent();
		add(operator);
	    } catch (CloneNotSupportedException cne) {
		// bug in FndQueryOperator
	    }
	    add(operand);
	    name.setDirty(false);
	    operand.setDirty(false);

	    if (attr2 != null) {
		FndText operand2 = new FndText(operand2Meta);
		operand2.setValue(attr2.getName());
		add(operand2);
		operand2.setDirty(false);
	    }

	} catch (ApplicationException ex) {
	    throw new IfsRuntimeException(ex, "SIMPLECONDCONSTR:Failed creating simple condition");
	}
	setState(FndRecordState.QUERY_RECORD);
    }

    /**
     * newInstance uses this empty constructor, and parseBuffer then fills the new instance.
     */
    protected FndSimpleCondition() {
	super(false, viewMeta);
    }

    /**
     * Only conditions that have an OPERAND attribute count as attribute-to-attribute comparisons,
     * whether built by the four-argument constructor or parsed.
     */
    public boolean isAttributeAttributeCondition() {
	return (getAttribute(operandMeta.getName()) != null);
    }

    @Override
    public FndAbstractRecord newInstance() {
	return new FndSimpleCondition();
    }

    /**
     * Parses the attributes of this condition from the stream.
     */
    @Override
    public void parseBuffer(FndTokenReader stream) throws ParseException {
	FndAttributeMeta meta;
	FndAttribute base = null;
	char ch = stream.getDelimiter();
	while (ch != '\u001a') {
	    FndAttribute attribute = null;
	    String name = null;
	    if (ch == '\u0018') { // name follows
		name = stream.getToken();
		ch = stream.getDelimiter();
	    }
	    if (ch == '\u0017') { // type follows
		String typeString = stream.getToken();
		FndAttributeType type = FndAttributeType.toAttributeType(typeString);
		// This check relies on NAME, OPERATOR and #VALUES coming earlier in the stream than the
		// VALUE entries, because those three set base, isLikeOperator and valueCount.
		if ("VALUE".equals(name) && (base != null) && !(isLikeOperator && valueCount == 2)) {
		    // VALUE attributes are created from base to get the correct type,
		    // except for like operators with two values
		    attribute = base.newAttribute(base.getMeta());
		} else if (type != null) {
		    attribute = newFndAttribute(type, name);
		} else {
		    // An unrecognised type leaves attribute null, so the next delimiter is read here and
		    // handled by the state and marker branch below.
		    ch = stream.getDelimiter();
		}
		if (attribute instanceof FndText && "LPT".equals(typeString)) {
		    ((FndText) attribute).setLengthPrefixed();
		} else if (attribute instanceof FndAlpha && "LPA".equals(typeString)) {
		    ((FndAlpha) attribute).setLengthPrefixed();
		}
	    }
	    if (attribute != null) {
		attribute.parse(stream);
		if ("NAME".equals(attribute.getName())) {
		    // The text of NAME is looked up in the owner record, and a VALUE-named attribute of
		    // that type becomes the template for later values; with no owner, base stays null and
		    // each VALUE takes its type from the stream.
		    FndAbstractRecord owner = findOwnerRecord();
		    if (owner != null) {
			base = (FndAttribute) owner.getAttribute(attribute.toString());
			meta = new FndAttributeMeta(base.getType(), "VALUE");
			base = base.newAttribute(meta);
		    }
		}
		if ("OPERATOR".equals(attribute.getName())) {
		    isLikeOperator = FndQueryOperator.isLikeOperator((FndAlpha) attribute);
		}
		if ("#VALUES".equals(attribute.getName())) {
		    valueCount = (int) ((FndInteger) attribute).longValue(0);
		}
		add(attribute);
	    } else {
		String state;
		if (ch == '\u0016') { // state follows
		    state = stream.getToken();
		    ch = stream.getDelimiter();
		} else {
		    state = null;
		}

		switch (ch) {
		case '\u0013': {
		    FndAttribute attribute2 = new FndAttribute(FndAttributeType.UNKNOWN, name);
		    attribute2.setState(state);
		    attribute2.setExistent();
		    add(attribute2);
		    break;
		}
		case '\u0014': {
		    FndAttribute attribute2 = new FndAttribute(FndAttributeType.UNKNOWN, name);
		    attribute2.setState(state);
		    attribute2.setExistent();
		    add(attribute2);
		    break;
		}
		case '\u0015': {
		    FndAttribute attribute2 = new FndAttribute(FndAttributeType.UNKNOWN, name, stream.getToken());
		    attribute2.setState(state);
		    add(attribute2);
		    break;
		}
		case '\u001b':
		    break;
		default:
		    throw new ParseException("Expecting '*', '=' or '(' but found character code " + (int) ch);
		}
	    }
	    ch = stream.getDelimiter();
	}
    }

    protected void protectedSetNvlFunction(FndAttribute attr, String value) throws SystemException {
	// The function is recorded in the state of the NAME, OPERAND or OPERAND2 attribute whose text
	// equals attr's name.
	FndAttribute attribute = findAttribute(attr);
	attribute.setState(NVL_FUNCTION + value);
    }

    public void setNvlFunction(FndInteger attr, long value) throws SystemException {
	protectedSetNvlFunction(attr, String.valueOf(value));
    }

    public void setNvlFunction(FndNumber attr, double value) throws SystemException {
	protectedSetNvlFunction(attr, String.valueOf(value));
    }

    public void setNvlFunction(FndDecimal attr, BigDecimal value) throws SystemException {
	protectedSetNvlFunction(attr, String.valueOf(value));
    }

    public void setNvlFunction(FndAbstractString attr, String value) throws SystemException {
	protectedSetNvlFunction(attr, value);
    }

    public void setNvlFunction(FndBoolean attr, boolean value) throws SystemException {
	// FndBooleanString attributes use their own database string for the value; every other boolean
	// uses "1" or "0".
	if (attr instanceof FndBooleanString) {
	    protectedSetNvlFunction(attr, ((FndBooleanString) attr).toDatabaseString(value));
	} else {
	    protectedSetNvlFunction(attr, value ? "1" : "0");
	}
    }

    public void setNvlFunction(FndDate attr, Date value) throws SystemException {
	// Dates, times and timestamps are formatted with the format that FndContext supplies at call
	// time.
	protectedSetNvlFunction(attr, FndContext.getCurrentDateFormat().format(value));
    }

    public void setNvlFunction(FndTime attr, Date value) throws SystemException {
	protectedSetNvlFunction(attr, FndContext.getCurrentTimeFormat().format(value));
    }

    public void setNvlFunction(FndTimestamp attr, Date value) throws SystemException {
	protectedSetNvlFunction(attr, FndContext.getCurrentTimestampFormat().format(value));
    }

    public void setSoundexFunction(FndAbstractString attr) throws SystemException {
	FndAttribute attribute = findAttribute(attr);
	attribute.setState(SOUNDEX_FUNCTION);
    }

    /**
     * Sets the soundex function on all values of this simple condition.
     */
    public void setSoundexFunctionOnValue() throws SystemException {
	// Only attributes named VALUE are checked; a non-TEXT, non-ALPHA value throws, but VALUE
	// attributes earlier in the record have already been marked by then.
	int count = getAttributeCount();
	for (int i = 0; i < count; i++) {
	    FndAttribute attribute = (FndAttribute) getAttribute(i);
	    FndAttributeType type = attribute.getType();
	    if ("VALUE".equals(attribute.getName())) {
		if (type != FndAttributeType.TEXT && type != FndAttributeType.ALPHA) {
		    throw new SystemException("SOUNDEXVALUETYPE:Cannot set SOUNDEX function on a value of type &1", type
			    .getName().toUpperCase());
		}
		attribute.setState(SOUNDEX_FUNCTION);
	    }
	}
    }

    /**
     * The match is by text value, not by attribute name: for a condition on attribute ORDER_NO,
     * the NAME attribute holds "ORDER_NO", so passing that attribute finds NAME; if nothing
     * matches, a SystemException names the attribute.
     */
    private FndAttribute findAttribute(FndAttribute attr) throws SystemException {
	String name = attr.getName();
	int count = getAttributeCount();
	for (int i = 0; i < count; i++) {
	    FndAttribute attribute = (FndAttribute) getAttribute(i);
	    String aName = attribute.getName();
	    String aValue = attribute.toString();
	    if (name.equals(aValue)
		    && (aName.equals("NAME") || aName.equals("OPERAND") || aName
			    .equals("OPERAND2"))) {
		return attribute;
	    }
	}
	throw new SystemException("SIMPLECONDATTR:Cannot set function. Attribute &1 is not a part of the query condition",
		attr.getMeta().getFullName());
    }
}
