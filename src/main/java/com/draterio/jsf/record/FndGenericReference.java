package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.record.serialization.FndAutoString;

/**
 * A text attribute whose value is derived from the parent record: the values of the primary key attributes, each followed by a
 * '^', plus the entity name.<br>
 * The generic reference is used in {@link FndGenericCompoundReference}s. The class can be used with any entity.<br>
 * The attribute is NULL if the primary key of the parent record is NULL. Its value cannot be modified.
 */
public final class FndGenericReference extends FndText {

	FndGenericReference(FndAttributeMeta meta) {
		super(meta);
	}

	@Override
	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndGenericReference(meta);
	}

	@Override
	public String getValue() {
		// A missing parent record throws NullPointerException.
		FndAbstractRecord rec = getParentRecord();
		FndCompoundReference primaryKey = rec.getPrimaryKey();
		FndAutoString buf = new FndAutoString();

		FndAttribute.Iterator attrs = primaryKey.iterator();

		// Each key value is followed by '^', then the entity name is appended. Key values 10 and A
		// with entity CUSTOMER give "10^A^CUSTOMER".
		while (attrs.hasNext()) {
			FndAttribute attr = attrs.next();
			buf.append(attr.toString());
			buf.append('^');
		}
		buf.append(rec.getEntity());
		String value = buf.toString();
		return value;
	}

	@Override
	public boolean isNull() {
		FndAbstractRecord rec = getParentRecord();
		FndCompoundReference primaryKey = rec.getPrimaryKey();
		// Nullness comes only from the parent's primary key.
		return primaryKey.isNull();
	}

	@Override
	public void setValue(String value) throws ApplicationException {
		// Always throws; the value is only ever derived.
		throw new ApplicationException("The value of a FndGenericReference cannot be modified.");
	}

	public void assign(FndGenericReference from) throws SystemException, ApplicationException {
		// This goes through setValue, so it always throws as well.
		setValue("");
	}

	@Override
	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
		// This also goes through setValue and always throws.
		setValue("");
	}

	@Override
	public String toString() {
		// Returns the derived value, never a stored one.
		return getValue();
	}

}
