package com.draterio.jsf.record;

import java.io.Serializable;

/**
 * <p>
 * Contains the meta information about compound reference or referent key. A compound is a collection of references to
 * other compounds and reference keys used when mapping to some data base. There are, for example, reference keys for
 * primary key or foreign keys.
 * </p>
 */

public class FndCompoundReferenceMeta implements Serializable {

	/**
	 * The FndRecordMeta which owns the FndCompoundReferenceMeta object.
	 */
	private FndRecordMeta owner;

	/**
	 * Reference name (referent name).
	 */
	private String name;

	/**
	 * All attributes that form the reference or referent key, including inherited ones.
	 */
	private FndAttributeMeta[] allAttributes;

	/**
	 * The own attributes that form the reference or referent key. These will be different from allAttributes if
	 * <code>this</code> compound reference inherits from some super compound reference.
	 */
	private FndAttributeMeta[] ownAttributes;

	/**
	 * Information of which compound the referent key refers or belongs to.
	 */
	private FndRecordMeta referent;

	/**
	 * Tells if the the <code>this</code> compound reference meta is referent meta or reference to referent meta.
	 * <ul>
	 * <li><em>true</em> if <code>this</code> meta is referent meta.</li>
	 * <li><em>false</em> if <code>this</code> meta is reference to referent meta.</li>
	 * </ul>
	 */
	private boolean isPrimaryKey;

	/**
	 * The super reference reference "pointed" by <code>this</code> compound reference.
	 */
	private FndCompoundReferenceMeta superReference;

	/**
	 * FndCompoundReferenceMeta constructor comment. This constructor creates a common the meta information about
	 * compound reference or referent key. The referent record meta object is not defined.
	 * 
	 * @param owner
	 *            defines the owning record of <code>this</code> reference or referent key.
	 * @param name
	 *            reference or referent name.
	 * @param attributes
	 *            the attributes that form the reference or referent key.
	 */
	public FndCompoundReferenceMeta(FndRecordMeta owner, String name, FndAttributeMeta[] attributes) {
		this.owner = owner;
		this.name = name;
		// Both fields refer to the same passed array, so later changes to the caller's array show
		// through.
		allAttributes = attributes;
		ownAttributes = attributes;
	}

	/**
	 * FndCompoundReferenceMeta constructor comment. This constructor creates a common the meta information about
	 * compound reference or referent key. The referent record meta object is defined. This meta information is used to
	 * differentiate referents from references and alternate referents from reference to alternate referents when they
	 * are refering the same record meta information object.
	 * 
	 * @param owner
	 *            defines the owning record of <code>this</code> reference or referent key.
	 * @param name
	 *            reference or referent name.
	 * @param attributes
	 *            the attributes that form the reference or referent key.
	 * @param referent
	 *            defines the referent record object pointed by a reference.
	 */
	public FndCompoundReferenceMeta(FndRecordMeta owner, String name, FndAttributeMeta[] attributes,
					FndRecordMeta referent) {
		this(owner, name, attributes);
		// The shorter constructors leave referent null.
		this.referent = referent;
	}


	/**
	 * FndCompoundReferenceMeta constructor comment. This constructor creates meta information about compound reference
	 * or referent key. The referent record meta object is defined. This meta information is used to differentiate
	 * referents from references and alternate referents from reference to alternate referents when they are refering
	 * the same record meta information object. If <code>isPrimaryKey</code> is <code>true</code>, <code>this</code>
	 * meta object is set as the primary key of the owner.
	 * 
	 * @param owner
	 *            defines the owning record of <code>this</code> reference or referent key.
	 * @param name
	 *            reference or referent key name.
	 * @param attributes
	 *            the attributes that form the reference or referent key.
	 * @param referent
	 *            defines the referent record object pointed by a reference.
	 * @param isPrimaryKey
	 *            <code>true</code> if <code>this</code> meta is referent meta and <code>false</code> if <code>this</code>
	 *            meta is reference to referent meta.
	 */
	public FndCompoundReferenceMeta(FndRecordMeta owner, String name, FndAttributeMeta[] attributes,
					FndRecordMeta referent, boolean isPrimaryKey) {
		this(owner, name, attributes, referent);
		this.isPrimaryKey = isPrimaryKey;
		if (isPrimaryKey) {
			// The owner is updated during construction, so owner must not be null when
			// isPrimaryKey is true. In the six-argument constructor this happens before
			// allAttributes is widened with the super attributes.
			owner.setPrimaryKey(this);
		}
	}

	/**
	 * FndCompoundReferenceMeta constructor comment. This constructor is used when the compound reference or referent
	 * inherits from <code>superReference</code>. The attributes of the super reference are placed first, followed by
	 * the own attributes.
	 * 
	 * @param owner
	 *            defines the owning record of <code>this</code> reference or referent key.
	 * @param name
	 *            reference or referent key name.
	 * @param attributes
	 *            the own attributes of <code>this</code> reference or referent key.
	 * @param referent
	 *            defines the referent record object pointed by a reference.
	 * @param isPrimaryKey
	 *            <code>true</code> if <code>this</code> meta is referent meta and <code>false</code> if <code>this</code>
	 *            meta is reference to referent meta.
	 * @param superReference
	 *            the reference or referent key that is inharited.
	 */
	public FndCompoundReferenceMeta(FndRecordMeta owner, String name, FndAttributeMeta[] attributes,
					FndRecordMeta referent, boolean isPrimaryKey, FndCompoundReferenceMeta superReference) {
		// isPrimaryKey defaults to false in all constructors that do not take it.
		this(owner, name, attributes, referent, isPrimaryKey);
		this.superReference = superReference;
		if (superReference != null) {
			int acount1 = ownAttributes.length;
			// The super allAttributes already holds its own inherited attributes, so deeper chains
			// flatten transitively.
			int acount2 = superReference.allAttributes.length;
			int acount = acount1 + acount2;
			// For example, 2 super attributes plus 1 own gives length 3: super attributes at 0..1
			// and the own one at 2.
			allAttributes = new FndAttributeMeta[acount];
			System.arraycopy(superReference.allAttributes, 0, allAttributes, 0, acount2);
			System.arraycopy(ownAttributes, 0, allAttributes, acount2, acount1);
		}
	}

	/**
	 * Return how the compound is refered to.
	 * 
	 * @return the compound refrence name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Checks if the compound reference or reference key is primary reference key or not.
	 * 
	 * @return <code>true</code> if <code>this</code> compound reference key is primary key and <code>false</code> if
	 *         <code>this</code> compound reference key is not primary key.
	 */
	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	/**
	 * Return the number of all the attribute belonging to the compound reference.
	 * 
	 * @return the number of attributes belonging to the reference.
	 */
	public int getAttributeCount() {
		// The count includes inherited attributes.
		return allAttributes.length;
	}

	/**
	 * Return the attribute at requested position.
	 * 
	 * @param index
	 *            of the requested attribute.
	 * @return the meta information about the requested attribute.
	 */
	public FndAttributeMeta getAttribute(int index) {
		// The index runs over the combined order, with super attributes first.
		return allAttributes[index];
	}


	/**
	 * Returns the meta information about the record owning this compound reference.
	 * 
	 * @return the meta information about the owning record.
	 */
	public FndRecordMeta getOwner() {
		return owner;
	}

	/**
	 * Returns the meta information about the record referred to by this compound reference.
	 * 
	 * @return the meta information about a compound.
	 */
	public FndRecordMeta getReferent() {
		return referent;
	}
}
