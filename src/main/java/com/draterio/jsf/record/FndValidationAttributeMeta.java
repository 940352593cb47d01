package com.draterio.jsf.record;

/**
 * The attribute specific validation data objects are instantiated from this
 * class. Each validation meta instance holds different validation information
 * for a certain attribute in context of a certain view.
 * <p>
 * To construct an object of this class the attribute meta instance for the
 * corresponding attribute must be available and also booleans indicating whether
 * the attribute is mandatory and uppercase or not.
 * 
 * See FndValidationMeta
 * 
 */
public final class FndValidationAttributeMeta {

    private boolean mandotory = false;

    private boolean uppercase = false;

    /**
     * May be null. FndValidationMeta.getAttributeValidation skips entries whose attribute is null.
     */
    private FndAttributeMeta attribute;

    /**
     * Creates a new attribute validation object associated with the
     * specifed attribute and with the specified validations.
     * 
     * @param attribute
     *            The attribute meta instance representing the attribute
     *            associated with this validation object
     * @param mandotory
     *            The value that indicates if the specified attribute must have
     *            a value or not
     * @param uppercase
     *            The value that indicates if the specified attribute must have
     *            its value in upper case or not
     */
    public FndValidationAttributeMeta(FndAttributeMeta attribute, boolean mandotory, boolean uppercase) {
        this.attribute = attribute;
        this.mandotory = mandotory;
        this.uppercase = uppercase;
    }

    /**
     * Returns the attribute meta data of this attribute validation object
     */
    public FndAttributeMeta getAttribute() {
        return attribute;
    }

    /**
     * Returns if the attribute must have a value or not. Returns true if a value
     * must exist for the attribute and false if value not must exist for the
     * attribute.
     */
    public boolean isMandatory() {
        return mandotory;
    }

    /**
     * Returns if the attribute must have its value in upper case or not.
     * Returns true if value must be in upper case for the attribute and false if
     * value not must be in upper case for the attribute.
     */
    public boolean isUppercase() {
        return uppercase;
    }
}
