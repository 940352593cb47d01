package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.SystemException;

import java.util.ArrayList;

/**
 * <p>
 * This is a virtual class that holds a number of prymitive attributes that together belongs to some compound reference
 * (i.e foreign key between different compounds) or compound key (i.e. set of attributes together representing the
 * primary key or referent of some compound). This is useful when compare compound referneces or referents and to check
 * if they are null or dirty.
 * </p>
 */

public abstract class FndCompoundReference implements FndSortField {

	/**
	 * Holds only the attributes added to this level. Inherited attributes stay in the
	 * superReference chain.
	 */
	private ArrayList<FndAttribute> ownAttributes;
	private FndCompoundReference superReference;
	private FndCompoundReferenceMeta meta;


	/**
	 * Create a new compound reference tracking object for this record instance. The FndCompoundReferenceMeta
	 * defines which attributes in the record instance belongs to this meta information.
	 */
	protected FndCompoundReference(FndCompoundReferenceMeta meta) {
		// Small initial capacity, most references consist of only a few attributes
		this.meta = meta;
		ownAttributes = new ArrayList<FndAttribute>(4);
	}


	/**
	 * Adds the specified attribute to a <code>this</code> FndCompoundReference.
	 * 
	 * @param attr
	 *            the attribute
	 */
	protected void add(FndAttribute attr) {
		ownAttributes.add(attr);
	}


	// - - - Method for managing inheritance - - -

	/**
	 * Sets the specified FndCompoundReference as the <em>super</em> of <code>this</code> FndCompoundReference.
	 * 
	 * @param superReference
	 *            the super reference
	 */
	void setSuperReference(FndCompoundReference superReference) {
		this.superReference = superReference;
	}


	/**
	 * Returns the super compound reference of <code>this</code> compound reference.
	 * 
	 * @return the super compound reference
	 */
	public FndCompoundReference getSuperReference() {
		return superReference;
	}


	/**
	 * Assigns all values from some compound reference to <code>this</code> FndCompoundReference. Only values that
	 * differ from the current ones, or attributes that do not exist yet, are assigned.
	 * 
	 * @param src
	 *            the compound reference with new values
	 * @throws IfsException
	 */
	protected void protectedAssign(FndCompoundReference src) throws IfsException {
		// Assumes that src instance of the same class, but
		// possibly with different superclasses.

		int acount = getAttributeCount();
		// The meta count includes inherited attributes, so both references must have the same
		// total length. Otherwise the paired iterators below would fall out of step.
		if (acount != src.getAttributeCount()) {
			throw new SystemException("REFASSIGNCOUNT:Attribute count mismatch in references &1 and &2.", getFullName(),
							src.getFullName());
		}

		FndAttribute.Iterator it1 = iterator();
		FndAttribute.Iterator it2 = src.iterator();

		while (it1.hasNext()) {

			FndAttribute a1 = it1.next();
			FndAttribute a2 = it2.next();

			// Attribute types are compared by identity, position by position.
			if (a1.getMeta().getType() != a2.getMeta().getType()) {
				throw new SystemException("REFASSIGNTYPE:Attribute type mismatch in references &1 and &2.", getFullName(),
								src.getFullName());
			}

			// Only assign changed values
			Object v1 = a1.internalGetValue();
			Object v2;
			// A source attribute that does not exist is treated as a null value.
			if (a2.exist()) {
				v2 = a2.internalGetValue();
			} else {
				v2 = null;
			}
			// The target is written only if it does not exist yet or its value differs. For
			// example, v1 = null, v2 = null with a1 existing is skipped, so a1 is not touched.
			if (!a1.exist() || ((v1 == null) && (v2 != null)) || ((v1 != null) && !v1.equals(v2))) {
				a1.internalSetValue(v2);
			}
		}
	}


	// - - - Common functionality - - -

	/**
	 * Marks this compound reference to be send the next time some procedure call is made, no matter the value has been
	 * set or not.
	 */
	public void include() {
		// All attributes are included, including those of the super reference.
		for (FndAttribute.Iterator it = iterator(); it.hasNext();) {
			it.next().include();
		}
	}


	/**
	 * Returns the name of the compound reference.
	 * 
	 * @return the name
	 */
	public String getName() {
		return meta.getName();
	}


	/**
	 * Returns full name of the compound reference.
	 * 
	 * @return full name
	 */
	public String getFullName() {
		// With no attributes there is no record to take a prefix from, so the bare name is used.
		if (getAttributeCount() == 0) {
			return getName();
		} else {
			// The record is taken from the first attribute in iteration order. With a super
			// reference, that attribute comes from the root-most super.
			FndAbstractRecord rec = iterator().next().getParentRecord();
			return (rec == null) ? getName() : (rec.getName() + "." + getName());
		}
	}


