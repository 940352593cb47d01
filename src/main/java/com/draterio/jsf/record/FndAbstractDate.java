/*
 * Queryable date attributes that can copy values between attributes of the identical class and
 * build LIKE and NOT LIKE conditions, which pair a text pattern with a date mask. The constructors
 * only forward to the queryable-attribute base.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.SystemException;

import java.util.ArrayList;
import java.util.Date;

public abstract class FndAbstractDate extends FndQueryableAttribute {

	protected FndAbstractDate(FndAttributeType type) {
		super(type);
	}

	protected FndAbstractDate(FndAttributeType type, String clientViewName) {
		super(type, clientViewName);
	}
	
	protected FndAbstractDate(FndAttributeType type, String clientViewName, Date value) {
		super(type, clientViewName, value);
	}
	
	protected FndAbstractDate(FndAttributeMeta meta) {
		super(meta);
	}
	
	protected FndAbstractDate(FndAttributeMeta meta, Date value) {
		super(meta, value);
	}

    /**
     * Sets the field to the value of the specified abstract date.
     * The abstract date has to be of the same type as this object.
     */
    public void setValue(FndAbstractDate date) throws IfsException
    {
        // This compares exact runtime classes, so a subclass or a sibling date type is rejected
        // with a SystemException rather than copied.
        if(date.getClass() != this.getClass())
            throw new SystemException("ABSDATESETVAL: Attribute type mismatch in FndAbstractDate.setValue()");

        this.internalSetValue(date.internalGetValue());
    }

    public FndSimpleCondition createLikeCondition(String pattern, String dateMask)
    {
        // Element 0 is the pattern and element 1 the date mask; createNotLikeCondition uses the
        // same two-entry layout.
        ArrayList<String> pattern2 = new ArrayList<String>(2);
        pattern2.add(pattern);
        pattern2.add(dateMask);

        // The left side is a new FndText with this attribute's name, not this date attribute, and
        // the whole list is passed as one Object operand.
        return new FndSimpleCondition(
            (FndAttribute) new FndText(getName()),
            FndQueryOperator.LIKE,
            (Object) pattern2);
    }
    
    public FndSimpleCondition createNotLikeCondition(String pattern, String dateMask)
    {
        ArrayList<String> pattern2 = new ArrayList<String>(2);
        pattern2.add(pattern);
        pattern2.add(dateMask);

        return new FndSimpleCondition(
            (FndAttribute) new FndText(getName()),
            FndQueryOperator.NOT_LIKE,
            (Object) pattern2);
    }

}
