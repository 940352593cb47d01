/*
 * Binds rule flags to one attribute meta and applies them to an attribute tree: the pre stage sets
 * update-allowed from the flags, the post stage sets mandatory, and both walk nested records.
 */
package com.draterio.jsf.record;

public final class FndAttributeRule {
	private static final int PRE = 0;
	private static final int POST = 1;
	/**
	 * ALL runs the pre and post steps in one pass.
	 */
	private static final int ALL = 2;

	private final FndAttributeMeta attributeMeta;
	private final int flags;

	public FndAttributeRule(FndAttributeMeta attribute, int flags) {
		attributeMeta = attribute;
		this.flags = flags;
	}

	FndAttributeMeta getMetaAttribute() {
		return attributeMeta;
	}

	private boolean isFlagSet(int flag) {
		return (flags & flag) != 0;
	}

	void applyRules(FndAttribute attr) {
		applyRules(attr, ALL);
	}

	void applyPreRules(FndAttribute attr) {
		applyRules(attr, PRE);
	}

	void applyPostRules(FndAttribute attr) {
		applyRules(attr, POST);
	}

	private void applyRules(FndAttribute attr, int type) {
		assert type >= PRE && type <= ALL;

		FndAttributeMeta meta = attr.getMeta();
		if (meta instanceof FndCompoundAttributeMeta)
			meta = ((FndCompoundAttributeMeta) meta).getRootMeta();

		// Identity comparison: only attributes whose meta, or root meta for compound metas, is
		// this exact object are changed; others are only searched for children.
		if (meta == attributeMeta) {
			// Attributes reporting isNotInstalled keep their update-allowed setting.
			if ((type == PRE || type == ALL) && !attr.isNotInstalled()) {
				attr.setUpdateAllowed(isFlagSet(FndAttributeMeta.UPDATE_ALLOWED));
			}
			if (type == POST || type == ALL) {
				attr.setMandatory(isFlagSet(FndAttributeMeta.MANDATORY));
			}
		}

		// Recurse into the attributes of nested records
		if (attr.isCompound() && !attr.isNull()) {
			// Null arrays or aggregates are skipped; every attribute of every nested record gets
			// the same stage.
			if (attr instanceof FndAbstractArray) {
				FndAbstractArray arr = (FndAbstractArray) attr;
				for (int i = 0; i < arr.size(); i++) {
					FndAbstractRecord rec = arr.internalGet(i);
					int attrCount = rec.getAttributeCount();
					for (int j = 0; j < attrCount; j++) {
						FndAttribute child = rec.getAttribute(j);
						applyRules(child, type);
					}
				}
			} else if (attr instanceof FndAbstractAggregate) {
				FndAbstractAggregate agg = (FndAbstractAggregate) attr;
				FndAbstractRecord rec = agg.internalGetRecord();
				if (rec != null) {
					int attrCount = rec.getAttributeCount();
					for (int j = 0; j < attrCount; j++) {
						FndAttribute child = rec.getAttribute(j);
						applyRules(child, type);
					}
				}
			}
		}
	}

}
