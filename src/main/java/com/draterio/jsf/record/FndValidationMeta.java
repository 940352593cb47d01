package com.draterio.jsf.record;

import java.util.ArrayList;

/**
 * The view specific validation data objects are instantiated from this class.
 * Each validation meta instance holds validation information specific for
 * the corresponding view
 * 
 * To construct an object of this class the name and the view meta instance for
 * the corresponding view must be available, optionally together with the detail
 * validations for the view. Attribute and detail validations can also be added
 * later by using the add methods.
 * 
 */
public final class FndValidationMeta {

    private String name;

    private FndRecordMeta view;

    /**
     * Both lists are created on the first add and stay null until then. The list accessors can
     * therefore return null.
     */
    private ArrayList<FndValidationAttributeMeta> attributes;

    private ArrayList<FndValidationDetailMeta> detailValidations;

    /**
     * Creates a new validation object associated with the specified view.
     * 
     * @param name
     *            The name of the view
     * @param view
     *            The view meta instance representing the view associated with
     *            this validation object
     */
    public FndValidationMeta(String name, FndRecordMeta view) {
        this.name = name;
        this.view = view;
    }

    /**
     * Creates a new validation object associated with the specified view and
     * corresponding detail validations.
     * 
     * @param name
     *            The name of the view
     * @param view
     *            The view meta instance representing the view associated with
     *            this validation object
     * @param detailValidations
     *            The detail validation objects for the details in the view
     */
    public FndValidationMeta(String name, FndRecordMeta view, FndValidationDetailMeta[] detailValidations) {
        // A null array adds no details. Null entries are added as they are; the lookups skip them.
        this(name, view);
        if (detailValidations != null) {
            for (int i = 0; i < detailValidations.length; i++) {
                add(detailValidations[i]);
            }
        }
    }

    /**
     * Returns the name for view associated with this view validation object.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the meta instance for the view associated with this view
     * validation object.
     */
    public FndRecordMeta getView() {
        return view;
    }
    
    /** 
     * Adds a new attribute validation object which holds the attribute specific
     * validations to this view specific validations.
     */
    public void add(FndValidationAttributeMeta attribute) {
        if (attributes == null) {
            attributes = new ArrayList<FndValidationAttributeMeta>();
        }
        attributes.add(attribute);
    }

    /** 
     * Adds a new detail validation object which holds the validations for the attributes in
     * the detail to this view specific validations.
     * See FndValidationDetailMeta
     */
    public void add(FndValidationDetailMeta detail) {
        if (detailValidations == null) {
            detailValidations = new ArrayList<FndValidationDetailMeta>();
        }
        detailValidations.add(detail);
    }

    /**
     * Returns the list of attribute validation objects, or null if none have
     * been added.
     */
    public ArrayList<FndValidationAttributeMeta> attributeValidation() {
        // Returns the internal list itself, so changes made by the caller affect this object.
        return attributes;
    }
    
    /**
     * Returns a reference to the attribute validation object for the specified attribute meta name.
     * If no attribute validation exists for the specified attribute meta, null is returned.
     * @param metaName  The meta name of the attribute meta whose attribute
     *                  validation object is to be returned.
     */
    public FndValidationAttributeMeta getAttributeValidation(String metaName) {
        // Linear search by attribute name in insertion order. If names repeat, the first match
        // wins. A null metaName matches nothing and yields null.
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                FndValidationAttributeMeta meta = attributes.get(i);
                if ((meta != null) && (meta.getAttribute() != null) && meta.getAttribute().getName().equals(metaName)) {
                    return meta;
                }
            }
        }
        return null;        
    }
    
    /**
     * Returns the list of detail validation objects, or null if none have
     * been added.
     */
    public ArrayList<FndValidationDetailMeta> detailValidation() {
        return detailValidations;
    }
    
    /**
     * Returns a reference to the validation meta data for the specified detail
     * attribute. If no detail validation exists for the specified attribute
     * null is returned.
     * 
     * @param metaName
     *            The attribute name for the detail whose validation data to be
     *            returned.
     */
    public FndValidationMeta getDetailValidation(String metaName) {
        // Matches on the detail attribute's name, with the first match winning. It returns the
        // nested validation, not the detail object, so the isArray flag is not exposed here.
        if (detailValidations != null) {
            for (int i = 0; i < detailValidations.size(); i++) {
                FndValidationDetailMeta detail = detailValidations.get(i);
                if ((detail != null) && (detail.getAttribute() != null) && detail.getAttribute().getName().equals(metaName)) {
                    return detail.getValidation();
                }
            }
        }
        return null;
    }
}
