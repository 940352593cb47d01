package com.draterio.jsf.record;

import com.draterio.jsf.base.SystemException;

public class FndAggregate extends FndAbstractAggregate {

	/**
	 * Creates an unnamed aggregate with no underlying record and no meta data.
	 */
	public FndAggregate() {
		super();
	}

	/**
	 * Creates a named aggregate with no underlying record but with meta data.
	 * 
	 * @param name
	 *            name of the aggregate
	 */
	public FndAggregate(String name) {
		super(name);
	}

	/**
	 * Creates a named aggregate with meta data but no underlying record.
	 * 
	 * @param meta
	 *            meta data for the aggregate.
	 */
	public FndAggregate(FndAttributeMeta meta) {
		super(meta);
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndAggregate(meta);
	}

	/**
	 * Returns the underlying record.
	 * 
	 * @return underlying record. Null if no record has been assigned.
	 */
	public FndAbstractRecord getRecord() {
		return internalGetRecord();
	}

	/**
	 * Assigns the specified record to the aggregate.
	 * 
	 * @param rec
	 *            new record for the aggregate
	 */
	public void setRecord(FndAbstractRecord rec) {
		internalSetRecord(rec);
	}

	/**
	 * Assigns values from another aggregate to this aggregate.
	 * 
	 * @param from
	 *            source aggregate.
	 * @throws SystemException
	 */
	public final void assign(FndAggregate from) throws SystemException {
		try {
			// A source that does not exist or holds null leaves this aggregate's current record
			// unchanged rather than clearing it.
			if (from.exist() && !from.isNull())
				internalSetRecord((FndAbstractRecord) from.getRecord().clone());
		}
		catch (CloneNotSupportedException e) {
			// &1 and &2 are filled with the source and target names.
			throw new SystemException("AGGASSIGNCLONE:Could not assign &1 to &2.", from.getName(), getName());
		}
	}

	protected FndAbstractRecord getTemplateRecord() {
		// The template matches the current record's class; with no record, a plain FndRecord is
		// the fallback.
		FndAbstractRecord rec = (FndAbstractRecord) internalGetValue();

		if (rec != null)
			return rec.newInstance();
		return new FndRecord();
	}

}
