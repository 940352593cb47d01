/*
 * Alpha attribute that adds setValue and assign overloads taking another FndGuid, plus a factory
 * that keeps the concrete class.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.SystemException;

public final class FndGuid extends FndAlpha {

	/**
	 * The FndAlpha default constructor is called implicitly.
	 */
	public FndGuid() {

	}

	public FndGuid(String name) {
		super(name);
	}

	public FndGuid(FndAttributeMeta meta) {
		super(meta);
	}

	@Override
	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndGuid(meta);
	}

	public void setValue(FndGuid field) throws ApplicationException {
		// Copies the other field's current value through the inherited setValue.
		setValue(field.getValue());
	}

	public void assign(FndGuid from) throws SystemException, ApplicationException {
		super.assign(from);
	}
}
