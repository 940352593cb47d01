package com.draterio.jsf.record;

import java.util.ArrayList;

/**
 * Contains the meta information about a compound attribute.
 * <p>
 * A compound attribute either refers directly to the meta information of its element record, or it is defined by a
 * pair of FndCompoundReferenceMeta objects: the key in the element record that refers to the parent
 * (<em>parentKeyInElement</em>) and the referenced key in the parent record (<em>parentKeyInParent</em>).<br>
 * If neither of these keys is a primary key, the relationship is a <em>reference to reference</em> relationship.<br>
 * Each meta object has a reference to the containing super type meta data if any.
 */

public class FndCompoundAttributeMeta extends FndAttributeMeta {

	/**
	 * The super type of <CODE>this</CODE> attribute meta data <CODE>null</CODE> if there is none.
	 */
	private FndCompoundAttributeMeta superMeta;

	/**
	 * Compound attribute, the meta information about the referenced compound.
	 */
	private FndRecordMeta element;

	/**
	 * The reference meta object in the element record that refers to the parent record.
	 */
	private FndCompoundReferenceMeta parentKeyInElement;

	/**
	 * The key meta object in the record owning this compound attribute that is referred to from the element record.
	 */
	private FndCompoundReferenceMeta parentKeyInParent;

	/**
	 * Filter definitions for the compound attribute.
	 */
	private ArrayList<FndFilter> filters;

	/**
	 * FndCompoundAttributeMeta constructor for compounds with parent references.
	 * 
	 * @param recordMeta
	 *            FndRecordMeta
	 * @param name
	 *            String
	 * @param parentKeyInElement
	 *            FndCompoundReferenceMeta
	 * @param parentKeyInParent
	 *            FndCompoundReferenceMeta
	 */
	public FndCompoundAttributeMeta(FndRecordMeta recordMeta, String name, FndCompoundReferenceMeta parentKeyInElement,
			FndCompoundReferenceMeta parentKeyInParent) {
		// The delegated constructor derives element from parentKeyInElement and registers this
		// attribute with recordMeta before parentKeyInParent is assigned.
		this(recordMeta, name, parentKeyInElement);
		this.parentKeyInParent = parentKeyInParent;
	}

	/**
	 * FndCompoundAttributeMeta constructor for compounds with parent references.
	 * 
	 * @param recordMeta
	 *            FndRecordMeta
	 * @param name
	 *            String
	 * @param parentKeyInElement
	 *            FndCompoundReferenceMeta
	 */
	public FndCompoundAttributeMeta(FndRecordMeta recordMeta, String name, FndCompoundReferenceMeta parentKeyInElement) {
		super(recordMeta, name);
		this.parentKeyInElement = parentKeyInElement;
		// The element record is the record that owns the key pointing back to the parent, so
		// parentKeyInElement must not be null here.
		element = parentKeyInElement.getOwner();
		// Each constructed instance registers itself as a detail of recordMeta as a side effect of
		// construction.
		recordMeta.addDetail(this);
	}

	/**
	 * FndCompoundAttributeMeta constructor for compounds with compound reference.
	 * 
	 * @param recordMeta
	 *            FndRecordMeta
	 * @param name
	 *            String
	 * @param element
	 *            FndRecordMeta
	 */
	public FndCompoundAttributeMeta(FndRecordMeta recordMeta, String name, FndRecordMeta element) {
		// This form leaves both parent keys null; the relationship is then described only by the
		// element record meta.
		super(recordMeta, name);
		this.element = element;
		recordMeta.addDetail(this);

	}

	/**
	 * Sets the super meta data attribute.
	 * 
	 * @param superMeta
	 */
	public FndCompoundAttributeMeta setSuperMeta(FndCompoundAttributeMeta superMeta) {
		this.superMeta = superMeta;
		return this;
	}

	/**
	 * Get the meta data from top of the inheritance tree where there is no super meta data set.
	 * 
	 * @return The top meta data.
	 */
	public FndCompoundAttributeMeta getRootMeta() {
		// Walks the superMeta chain recursively; the chain must end in a meta with no super meta,
		// or this never returns.
		return superMeta != null ? superMeta.getRootMeta() : this;
	}

	/**
	 * Returns the compound attribute.
	 * 
	 * @return FndRecordMeta
	 */
	public FndRecordMeta getElement() {
		return element;
	}

	/**
	 * Returns the key in the element record that refers to the parent record.
	 * 
	 * @return FndCompoundReferenceMeta
	 */
	public FndCompoundReferenceMeta getParentKeyInElement() {
		return parentKeyInElement;
	}

	/**
	 * Returns the key in the parent record that is referred to from the element record.
	 * 
	 * @return FndCompoundReferenceMeta
	 */
	public FndCompoundReferenceMeta getParentKeyInParent() {
		return parentKeyInParent;
	}

	/**
	 * Returns <code>true</code> if this relationship is a reference to reference relationship.<br>
	 * In a reference to reference relationship the parent is not referred to from a primary key in the detail but from
	 * a non primary key in detail. Returns <code>false</code> if it is a detail relationship.
	 * 
	 * @return boolean
	 */
	public boolean isReferenceToReferenceRelationship() {
		// Keys are compared by identity, not equals. When element is null, only the parent side
		// decides the result.
		return (parentKeyInParent != getRecordMeta().getPrimaryKey()
				&& (element == null || parentKeyInElement != element.getPrimaryKey()));
	}

	/**
	 * Add a filter to this compound attribute.
	 * 
	 * @param filter FndFilter
	 */
	public void addFilter(FndFilter filter) {
		// The list is created lazily, so filters stays null until the first filter is added.
		if (filters == null) {
			filters = new ArrayList<FndFilter>();
		}
		filters.add(filter);
	}


	/**
	 * Returns all filters defined for this compound attribute.
	 * 
	 * @return FndFilter.Iterator
	 */
	public FndFilter.Iterator getFilters() {
		// The list itself is handed over and may still be null if no filter was ever added.
		return new FndFilter.Iterator(filters);
	}

}
