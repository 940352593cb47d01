/*
 * Holds the descriptive data of one record attribute: its type and inner types, its name, the
 * record meta that owns it, its data and domain columns, size limits, referenced view and entity,
 * and a bit set of flags. The many constructors chain into each other, each adding one more piece
 * on top of a shorter form. Flags start with UPDATE_ALLOWED, and flag-taking constructors only OR
 * their bits in, so that bit stays on unless unsetFlag clears it. Name, type and record meta are
 * write-once through their setters, which act only while the field is still null.
 */
package com.draterio.jsf.record;

import java.io.Serializable;

public class FndAttributeMeta implements Serializable {

	/**
	 * Each flag is a distinct power of two, so flags combine with bitwise OR; for example
	 * MANDATORY | QUERYABLE gives 33, and each bit can then be tested on its own.
	 */
	public static final int MANDATORY = 1;
	public static final int UPPER_CASE = 2;
	public static final int SYSTEM_KEY = 4;
	public static final int PERSISTENT = 8;
	public static final int PUBLIC = 16;
	public static final int QUERYABLE = 32;
	public static final int DERIVED = 64;
	public static final int SERVER_GENERATED = 128;
	public static final int UPDATE_ALLOWED = 256;
	public static final int ENCRYPTED_VALUE = 512;

	private FndRecordMeta recordMeta = null;
	private FndAttributeType type = null;
	/**
	 * Set to a one-element array holding type whenever the type is set by a constructor or
	 * setType, but setInnerTypes can replace it with any array.
	 */
	private FndAttributeType[] innerTypes = null;
	private String name = null;
	/**
	 * Stays null when no column is given; constructors skip null or zero-length column names, so
	 * getColumn then returns null.
	 */
	private String[] dataColumns = null;
	private FndSqlType[] dataColumnTypes = null;
	private String[] domainColumns = null;
	private boolean longColumn = false;
	private boolean key = false;
	private String definition = null;
	private String iidPlsqlPackage = null;
	private String termId = null;
	private String termUsageId = null;
	private boolean containerRef = false;
	private String referredView = null;
	private String referredEntity = null;
	/**
	 * -1 means the length, precision or scale was never given; the getters return it unchanged, so
	 * callers must check for it.
	 */
	private int length = -1;
	private int precision = -1;
	private int scale = -1;
	/**
	 * Because setFlagValue only ORs, passing MANDATORY to a constructor yields 257 (MANDATORY plus
	 * UPDATE_ALLOWED), not 1.
	 */
	private int flags = FndAttributeMeta.UPDATE_ALLOWED;
	private boolean isEntityAttribute = false;
	private Direction direction;

	/**
	 * Leaves name null, so a later setName call can still fill it in.
	 */
	public FndAttributeMeta(FndAttributeType type) {
		innerTypes = new FndAttributeType[] { type };
		this.type = type;
	}

	public FndAttributeMeta(String name) {
		this.name = name;
	}

	public FndAttributeMeta(String name, String column) {
		this.name = name;
		if (column != null && column.length() > 0)
			dataColumns = new String[] { column };
	}

	public FndAttributeMeta(String name, Direction direction) {
		this(name);
		this.direction = direction;
	}

	public FndAttributeMeta(FndAttributeType type, String name) {
		this(type);
		this.name = name;
	}

	public FndAttributeMeta(String name, String column, boolean longColumn) {
		this(name, column);
		this.longColumn = longColumn;
	}

	public FndAttributeMeta(FndAttributeType type, String name, boolean longColumn) {
		this(type, name);
		this.longColumn = longColumn;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name) {
		this(name);
		this.recordMeta = recordMeta;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, boolean longColumn) {
		this(recordMeta, name);
		this.longColumn = longColumn;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column) {
		this(recordMeta, name);
		if (column != null && column.length() > 0)
			dataColumns = new String[] { column };
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, boolean longColumn) {
		this(recordMeta, name, column);
		this.longColumn = longColumn;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, boolean longColumn, boolean key) {
		this(recordMeta, name, column, longColumn);
		this.key = key;
	}

