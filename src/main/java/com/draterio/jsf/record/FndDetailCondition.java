/*
 * Query condition that is itself a record, linking a compound attribute of a parent record to a
 * persistent detail view. It has three attributes: CONTAINER holds the compound attribute's name,
 * DETAIL wraps the detail view, and CATEGORY holds the query reference category as text. The full
 * constructor fills these and caches the parent-key reference meta and the container meta taken
 * from the compound attribute, which the getters then return.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.IfsRuntimeException;

public class FndDetailCondition extends FndCondition {
	/**
	 * These metas are static, so every condition shares the record meta "__DETAIL" and the same
	 * attribute metas.
	 */
	private final static FndRecordMeta viewMeta = new FndRecordMeta("__DETAIL");
	private final static FndAttributeMeta containerMeta = new FndAttributeMeta("CONTAINER");
	private final static FndAttributeMeta detailMeta = new FndAttributeMeta("DETAIL");
	private final static FndAttributeMeta categoryMeta = new FndAttributeMeta("CATEGORY");

	final FndAlpha container = new FndAlpha(containerMeta);
	private final FndCompoundItem detail = new FndCompoundItem(detailMeta);
	private final FndAlpha category = new FndAlpha(categoryMeta);

	private FndCompoundReferenceMeta parentKeyInElement = null;
	private FndCompoundReferenceMeta parentKeyInParent = null;
	private FndCompoundAttributeMeta metaContainer = null;

	/**
	 * Adds the three attributes in order and marks the record as a query record. newInstance uses
	 * this constructor, so such an instance has null cached meta.
	 */
	protected FndDetailCondition() {
		super(false, viewMeta);
		add(container);
		add(detail);
		add(category);
		setState(FndRecordState.QUERY_RECORD);
	}

	protected FndDetailCondition(FndCompoundAttribute attr, FndPersistentView detail, FndQueryReferenceCategory category) {
		this();

		this.detail.setRecord(detail);

		// setValue can throw the checked ApplicationException, which is wrapped in a runtime
		// exception because the constructor declares none.
		try {
			container.setValue(attr.getName());
			this.category.setValue(category.toString());
		} catch (ApplicationException e) {
			throw new IfsRuntimeException(e, "DETAILCONSTR:Could not create detail condition");
		}

		initContainerMetaData(attr);

		setState(FndRecordState.QUERY_RECORD);
	}

	void initContainerMetaData(FndCompoundAttribute attr) {
		parentKeyInElement = attr.getCompoundMeta().getParentKeyInElement();
		parentKeyInParent = attr.getParentKeyInParent().getMeta();
		metaContainer = attr.getCompoundMeta();
	}

	public FndPersistentView getDetail() {
		return (FndPersistentView) detail.getRecord();
	}

	public FndCompoundReferenceMeta getParentKeyInElement() {
		return parentKeyInElement;
	}

	public FndCompoundReferenceMeta getParentKeyInParent() {
		return parentKeyInParent;
	}

	public FndCompoundAttributeMeta getMetaContainer() {
		return metaContainer;
	}

	public FndAbstractRecord newInstance() {
		return new FndDetailCondition();
	}

	public FndQueryReferenceCategory getCategory() {
		// The category is stored through toString and converted back here by
		// toQueryReferenceCategory.
		return FndQueryReferenceCategory.toQueryReferenceCategory(category.getValue());
	}
}
