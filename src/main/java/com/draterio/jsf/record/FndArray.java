package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.record.serialization.FndTokenReader;

public class FndArray extends FndAbstractArray {

	/**
	 * Creates a new array with no name and no reference record.
	 */
	public FndArray() {
		super();
	}

	/**
	 * Creates a new array with the specified name.
	 * 
	 * @param name
	 *            name of this attribute
	 */
	public FndArray(String name) {
		// Sets the meta field directly after the implicit no-arg super constructor, typing the
		// array as ARRAY.
		meta = new FndAttributeMeta(FndAttributeType.ARRAY, name);
	}

	/**
	 * Creates a new array with the specified meta data.
	 * 
	 * @param meta
	 *            meta data for this array
	 */
	public FndArray(FndAttributeMeta meta) {
		super(meta);
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndArray(meta);
	}

	public boolean add(FndAbstractRecord rec) {
		return internalAdd(rec);
	}

	public void add(int i, FndAbstractRecord rec) {
		internalAdd(i, rec);
	}

	public void assign(FndArray from) throws SystemException {
		assign(from, true);
	}

	public boolean contains(FndAbstractRecord rec) {
		return internalContains(rec);
	}

	public boolean equals(FndAbstractRecord rec) {
		return internalEquals(rec);
	}

	public FndAbstractRecord firstElement() {
		return internalFirstElement();
	}

	public FndAbstractRecord get(int i) {
		return internalGet(i);
	}

	public int indexOf(FndAbstractRecord rec) {
		return internalIndexOf(rec);
	}

	public FndAbstractRecord lastElement() {
		return internalLastElement();
	}

	public int lastIndexOf(FndAbstractRecord rec) {
		return internalLastIndexOf(rec);
	}

	public FndAbstractRecord remove(int i) {
		return internalRemove(i);
	}

	public FndAbstractRecord set(int i, FndAbstractRecord rec) {
		return internalSet(i, rec);
	}

	public FndAbstractRecord newRecord() {
		// Without a template record, new elements are plain FndRecord instances.
		return getTemplateRecord() != null ? getTemplateRecord().newInstance() : new FndRecord();
	}

	public FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
		FndAbstractRecord record;

		// With a template, a fresh instance of the template's class reads the stream; otherwise
		// FndRecord parses it in its constructor.
		if (getTemplateRecord() != null) {
			record = getTemplateRecord().newInstance();
			record.parse(stream);
		}
		else
			record = new FndRecord(stream);
		return record;
	}

}
