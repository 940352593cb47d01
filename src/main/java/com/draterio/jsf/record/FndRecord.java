package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.serialization.FndTokenReader;

/**
 * A generic record with a name of its own, whose attributes are added at run time.
 */
public class FndRecord extends FndAbstractRecord {

	private String name;

	public FndRecord() {
		super();
	}

	public FndRecord(String name) {
		super();
		this.name = name;
	}

	public FndRecord(FndRecordMeta meta) {
		super(meta);
	}

	public FndRecord(FndTokenReader stream) throws ParseException {
		super(stream);
	}

	@Override
	String getRecordName() {
		return name;
	}

	@Override
	protected void setName(String name) {
		this.name = name;
	}

	public FndAbstractRecord newInstance() {
		return new FndRecord(meta);
	}

	public FndAbstractArray newArrayInstance() {
		return new FndArray();
	}

	/**
	 * Appends a new text attribute; an existing one of the same name is kept.
	 */
	public void add(String name, String value) {
		add(new FndText(name, value));
	}

	public void add(String name, long value) {
		add(new FndText(name, String.valueOf(value)));
	}

	public void add(String name, FndAttribute attr, FndCompoundReference ref) {
		attr.setName(name);
		add(attr);
		if (ref != null)
			add(ref, attr);
	}
}
