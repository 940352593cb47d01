/*
 * Orders records either by their sort key, when built without an attribute name, or by the value
 * of one named attribute. Records whose attribute is null come after those that have a value.
 */
package com.draterio.jsf.record;

import java.util.Comparator;

public class FndRecordComparator implements Comparator<FndAbstractRecord> {

	private String attrName;

	FndRecordComparator() {
	}

	public FndRecordComparator(String attrName) {
		this.attrName = attrName;
	}

	@Override
	public int compare(FndAbstractRecord o1, FndAbstractRecord o2) {
		int s = 0;
		if (attrName == null) {
			FndSortKey k1 = o1.getSortKey();
			FndSortKey k2 = o2.getSortKey();
			s = k1.compareTo(k2);
		} else {
			FndAttribute a1 = o1.getAttribute(attrName);
			FndAttribute a2 = o2.getAttribute(attrName);
			// A null attribute sorts last: a1 null and a2 set gives 1, both null gives 0.
			if (a1.isNull() && !a2.isNull()) {
				s = 1;
			} else if (a1.isNull() && a2.isNull()) {
				s = 0;
			} else if (!a1.isNull() && a2.isNull()) {
				s = -1;
			} else {
				s = a1.compareTo(a2);
			}
		}
		return s;
	}
}
