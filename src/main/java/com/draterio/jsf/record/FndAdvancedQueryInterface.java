package com.draterio.jsf.record;

import com.draterio.jsf.base.SystemException;

/**
 * Interface to support generic retrieval of group by clause.
 */
public interface FndAdvancedQueryInterface {

    /**
     * @return explicit expression for group by
     */
    public String getGroupBy() throws SystemException;
}
