package com.draterio.jsf.record;

/**
 * An object that returns one or more {@link FndAttribute}s to be used as sort fields.
 */
public interface FndSortField {
    /**
     * This direction applies to every attribute from sortFieldIterator.
     */
    FndSort.Direction getSortDirection();

    FndSortField descending();

    FndAttribute.Iterator sortFieldIterator();
}
