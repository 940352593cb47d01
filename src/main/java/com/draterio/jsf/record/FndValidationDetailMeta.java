package com.draterio.jsf.record;

/**
 * The detail specific validation data objects are instantiated from this class.
 * Each validation meta instance holds validation for certain detail attribute
 * in context of a certain view.
 * <p>
 * To construct an object of this class the attribute meta instance for the
 * corresponding attribute and the validation meta instance for the attribute
 * corresponding record must be available.
 * 
 */
public final class FndValidationDetailMeta {

    private FndAttributeMeta attribute;
    
    private FndValidationMeta validation;

    /**
     * Marks the detail as an array rather than a single record. The two-argument constructors
     * default it to false.
     */
    private boolean isArray;
    
    /**
     * Creates a new detail validation object associated with the specified
     * detail structure (record or array) and the validations for the attributes
     * in the detail structure.
     * 
     * @param attribute The attribute meta instance representing the detail
     *            structure associated with this detail validation
     * @param validation The validation meta instance containing the validations
     *            for the specified record
     * 
     * See FndValidationAttributeMeta
     */    
    public FndValidationDetailMeta(FndAttributeMeta attribute, FndValidationMeta validation) {
        // Treats the detail as a single record (isArray false).
        this(attribute, validation, false);
    }
    
    /**
     * Creates a new detail validation object associated with the specified
     * detail structure (record or array) and the validations for the attributes
     * in the detail structure.
     * 
     * @param attribute The compound attribute meta instance representing the
     *            detail structure associated with this detail validation
     * @param validation The validation meta instance containing the validations
     *            for the specified record
     * 
     * See FndValidationAttributeMeta
     */    
    public FndValidationDetailMeta(FndCompoundAttributeMeta attribute, FndValidationMeta validation) {
        this(attribute, validation, false);
    }
    
    /**
     * FndCompoundAttributeMeta is assignable to the attribute field, so this overload stores
     * exactly what the FndAttributeMeta overload stores. It is chosen for compound arguments
     * because it is the more specific match.
     */
    public FndValidationDetailMeta(FndCompoundAttributeMeta attribute, FndValidationMeta validation, boolean isArray) {
        this.attribute = attribute;
        this.validation = validation;
        this.isArray = isArray;
    }

    public FndValidationDetailMeta(FndAttributeMeta attribute, FndValidationMeta validation, boolean isArray) {
        this.attribute = attribute;
        this.validation = validation;
        this.isArray = isArray;
    }


    /**
     * Returns the attribute meta instance associated with this detail.
     */    
    public FndAttributeMeta getAttribute() {
        return attribute;
    }
    
    /**
     * Returns the validation meta for the attributes in the detail structure.
     */    
    public FndValidationMeta getValidation() {
        // This is itself an FndValidationMeta, so details can nest validations to any depth.
        return validation;
    }
}
