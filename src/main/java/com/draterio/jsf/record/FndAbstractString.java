/*
 * Queryable string attributes with a length-prefixed flag. Each condition builder puts this
 * attribute on the left and the given string attributes as operands, covering the comparisons,
 * LIKE, and the case-insensitive forms. The flag is set directly or while a type string is
 * handled, when its suffix is LPA or LPT, and the type from the superclass is returned unchanged.
 */
package com.draterio.jsf.record;

/**
 * <code>FndAbstractString</code> is implemented by strings.
 */
public abstract class FndAbstractString
    extends FndAbstractText
{
    /**
     * This starts false and only ever changes to true; no method in this class clears it.
     */
    private boolean lengthPrefixed = false;
    
    protected FndAbstractString(FndAttributeMeta meta)
    {
        super(meta);
    }

    protected FndAbstractString(FndAttributeMeta meta, String value)
    {
        super(meta, value);
    }

    protected FndAbstractString(FndAttributeType type)
    {
        super(type);
    }

    protected FndAbstractString(FndAttributeType type, String clientViewName)
    {
        super(type, clientViewName);
    }

    protected FndAbstractString(FndAttributeType type, String clientViewName, String value)
    {
        super(type, clientViewName, value);
    }

    public FndSimpleCondition createBetweenCondition(FndAbstractString value1, FndAbstractString value2)
    {
        // Both bounds are passed as operands in the order given, while every other builder here
        // passes null as the second operand.
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.BETWEEN,
            value1,
            value2);

        return cond;
    }

    public FndSimpleCondition createEqualCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.EQUAL,
            value,
            null);

        return cond;
    }

    public FndSimpleCondition createGreaterThanCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.GREATER_THAN,
            value,
            null);

        return cond;
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.GREATER_THAN_OR_EQUAL,
            value,
            null);

        return cond;
    }

    public FndSimpleCondition createLessThanCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.LESS_THAN,
            value,
            null);

        return cond;
    }

    public FndSimpleCondition createLessThanOrEqualCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.LESS_THAN_OR_EQUAL,
            value,
            null);

        return cond;
    }

    public FndSimpleCondition createNotEqualCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.NOT_EQUAL,
            value,
            null);

        return cond;
    }

    /**
     * Unlike the date and number LIKE builders, the pattern is a string attribute, and the
     * condition stays on this attribute rather than on a new FndText.
     */
    public FndSimpleCondition createLikeCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.LIKE,
            value,
            null);

        return cond;
    }

    public FndSimpleCondition createNotLikeCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.NOT_LIKE,
            value,
            null);

        return cond;
    }

    /**
     * The case-insensitive variants differ only in their operator, and the value operand is passed
     * as given.
     */
    public FndSimpleCondition createLikeIgnoreCaseCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.LIKE_IGNORE_CASE,
            value,
            null);

        return cond;
    }

    public FndSimpleCondition createNotLikeIgnoreCaseCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.NOT_LIKE_IGNORE_CASE,
            value,
            null);

        return cond;
    }

    /**
     * Equality ignoring case gets its own operator and is not expressed through EQUAL.
     */
    public FndSimpleCondition createEqualIgnoreCaseCondition(FndAbstractString value)
    {
        FndSimpleCondition cond = new FndSimpleCondition(
            this,
            FndQueryOperator.EQUAL_IGNORE_CASE,
            value,
            null);

        return cond;
    }

    /**
     * Method called to set the field as length prefixed field.
     * The object using FndAbstractString needs not know
     * how to set the atributes as length prefixed. Instead the
     * attribute itself know that.
     */
    public void setLengthPrefixed()
    {
        // Calling this again has no further effect; isLengthPrefixed reads the flag back.
        lengthPrefixed = true;
    }

    public boolean isLengthPrefixed()
    {
        return lengthPrefixed;
    }
    
    // overridden to be able to mark attribute as length prefixed
    @Override
    protected FndAttributeType handleTypeString(String suffix) {
    	// The superclass decides the type first, and this override only adds the flag as a side
    	// effect.
    	FndAttributeType type = super.handleTypeString(suffix);
    	
    	// The constant-first equals tolerates a null suffix, which leaves the flag untouched. For
    	// example, a suffix "LPT" marks the attribute, but "LP" does not.
    	if("LPA".equals(suffix) || "LPT".equals(suffix))
    		setLengthPrefixed();    	
    	
    	return type;
    }
   
}
