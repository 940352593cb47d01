/*
 * Holds one record's sort key for a parsed order-by clause, so that records can be ordered by
 * Comparable. The constructor resolves every attribute path once. It stores a CollationKey for
 * each non-null text attribute and the attribute itself otherwise. compareTo walks the keys in
 * clause order, and the first unequal pair decides the result, negated for a descending direction.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsRuntimeException;

import java.text.CollationKey;
import java.text.Collator;

public final class FndSortKey implements Comparable<FndSortKey> {
    private FndAbstractRecord rec;
    private FndSort.OrderBy orderBy;
    /**
     * There is one entry per order-by attribute, in clause order.
     */
    private Object[] subkeys;

    /**
     * Any failure while resolving paths or building collation keys is rethrown with the clause
     * text and the record type.
     */
    FndSortKey(final FndAbstractRecord rec, final FndSort.OrderBy orderBy, final Collator collator) {
	this.rec = rec;
	this.orderBy = orderBy;

	try {
	    String[][] path = orderBy.getAttributePaths();
	    orderBy.getSortDirections();

	    subkeys = new Object[orderBy.getAttributeCount()];
	    for (int i = 0; i < subkeys.length; i++) {
		FndAttribute attr = FndSort.getAttribute(rec, path[i]);

		if (attr.isNull()) {
		    subkeys[i] = attr;
		} else {
		    if (attr instanceof FndText) {
			FndText t = (FndText) attr;
			CollationKey key = collator.getCollationKey(t.getValue());
			subkeys[i] = key;
		    } else {
			subkeys[i] = attr;
		    }
		}
	    }
	} catch (Exception any) {
	    throw new IfsRuntimeException(any, "NEWSORTKEY:Invalid order by clause [&1] for record &2.&3", orderBy
		    .getText(), rec.getMeta().getPackage(), rec.getName());
	}
    }

    @Override
    public int compareTo(FndSortKey obj) {
	FndSort.Direction[] direction = orderBy.getSortDirections();
	FndSortKey sortKey2 = obj;
	int size = subkeys.length;
	int i = 0;

	try {
	    while (i < size) {
		Object key1 = subkeys[i];
		Object key2 = sortKey2.subkeys[i];
		int result;

		// Collation keys are compared only when both sides have one; if one side's text is null,
		// the text attribute is fetched again and compared as an attribute.
		if (key1 instanceof CollationKey && key2 instanceof CollationKey) {
		    CollationKey collKey1 = (CollationKey) key1;
		    CollationKey collKey2 = (CollationKey) key2;

		    result = collKey1.compareTo(collKey2);

		    if (result != 0) {
			// For a descending attribute the sign flips; a result of 3 becomes -3.
			return (direction[i] == FndSort.ASCENDING) ? result : -result;
		    }
		} else {
		    FndAttribute attr1 = (key1 instanceof FndAttribute) ? (FndAttribute) key1
			    : FndSort.getAttribute(rec, orderBy.getAttributePaths()[i]);
		    FndAttribute attr2 = (key2 instanceof FndAttribute) ? (FndAttribute) key2
			    : FndSort.getAttribute(sortKey2.rec, sortKey2.orderBy.getAttributePaths()[i]);

		    result = attr1.compareTo(attr2);

		    if (result != 0) {
			return (direction[i] == FndSort.ASCENDING) ? result : -result;
		    }
		}

		i++;
	    }
	} catch (Exception any) {
	    // Any exception here is reported with position i.
	    throw new IfsRuntimeException(any, "CMPSORTKEY:Sorting records of type &1.&2 by [&3] failed on key attribute at position &4", rec.getMeta().getPackage(), rec.getName(), orderBy.getText(), String.valueOf(i));
	}

	// All keys are equal, so the two records tie.
	return 0;
    }

    /**
     * Checks that each sort path resolves and can be formatted, and rethrows the first failure
     * together with its position.
     */
    public void debug() {
	String[][] paths = orderBy.getAttributePaths();
	orderBy.getSortDirections();
	final int count = orderBy.getAttributeCount();

	for (int i = 0; i < count; i++) {
	    try {
		FndAttribute attr = FndSort.getAttribute(rec, paths[i]);
		FndSort.formatAttributePath(rec, attr, attr);
	    } catch (Exception any) {
		throw new IfsRuntimeException(any, "DEBUGSORTKEY:FndSortKey.debug() for record of type &1.&2 sorted by [&3] failed on key attribute at position &4", rec.getMeta().getPackage(), rec.getName(), orderBy.getText(), String.valueOf(i));
	    }
	}
    }
}
