/*
 * Holds the metadata of one record type: its package and type name, its database storage (table,
 * entity, PL/SQL package, LOB table), its filters, details and primary key. A meta built from a
 * superMeta copies the storage fields from it once, in the constructor. The primary key,
 * stereotype filter, term lookup, root and persistence flag are instead resolved by walking up the
 * superMeta chain when first asked for. The primary key and the persistence flag are then cached
 * here. Most setters return this so calls can be chained.
 */
package com.draterio.jsf.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FndRecordMeta implements Serializable {

	/**
	 * Sentinel meaning "no primary key anywhere in the chain". It lets getPrimaryKey cache a
	 * negative result, and it is recognised by identity, not equality.
	 */
	private static final FndCompoundReferenceMeta NULL_PRIMARY_KEY = new FndCompoundReferenceMeta(null, null, null);
	
	private String dataSource;
	private boolean isReadOnly;
	private String module;
	private String pkg;
	private String type;
	private String table;
	private String entity;
	private String plsqlPackage;
	private String lobTable;
	private FndRecordMeta superMeta;
	private boolean isOptional;
	
	/**
	 * Null means not yet known. The table constructor and addDetail can set it to TRUE directly;
	 * otherwise hasPersistentParts derives it from superMeta on first call.
	 */
	private Boolean hasPersistentParts;
	
	/** The attribute descriptions of all detail records of this compound record. */
	private List<FndCompoundAttributeMeta> details = new ArrayList<FndCompoundAttributeMeta>();
	
	/** The primary key of this compound record. */
	private FndCompoundReferenceMeta primaryKey;

	private ArrayList<FndFilter> filters;
	private FndStereotypeFilter stereotypeFilter;

	private String definition;
	
	private String termId;
	private String termUsageId;

	private boolean isParameterListView; 
	
	private String viewClassName;
	
	public FndRecordMeta(String type) {
		this.type = type;
	}
	
	/**
	 * Copies values, so later changes to the super meta's fields are not seen here. Package, type,
	 * terms, definition and filters are not copied.
	 */
	private void copyFieldsFromSuper(FndRecordMeta superMeta) {
		this.module = superMeta.module;
		this.table = superMeta.table;
		this.entity = superMeta.entity;
		this.plsqlPackage = superMeta.plsqlPackage;
		this.lobTable = superMeta.lobTable;
		this.dataSource = superMeta.dataSource;
		this.isReadOnly = superMeta.isReadOnly;
	}
	
	public FndRecordMeta(String pkg, String type) {
		this(type);
		this.pkg = pkg;
	}
	
	/**
	 * A null superMeta throws a NullPointerException in copyFieldsFromSuper.
	 */
	public FndRecordMeta(FndRecordMeta superMeta, String pkg, String type) {
		this(pkg, type);
		this.superMeta = superMeta;
		copyFieldsFromSuper(superMeta);
	}
	
	public FndRecordMeta(String pkg, String type, String table) {
		this(pkg, type);
		this.table = table;
		// A record with its own table has persistent parts, so hasPersistentParts never needs to
		// consult a superMeta for it.
		hasPersistentParts = Boolean.TRUE;
	}
	
	/**
	 * @param sqlStorage Unused.
	 */
	public FndRecordMeta(String pkg, String type, String table, boolean sqlStorage) {
		this(pkg, type, table);
	}
	
	public FndRecordMeta(String module, String pkg, String type, String table, String entity) {
		this(pkg, type, table);
		this.module = module;
		this.entity = entity;
	}
	
	/**
	 * @param sqlStorage Unused.
	 */
	public FndRecordMeta(String module, String pkg, String type, String table, String entity, boolean sqlStorage) {
		this(module, pkg, type, table, entity);
	}
	
	/**
	 * A non-null stereotype is added like any filter and also becomes this meta's
	 * stereotypeFilter.
	 */
	public FndRecordMeta(String module, String pkg, String type, String table, String entity, boolean sqlStorage, FndStereotypeFilter stereotype) {
		this(module, pkg, type, table, entity);
		if (stereotype != null) {
			addFilter(stereotype);
		}
	}
	
	public FndRecordMeta(String module, String pkg, String type, String table, String entity, FndStereotypeFilter stereotype) {
		this(module, pkg, type, table, entity);
		if (stereotype != null) {
			addFilter(stereotype);
		}
	}

	public FndRecordMeta(String module, String pkg, String type, String table, String entity, String plsqlPackage) {
		this(module, pkg, type, table, entity);
		this.plsqlPackage = plsqlPackage;
	}
	
	/**
	 * If the lobTable parameter is null then table+"_TAB" will be assumed.
	 */
	public FndRecordMeta(String module, String pkg, String type, String table, String entity, String plsqlPackage, String lobTable) {
		this(module, pkg, type, table, entity, plsqlPackage);
		this.lobTable = lobTable;
	}

	public FndRecordMeta setDataSource(String name) {
		dataSource = name;
		return this;
	}

	public String getDataSource() {
		return dataSource;
	}
	
	public FndRecordMeta setViewClassName(String name) {
		viewClassName = name;
		return this;
	}

	public String getViewClassName() {
		return viewClassName;
	}

	public FndRecordMeta setParameterListView() {
		isParameterListView = true;
		return this;
	}

	public boolean isParameterListView() {
		return isParameterListView;
	}

	public String getPackage() {
		return pkg;
	}
	
	public String getModule() {
		return module;
	}
	
	/** Sets the package only if none is set yet. */
	public void setPackage(String pkg) {
		// The first value wins: new FndRecordMeta("a", "T") followed by setPackage("b") keeps "a".
		if (this.pkg == null) {
			this.pkg = pkg;
		}
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		// Every constructor sets the type, so only a meta built with a null type can take a type
		// here.
		if (this.type == null) {
			this.type = type;
		}
	}
	
	public String getTable() {
		return table;
	}

	public String getEntity() {
		return entity;
	}

	public String getPlsqlPackage() {
		return plsqlPackage;
	}

	public String getLobTable() {
		// Derives the default from the table name, for example table "ORDER" with no lobTable
		// gives "ORDER_TAB".
		return lobTable == null ? table+"_TAB" : lobTable;
	}

	public FndRecordMeta getSuperMeta() {
		return superMeta;
	}

	public FndRecordMeta getRootMeta() {
		// Recurses until it reaches a meta with no superMeta.
		return superMeta != null ? superMeta.getRootMeta() : this;
	}

	public FndRecordMeta findParentWithTermId() {
		// Returns the nearest meta in the chain, starting with this one, that has a termId, or
		// null if none has one.
		if (termId == null)
			return superMeta != null ? superMeta.findParentWithTermId() : null;
		return this;
	}
	
	public boolean isPersistent() {
		return table != null;
	}

	public boolean isLU() {
		return plsqlPackage != null;
	}

	public boolean hasPersistentParts() {
		// Cached after the first call, so a later change in the super meta is not reflected. Only
		// addDetail can still switch the flag to TRUE.
		if (hasPersistentParts != null) {
			return hasPersistentParts.booleanValue();
		}
		
		if (superMeta == null) {
			hasPersistentParts = Boolean.FALSE;
		} else {
			hasPersistentParts = superMeta.hasPersistentParts() ? Boolean.TRUE : Boolean.FALSE;
		}
		
		return hasPersistentParts;
	}

	void addDetail(FndCompoundAttributeMeta detail) {
		details.add(detail);
		// The flag only ever moves to TRUE here; adding a non-persistent detail leaves an earlier
		// value unchanged.
		if (detail.getElement().hasPersistentParts()) {
			hasPersistentParts = Boolean.TRUE;
		}
	}
	
	void setPrimaryKey(FndCompoundReferenceMeta primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public FndCompoundReferenceMeta getPrimaryKey() {
		// The sentinel is turned back into null for callers.
		if (primaryKey == NULL_PRIMARY_KEY) {
			return null;
		} else if (primaryKey != null) {
			return primaryKey;
		} else if (superMeta == null) {
			primaryKey = NULL_PRIMARY_KEY;
		} else {
			// Takes the super meta's key and caches it here, using the sentinel when the super
			// meta has none.
			primaryKey = superMeta.getPrimaryKey();
			if (primaryKey == null) {
				primaryKey = NULL_PRIMARY_KEY;
			}
		}
		
		// The recursive call finds primaryKey already set and returns through one of the first two
		// branches, so it goes only one level deeper.
		return getPrimaryKey();
	
	}

	public void addFilter(FndFilter filter) {
		// The list is created on the first filter, so getFilters hands a null list to the iterator
		// while no filter has been added.
		if ( filters == null ) {
			filters = new ArrayList<FndFilter>();
		}
		filters.add(filter);
		if ( filter instanceof FndStereotypeFilter ) {
			// If several stereotype filters are added, the last one wins.
			this.stereotypeFilter = (FndStereotypeFilter)filter;
		}
	}
	
	public FndFilter.Iterator getFilters() {
		return new FndFilter.Iterator(filters);
	}

	public FndStereotypeFilter getStereotypeFilter() {
		// Falls back to the nearest ancestor's stereotype filter when this meta has none.
		return stereotypeFilter != null ? stereotypeFilter : (superMeta != null ? superMeta.getStereotypeFilter() : null); 
	}
	
	public FndRecordMeta setDefinition(String definition) {
		this.definition = definition;
		return this;
	}

	public String getDefinition() {
		return definition;
	}

	public FndRecordMeta setTerm(String termId, String termUsageId) {
		this.termId = termId;
		this.termUsageId = termUsageId;
		return this;
	}

	public String getTermId() {
		return termId;
	}

	public String getTermUsageId() {
		return termUsageId;
	}

	/**
	 * Defines this record as optional. By default it is mandatory.
	 */
	public FndRecordMeta setOptional() {
		isOptional = true;
		return this;
	}

	public boolean isOptional() {
		return isOptional;
	}

	public FndRecordMeta setReadOnly() {
		// Besides this setter, the flag can also come from the super meta at construction.
		isReadOnly = true;
		return this;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}
	
}
