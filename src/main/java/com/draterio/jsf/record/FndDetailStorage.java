/*
 * Storage for detail data: query a query record into an array, save entity views.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsException;

public interface FndDetailStorage {

	public FndAbstractArray query(FndQueryRecord qry) throws IfsException;

	public void save(FndBaseEntityView entity) throws IfsException;

}
