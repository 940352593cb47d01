package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;

/**
 * A reference to objects of this type can be used to import an entity.
 */
public interface FndImportStorage {

	/**
	 * Import an entity to the database, or some other persistent storage.
	 */
	void importEntity(FndBaseEntityView entity) throws IfsException;
}
