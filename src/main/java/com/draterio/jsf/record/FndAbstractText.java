package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.SystemException;

/**
 * Base class for attributes that stores variable-length alphanumeric text.
 */
public abstract class FndAbstractText extends FndQueryableAttribute {
	/**
	 * Constructs an un-named attribute of the specified type.
	 * 
	 * @param type
	 *            attribute type
	 */
	protected FndAbstractText(FndAttributeType type) {
		// Used by subclasses that build their own meta data from the type alone.
		super(type);
	}

	/**
	 * Constructs an attribute of the specified name and type.
	 * 
	 * @param type
	 *            attribute type
	 * @param name
	 *            attribute name
	 */
	protected FndAbstractText(FndAttributeType type, String name) {
		super(type, name);
	}

	/**
	 * Constructs an attribute of the specified name and type with the specified
	 * initial value.
	 * 
	 * @param type
	 *            attribute type
	 * @param name
	 *            attribute name
	 * @param value
	 *            initial value of this attribute
	 */
	protected FndAbstractText(FndAttributeType type, String name, String value) {
		super(type, name, value);
	}

	/**
	 * Subclasses that take meta data may set the type themselves afterwards.
	 */
	protected FndAbstractText(FndAttributeMeta meta) {
		super(meta);
	}

	protected FndAbstractText(FndAttributeMeta meta, String value) {
		super(meta, value);
	}

	/**
	 * Sets the value of this attribute.
	 * 
	 * @param field
	 *            new value for this attribute
	 * @throws IfsException
	 */
	public void setValue(FndAbstractText field) throws IfsException {
		// Enumerations parse the value from the string form of the other field
		if (this instanceof FndEnumeration) {
			// Any FndAbstractText is accepted here, whatever its class, because only its string
			// form is parsed.
			FndEnumeration enumeration = (FndEnumeration) this;
			enumeration.parseString(field.toString());
			// Marks the enumeration changed and not a query value after parsing.
			setDirty();
			setQuery(false);
		} else if (field.getClass() != getClass()) {
			throw new SystemException("ABSTEXTSETVAL: Attribute type mismatch in FndAbstractText.setValue()");
		} else {
			internalSetValue(field.internalGetValue());
			// The copied value is range-checked like any other assignment.
			checkRange();
		}
	}
}