	/**
	 * column1 becomes the domain column and column2 the data column; each is stored only if
	 * non-empty, so either array may stay null on its own.
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column1, String column2) {
		this(recordMeta, name);
		if (column1 != null && column1.length() > 0)
			domainColumns = new String[] { column1 };
		if (column2 != null && column2.length() > 0)
			dataColumns = new String[] { column2 };
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String[] domainColumns, String[] dataColumns, FndSqlType[] dataColumnTypes) {
		this(recordMeta, name);
		this.domainColumns = domainColumns;
		this.dataColumns = dataColumns;
		this.dataColumnTypes = dataColumnTypes;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String[] domainColumns, String[] dataColumns, FndSqlType[] dataColumnTypes, boolean key) {
		this(recordMeta, name, domainColumns, dataColumns, dataColumnTypes);
		this.key = key;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column1, String column2, String referredView, String referredEntity, boolean containerRef) {
		this(recordMeta, name, column1, column2);
		this.referredView = referredView;
		this.referredEntity = referredEntity;
		this.containerRef = containerRef;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column1, String column2, String referredView, String referredEntity, boolean containerRef, boolean key) {
		this(recordMeta, name, column1, column2, referredView, referredEntity, containerRef);
		this.key = key;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String[] domainColumns, String[] dataColumns, FndSqlType[] dataColumnTypes, String referredView, String referredEntity,
			boolean containerRef) {
		this(recordMeta, name, domainColumns, dataColumns, dataColumnTypes);
		this.referredView = referredView;
		this.referredEntity = referredEntity;
		this.containerRef = containerRef;
	}

	/**
	 * The given flags are added to the default UPDATE_ALLOWED bit rather than replacing it.
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags) {
		this(recordMeta, name, column);
		this.setFlagValue(flags);
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column1, String column2, int flags) {
		this(recordMeta, name, column1, column2);
		this.setFlagValue(flags);
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, boolean longColumn, boolean key, int flags) {
		this(recordMeta, name, column, longColumn, key);
		this.setFlagValue(flags);
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int length) {
		this(recordMeta, name, column, flags);
		this.length = length;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, boolean key) {
		this(recordMeta, name, column, flags);
		this.key = key;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int length, boolean key) {
		this(recordMeta, name, column, flags, length);
		this.key = key;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int precision, int scale) {
		this(recordMeta, name, column, flags);
		this.precision = precision;
		this.scale = scale;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int precision, int scale, boolean key) {
		this(recordMeta, name, column, flags, precision, scale);
		this.key = key;
	}

	/**
	 * Has no record meta or type; it always adds PERSISTENT to the default UPDATE_ALLOWED bit.
	 */
	public FndAttributeMeta(boolean isEntityAttribute, String name, String column) {
		this(name, column);
		this.isEntityAttribute = isEntityAttribute;
		this.setFlagValue(PERSISTENT);
	}

	public FndAttributeMeta(boolean isEntityAttribute, String name, String column, int length) {
		this(isEntityAttribute, name, column);
		this.length = length;
	}

	public Direction getDirection() {
		return this.direction;
	}

	public boolean isEntityAttribute() {
		return this.isEntityAttribute;
	}

	/**
	 * Returns true if any bit of the mask is set, so a combined mask such as MANDATORY | PUBLIC is
	 * true when just one of them is on.
	 */
	private boolean getFlagValue(int flag) {
		return (this.flags & flag) != 0;
	}

	public final boolean isMandatory() {
		return getFlagValue(MANDATORY);
	}

	public final boolean isUpperCase() {
		return getFlagValue(UPPER_CASE);
	}

	public final boolean isQuearyable() {
		return getFlagValue(QUERYABLE);
	}

	public final boolean isPersistent() {
		return getFlagValue(PERSISTENT);
	}

	public final boolean isPublic() {
		return getFlagValue(PUBLIC);
	}

	public final boolean isDerived() {
		return getFlagValue(DERIVED);
	}

	public final boolean isServerGenerated() {
		return getFlagValue(SERVER_GENERATED);
	}

	public final boolean isUpdateAllowed() {
		return getFlagValue(UPDATE_ALLOWED);
	}

	public final boolean isEncrypted() {
		return getFlagValue(ENCRYPTED_VALUE);
	}

	/**
	 * Can only turn bits on; unsetFlag is the only way to clear one.
	 */
	protected final void setFlagValue(int flag) {
		this.flags |= flag;
	}

