package com.draterio.jsf.record;

/**
 * Extends the FndBaseEntityView class with the entity attributes CREATED_BY, CREATED_DATE and OBJ_VERSION.
 */
public class FndEntityView extends FndBaseEntityView {

	/**
	 * Owned by each FndEntityView instance. Each constructor points their record meta at the
	 * view being built.
	 */
	private final FndAttributeMeta objVersionMeta = new FndAttributeMeta(true, "OBJ_VERSION", "ROWVERSION");
	private final FndAttributeMeta createdByMeta = new FndAttributeMeta(true, "CREATED_BY", "CREATED_BY", 30);
	private final FndAttributeMeta createdDateMeta = new FndAttributeMeta(true, "CREATED_DATE", "CREATED_DATE");

	public final FndInteger objVersion = new FndInteger(objVersionMeta);
	public final FndText createdBy = new FndText(createdByMeta);
	public final FndTimestamp createdDate = new FndTimestamp(createdDateMeta);

	/**
	 * Constructs entity view from record meta data.
	 * 
	 * @param meta the meta data of the current record
	 */
	public FndEntityView(FndRecordMeta meta) {
		super(meta);
		objVersionMeta.setRecordMeta(meta);
		createdByMeta.setRecordMeta(meta);
		createdDateMeta.setRecordMeta(meta);

		// The attributes are added after their metas are bound to this record meta.
		add(objVersion);
		add(createdBy);
		add(createdDate);
	}

	/**
	 * Constructs entity view taking name, table and entity as parameters.
	 */
	public FndEntityView(String name, String table, String entity) {
		super(new FndRecordMeta(name, table, entity));
		// Here meta is the record meta that super has just stored.
		objVersionMeta.setRecordMeta(meta);
		createdByMeta.setRecordMeta(meta);
		createdDateMeta.setRecordMeta(meta);

		add(objVersion);
		add(createdBy);
		add(createdDate);
	}

	@Override
	public FndAbstractRecord newInstance() {
		return new FndEntityView(meta);
	}

	/**
	 * Always false and final, so no subclass can change it.
	 */
	@Override
	final boolean makeParentDirty() {
		return false;
	}

	/**
	 * Is this one of the entity attributes defined by this class?
	 */
	@Override
	protected boolean isEntityAttribute(FndAttribute attr) {
		// Identity comparison: only this view's own three attribute instances match, not equal
		// attributes of another record.
		return attr == createdBy || attr == createdDate || attr == objVersion;
	}
}
