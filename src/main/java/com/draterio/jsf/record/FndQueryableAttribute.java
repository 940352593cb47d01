package com.draterio.jsf.record;

/**
 * Base class of the attributes that can be used in query conditions: texts, numbers and dates.
 */
public abstract class FndQueryableAttribute extends FndAttribute {

	protected FndQueryableAttribute(FndAttributeType type) {
		super(type);
	}

	protected FndQueryableAttribute(FndAttributeType type, String name) {
		super(type, name);
	}

	protected FndQueryableAttribute(FndAttributeType type, String name, Object value) {
		super(type, name, value);
	}

	protected FndQueryableAttribute(FndAttributeMeta meta) {
		super(meta);
	}

	protected FndQueryableAttribute(FndAttributeMeta meta, Object value) {
		super(meta, value);
	}
}