	/**
	 * Returns this so it can be chained after construction, for example to drop the default
	 * UPDATE_ALLOWED bit.
	 */
	public FndAttributeMeta unsetFlag(int flag) {
		this.flags &= ~flag;
		return this;
	}

	public FndRecordMeta getRecordMeta() {
		return recordMeta;
	}

	/**
	 * Write-once: once a record meta is set, later calls are ignored, so a meta already bound to a
	 * record keeps that record.
	 */
	public void setRecordMeta(FndRecordMeta recordMeta) {
		if (this.recordMeta == null)
			this.recordMeta = recordMeta;
	}

	public String getName() {
		return name;
	}

	public String getReferredView() {
		return referredView;
	}

	public String getReferredEntity() {
		return referredEntity;
	}

	public int getLength() {
		return length;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * With record meta package "p", type "T" and name "n" the result is "p.T.n"; without record
	 * meta it is just the name, which may be null.
	 */
	public String getFullName() {
		String fullName;
		if (recordMeta != null) {
			fullName = recordMeta.getPackage() + "." + recordMeta.getType() + "." + name;
		} else {
			fullName = name;
		}
		return fullName;
	}

	public void setLength(int attrLength) {
		this.length = attrLength;
	}

	/**
	 * Write-once, like setRecordMeta: ignored once a name exists.
	 */
	public void setName(String name) {
		if (this.name == null)
			this.name = name;
	}

	public String[] getColumns() {
		return dataColumns;
	}

	/**
	 * Returns only the first data column; null when no column was given.
	 */
	public String getColumn() {
		return dataColumns != null ? dataColumns[0] : null;
	}

	public FndSqlType[] getColumnTypes() {
		return dataColumnTypes;
	}

	public String[] getDomainColumns() {
		return domainColumns;
	}

	public FndAttributeType getType() {
		return type;
	}

	/**
	 * Sets type and innerTypes together, and only on the first call; later calls change neither,
	 * even if the inner types were replaced in between.
	 */
	public void setType(FndAttributeType type) {
		if (this.type == null) {
			innerTypes = new FndAttributeType[] { type };
			this.type = type;
		}
	}

	public FndAttributeType[] getInnerTypes() {
		return innerTypes;
	}

	/**
	 * No check against type, so the array may differ from the single-element form that setType
	 * builds.
	 */
	public void setInnerTypes(FndAttributeType[] types) {
		this.innerTypes = types;
	}

	public boolean isLong() {
		return longColumn;
	}

	public boolean isContainerReference() {
		return containerRef;
	}

	/**
	 * An explicit key flag wins; otherwise the answer comes from the attribute type's own isKey,
	 * and it is false when no type is set.
	 */
	public boolean isKey() {
		return key ? true : (type != null ? type.isKey() : false);
	}

	/**
	 * Returns this so definition, term and package setters can be chained.
	 */
	public FndAttributeMeta setDefinition(String definition) {
		this.definition = definition;
		return this;
	}

	public String getDefinition() {
		return definition;
	}

	public FndAttributeMeta setTerm(String termId, String termUsageId) {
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

	public FndAttributeMeta setIidPlsqlPackage(String iidPlsqlPackage) {
		this.iidPlsqlPackage = iidPlsqlPackage;
		return this;
	}

	public String getIidPlsqlPackage() {
		return iidPlsqlPackage;
	}

	/**
	 * A private constructor means the only instances built in code are the four constants below,
	 * so directions can be compared by identity.
	 */
	public static final class Direction implements Serializable {
		private String name;

		private Direction(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}

		/**
		 * Called by Java serialization after an object is read; a name that matches none of the
		 * four constants keeps the freshly read object.
		 */
		private Object readResolve() {
			// Map back to the shared constant so identity comparison still holds.
			if (IN.name.equals(name))
				return IN;
			if (IN_OUT.name.equals(name))
				return IN_OUT;
			if (OUT.name.equals(name))
				return OUT;
			if (RETURN_VALUE.name.equals(name))
				return RETURN_VALUE;
			return this;
		}
	}

	/**
	 * readResolve matches against these names, so renaming one changes which serialized values map
	 * back to it.
	 */
	public static final Direction IN = new Direction("IN");
	public static final Direction IN_OUT = new Direction("IN_OUT");
	public static final Direction OUT = new Direction("OUT");
	public static final Direction RETURN_VALUE = new Direction("RETURN_VALUE");

}
