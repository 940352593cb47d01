package com.draterio.jsf.record;

/**
 * The base class for generic aggregates. Meant to be subclassed; subclasses supply the parent key meta data.
 */
public abstract class FndGenericAggregate extends FndAbstractAggregate {

	public FndGenericAggregate() {
	}

	public FndGenericAggregate(FndAttributeMeta meta) {
		super(meta);
	}

	/**
	 * This overwrites the inherited meta field, and only this package can call it.
	 */
	void setCompoundMeta(FndCompoundAttributeMeta meta) {
		this.meta = meta;
	}

	protected abstract FndCompoundReferenceMeta getParentKeyInElementMeta();
}