	/**
	 * Returns <code>true</code> if the compound reference is <code>null</code>, i.e. any of the attributes are
	 * <code>null</code>.
	 * 
	 * @return <code>true</code> if <code>this</code> FndCompoundReference is <code>null</code>, <code>false</code>
	 *         otherwise
	 */
	public boolean isNull() {
		// One null attribute makes the whole reference null. An empty reference is never null.
		for (FndAttribute.Iterator it = iterator(); it.hasNext();) {
			if (it.next().isNull()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns <code>true</code> if any of the attributes that are part of the this compound reference are <em>dirty</em>.
	 * 
	 * @return <code>true</code> if <code>this</code> FndCompoundReference is dirty, <code>false</code> otherwise.
	 */
	public boolean isDirty() {
		for (FndAttribute.Iterator it = iterator(); it.hasNext();) {
			if (it.next().isDirty()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns <code>true</code> if the specified attribute is contained in (<em>part of</em>) the compound reference and
	 * otherwise it returns <code>false</code>. This method will also check has the super reference.
	 * 
	 * @return true or false depending of the parameter <code>attr</code> is part of this compound reference
	 */
	public boolean contains(FndAttribute attr) {
		// Membership is by identity. Own attributes are checked first, then the super chain
		// recursively.
		for (int i = 0, count = getOwnAttributeCount(); i < count; i++) {
			if (attr == getOwnAttribute(i)) {
				return true;
			}
		}
		return (superReference != null) ? superReference.contains(attr) : false;
	}


	/**
	 * Compares the specified compound reference for equality with <code>this</code> FndCompoundReference.
	 * <p>
	 * To compare subclass is in parameter to subclass is in <code>this</code> FndCompoundReference.
	 * 
	 * @param ref
	 *            the compound reference is compared
	 * @return <code>true</code> if the paramter compound reference is equal to <code>this</code> reference,
	 *         <code>false</code> otherwise.
	 */
	protected boolean protectedIsEqualTo(FndCompoundReference ref) {
		// Assumes that the parameter is not null
		if (getClass() != ref.getClass()) {
			// Internal error; parameter FndCompoundReference is an instance
			// of another class and cannot be compared with this one
			throw new ClassCastException("Type mismatch is FndCompoundReference.protectedIsEqualTo: "
							+ getClass().getName() + " differs from " + ref.getClass().getName());
		}

		// Attributes are compared position by position, relying on equal classes having the same
		// layout. With no attributes the result is true.
		FndAttribute.Iterator it1 = iterator();
		FndAttribute.Iterator it2 = ref.iterator();
		while (it1.hasNext()) {
			FndAttribute a1 = it1.next();
			FndAttribute a2 = it2.next();
			if (a1.compareTo(a2) != 0) {
				return false;
			}
		}
		return true;
	}


	// - - - Access to attributes - - -

	/**
	 * Returns the meta information about <code>this</code> compound reference.
	 * 
	 * @return meta information of FndCompoundReference
	 */
	public FndCompoundReferenceMeta getMeta() {
		return meta;
	}


	/**
	 * Returns the total number of attributes in a compound reference, including inherited attributes.
	 * 
	 * @return the total number of attributes
	 */
	public int getAttributeCount() {
		return meta.getAttributeCount();
	}


	/**
	 * Return the number of attributes immediately owned by a compound reference (FndCompoundReference), excluding
	 * inherited attributes.
	 * 
	 * @return the number of attributes
	 */
	public int getOwnAttributeCount() {
		return ownAttributes.size();
	}


	/**
	 * Returns an attribute owned immediately by a compound reference (FndCompoundReference), excluding inherited
	 * attributes.
	 * 
	 * @param index
	 *            the index of an attribute
	 * @return the attribute
	 */
	public FndAttribute getOwnAttribute(int index) {
		return ownAttributes.get(index);
	}


	/**
	 * Returns iterator over all attributes in the compound reference.
	 * 
	 * @return the iterator
	 */
	public FndAttribute.Iterator iterator() {
		// Without a super reference the own list is enough. Otherwise AllIterator flattens the
		// whole chain.
		return (superReference == null) ? new OwnIterator() : new AllIterator();
	}

	public FndAttribute.Iterator ownIterator() {
		return new OwnIterator();
	}

	/**
	 * Sorting uses only the own attributes, not inherited ones.
	 */
	@Override
	public FndAttribute.Iterator sortFieldIterator() {
		return ownIterator();
	}
	
	@Override
	public FndSortField descending() {
		return new FndDescendingSortField(this);
	}

	@Override
	public FndSort.Direction getSortDirection() {
		return FndSort.ASCENDING;
	}


	private final class OwnIterator implements FndAttribute.Iterator {

		private int index = 0;
		/**
		 * The size is read once, so attributes added after the iterator is created are not
		 * visited.
		 */
		private int count = ownAttributes.size();

		public boolean hasNext() {
			return (index < count);
		}

		public FndAttribute next() {
			// No bounds check beyond the list's own; callers must test hasNext first.
			return ownAttributes.get(index++);
		}

	}


	private final class AllIterator implements FndAttribute.Iterator {

		private FndAttribute[] attr;
		private int index = 0;

		private AllIterator() {
			// The array is sized from the meta count. If the chain holds fewer attributes, next
			// returns trailing nulls; if it holds more, filling throws
			// ArrayIndexOutOfBoundsException.
			attr = new FndAttribute[meta.getAttributeCount()];
			index = 0;
			// index serves as the fill cursor here and is reset to 0 afterwards for iteration.
			fillAttributes(FndCompoundReference.this);
			index = 0;
		}

		private void fillAttributes(FndCompoundReference ref) {
			if (ref.superReference != null) {
				// The super chain is filled first, so root-most attributes come first. This
				// matches the allAttributes order in the meta.
				fillAttributes(ref.superReference);
			}
			for (int i = 0, count = ref.ownAttributes.size(); i < count; i++) {
				attr[index++] = ref.ownAttributes.get(i);
			}
		}

		public boolean hasNext() {
			return (index < attr.length);
		}

		public FndAttribute next() {
			return attr[index++];
		}

	}

}
