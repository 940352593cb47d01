package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;

/**
 * The interface used by the save-storages
 *
 */
public interface FndSaveStorage
{
    /**
     * A specific save-storage implements this method to save to the
     * data storage.
     */
    void save(FndBaseEntityView valueModel) throws IfsException;
}
