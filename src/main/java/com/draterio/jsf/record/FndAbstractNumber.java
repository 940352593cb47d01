/*
 * Queryable numeric attributes that copy values between attributes of the identical class and
 * build FndSimpleCondition objects. The comparison builders put this attribute on the left and the
 * given number attributes as operands. The LIKE builders instead pair a text pattern with a number
 * mask and target a text attribute of the same name.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.SystemException;

import java.util.ArrayList;

public abstract class FndAbstractNumber extends FndQueryableAttribute {

	protected FndAbstractNumber(FndAttributeType type) {
		super(type);
	}

	protected FndAbstractNumber(FndAttributeType type, String clientViewName) {
		super(type, clientViewName);
	}
	
	protected FndAbstractNumber(FndAttributeType type, String clientViewName, Number value) {
		super(type, clientViewName, value);
	}
	
	protected FndAbstractNumber(FndAttributeMeta meta) {
		super(meta);
	}
	
	protected FndAbstractNumber(FndAttributeMeta meta, Number value) {
		super(meta, value);
	}
	
    /**
     * Sets the field to the value of the specified field.
     * The field has to be of the same type as this object.
     */
    public void setValue(FndAbstractNumber field) throws IfsException
    {
        // Exact class equality is required, so copying from a different subclass of
        // FndAbstractNumber throws a SystemException instead of converting the number.
        if(field.getClass() != this.getClass())
            throw new SystemException("ABSNUMSETVAL: Attribute type mismatch in FndAbstractNumber.setValue()");

        // The source's internal value is passed straight through, with no numeric conversion.
        this.internalSetValue(field.internalGetValue());
    }

    public FndSimpleCondition createBetweenCondition(FndAbstractNumber value1, FndAbstractNumber value2)
    {
        // BETWEEN is the only condition here that fills both operands, and the bounds are passed
        // in the order given, not sorted.
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.BETWEEN,
            value1,
            value2);

        return cond;
    }
    
    public FndSimpleCondition createEqualCondition(FndAbstractNumber value)
    {
        // Single-operand conditions pass null as the second operand, and the comparison builders
        // below repeat this shape with their own operators.
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.EQUAL,
            value,
            null);
        
        return cond;
    }
    
    public FndSimpleCondition createGreaterThanCondition(FndAbstractNumber value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.GREATER_THAN,
            value,
            null);
        
        return cond;
    }
    
    public FndSimpleCondition createGreaterThanOrEqualCondition(FndAbstractNumber value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.GREATER_THAN_OR_EQUAL,
            value,
            null);
        
        return cond; 
    }
    
    public FndSimpleCondition createLessThanCondition(FndAbstractNumber value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.LESS_THAN,
            value,
            null);
        
        return cond; 
    }
    
    public FndSimpleCondition createLessThanOrEqualCondition(FndAbstractNumber value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.LESS_THAN_OR_EQUAL,
            value,
            null);
        
        return cond; 
    }
    
    public FndSimpleCondition createNotEqualCondition(FndAbstractNumber value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.NOT_EQUAL,
            value,
            null);
        
        return cond; 
    }

    public FndSimpleCondition createLikeCondition(String pattern, String numberMask)
    {
        // The pattern comes first and the mask second, the same two-entry layout that the date
        // LIKE builder uses.
        ArrayList<String> pattern2 = new ArrayList<String>(2);
        pattern2.add(pattern);
        pattern2.add(numberMask);

        // Unlike the comparison builders, the left side is a new FndText carrying this attribute's
        // name, so the condition holds no reference to this instance.
        return new FndSimpleCondition(
            (FndAttribute) new FndText(getName()),
            FndQueryOperator.LIKE,
            (Object) pattern2);
    }

    /**
     * This is built the same way as createLikeCondition, with NOT_LIKE as the operator.
     */
    public FndSimpleCondition createNotLikeCondition(String pattern, String numberMask)
    {
        ArrayList<String> pattern2 = new ArrayList<String>(2);
        pattern2.add(pattern);
        pattern2.add(numberMask);

        return new FndSimpleCondition(
            (FndAttribute) new FndText(getName()),
            FndQueryOperator.NOT_LIKE,
            (Object) pattern2);
    }
}
