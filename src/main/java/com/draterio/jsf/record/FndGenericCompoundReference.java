package com.draterio.jsf.record;

/**
 * A generic compound reference is a special type of reference. It only contains a single attribute, namely a
 * {@link FndGenericReference}. The generic reference identifies the element uniquely. Its value is defined to be the value of the
 * primary key, plus the entity name. This way it's possible to identify the element using a compound key without having to know
 * which entity it belongs to.
 */
public class FndGenericCompoundReference extends FndCompoundReference {
	protected FndGenericCompoundReference(FndCompoundReferenceMeta meta, FndGenericReference genericKey) {
		super(meta);
		// Holds exactly one attribute, the generic key. The protected constructor limits creation
		// to subclasses and this package.
		add(genericKey);
	}
}
