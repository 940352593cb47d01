package com.draterio.jsf.record;

public final class FndRecordRule
{
	private Class recordClass = null;
	private FndCompoundAttributeMeta aggregateMeta = null;
	
	private final int flags;
	
	/**
	 * Allows to configure a record-rule for a specific attribute. The rule may
	 * disallow removing the record.
	 */
	public FndRecordRule(FndCompoundAttributeMeta meta, int flags) {
		this.flags = flags;
		this.aggregateMeta = meta;
	}

	/**
	 * Allows to configure a record-rule for all records of some class.
	 */
	public FndRecordRule(Class cls, int flags) {
		this.recordClass = cls;
		this.flags = flags;
	}
	
	/**
	 * True if any bit of theFlag is set in flags.
	 */
	private boolean isFlagSet(int theFlag) {
		return (flags & theFlag) != 0;
	}
	
	/**
	 * This method applies this rule to the aggregate and its children. 
	 */
	void applyRules(FndAbstractRecord view, FndCompoundAttributeMeta meta) {
		boolean ruleApplies = false;
		
		// Attribute rules match by identity of the meta.
		if (aggregateMeta != null && aggregateMeta == meta) {			
			ruleApplies = true;
		} else if (recordClass != null && recordClass.isInstance(view)) {
			ruleApplies = true;
		} 
		
		// Records the rule does not match keep their current remove setting.
		if (ruleApplies) {
			// flag 4 denies removal
			view.setRemoveAllowed(!isFlagSet(4));
		}

		// Descends into non-null arrays and aggregates. Each child gets the meta of the attribute
		// holding it, so attribute rules can match nested records.
		FndAttribute.Iterator i = view.details();
		while (i.hasNext()) {
			FndAttribute attr = i.next();
			if (attr.isNull())
				continue;
			
			if (attr instanceof FndAbstractArray) {
				FndAbstractArray arr = (FndAbstractArray)attr;
				for (int idx = 0; idx < arr.size(); ++idx) {
					applyRules(arr.internalGet(idx), (FndCompoundAttributeMeta) attr.getMeta());
				}
			} else if (attr instanceof FndAbstractAggregate) {
				FndAbstractAggregate agg = (FndAbstractAggregate)attr;
				applyRules(agg.internalGetRecord(), (FndCompoundAttributeMeta) attr.getMeta());
			}
		}
	}

	/**
	 * Only class-based rules can deny removal here. Attribute rules always allow it.
	 */
	boolean isRemoveAllowed(FndAbstractRecord view) {
		return !(recordClass != null && recordClass.isInstance(view))
			|| !isFlagSet(4); 
	}
}
