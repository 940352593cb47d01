package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;

/**
 * A compound reference built from a given list of attributes.
 */
public class FndDynamicReference extends FndCompoundReference {

	/**
	 * Constructor taking a compound reference meta and an array of attributes.
	 */
	public FndDynamicReference(FndCompoundReferenceMeta ref, FndAttribute attributeList[]) {
		super(ref);
		// Attributes are added in array order. A null array throws NullPointerException.
		for (int i = 0; i < attributeList.length; i++)
			add(attributeList[i]);
	}

	/**
	 * Assign content of attribute.
	 */
	public void assign(FndDynamicReference ref) throws IfsException {
		// Delegates to protectedAssign so that only another FndDynamicReference can be assigned.
		protectedAssign(ref);
	}

	/**
	 * Comparison for equality.
	 */
	public boolean isEqualTo(FndDynamicReference ref) {
		return protectedIsEqualTo(ref);
	}
}
