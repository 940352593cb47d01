package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.serialization.FndTokenWriter;

public abstract class FndCompoundAttribute extends FndAttribute {

	private FndCompoundReference parentKeyInParent;

	protected FndCompoundAttribute(FndAttributeType type) {
		super(type);
	}

	protected FndCompoundAttribute(FndAttributeType type, String name) {
		super(type, name);
	}

	protected FndCompoundAttribute(FndAttributeMeta meta) {
		super(meta);
	}

	protected FndCompoundAttribute(FndAttributeMeta meta, FndCompoundReference parentKeyInParent, FndAttributeType type) {
		this(meta);
		this.parentKeyInParent = parentKeyInParent;
		setType(type);
	}
	
	protected void setParentKeyInParent(FndCompoundReference parentKeyInParent) {
		this.parentKeyInParent = parentKeyInParent;
	}

	public boolean isCompound() {
		return true;
	}

	/**
	 * Returns true if any of the low-level connected entities have persistent attributes
	 * @return true if the element meta data has persistent parts
	 */
	public boolean hasPersistentParts() {
		// Returns false when the meta is not compound meta.
		if (getMeta() instanceof FndCompoundAttributeMeta) {
			return (getCompoundMeta()).getElement().hasPersistentParts();
		}
		return false;
	}

	public FndCompoundAttributeMeta getCompoundMeta() {
		return (FndCompoundAttributeMeta) getMeta();
	}
	
	public FndCompoundReference getParentKeyInParent() {
		return this.parentKeyInParent;
	}
	
	protected FndDetailCondition createCondition( FndPersistentView detail, FndQueryReferenceCategory category ) {
		FndAbstractRecord record = getParentRecord();
		// Returns null while this attribute is not attached to a record.
		return record != null ? new FndDetailCondition( this, detail, category ) : null;
	}

	/**
	 * Returns true if this component should be deleted when the container is deleted. Returns false otherwise.
	 * The default implementation returns false.
	 */
	public boolean cascadeDelete() {
		return false;
	}
	
	/**
	 * Returns <code>true</code> if the view referred to by this compound attribute is marked as containing
	 * dependent family members of the parent view. Returns <code>false</code> otherwise.
	 * The default implementation returns <code>false</code>.
	 */
	public boolean containsDependentDetails() {
		return false;
	}
	
	protected void connectElementToParent(FndAbstractRecord element) {

	}
	
	protected void setParentKeyInElement(FndAbstractRecord element, FndCompoundReference ref) {
		element.setParentKey(ref);
	}

	protected void setSuperReference(FndAbstractRecord element, FndCompoundReference ref) {
		FndCompoundReference pk = element.getPrimaryKey();
		if (pk != null) pk.setSuperReference(ref);
	}
	
	// Connect the element to our record
	protected void connectElement(FndAbstractRecord element) {
		element.setContainer(this);
		connectElementToParent(element);
	}

	// Disconnects the element from our record
	void disconnectElement(FndAbstractRecord element) {
		element.setContainer(null);
		setParentKeyInElement(element, null);
		setSuperReference(element, null);
	}
	
	/**
	 * After moving to another view, this points parentKeyInParent at that view's reference with
	 * the same meta. If none matches, the old reference stays.
	 */
	void reconnect(FndView to) {
		if (parentKeyInParent != null) {
			for (int i = 0; i < to.getCompoundReferenceCount(); i++) {
				FndCompoundReference ref = to.getCompoundReference(i);
				if (ref.getMeta() == parentKeyInParent.getMeta()) {
					this.parentKeyInParent = ref;
					break;
				}
			}
		}
	}

	void setParentDirty() {
		if (rec != null) rec.setDirty();
	}

	public static interface Iterator {
		public boolean hasNext();
		public FndCompoundAttribute next();
	}
	
	// Override formatting to work with compound elements (detail/aggregate)
	protected void format( FndTokenWriter stream, FndAbstractRecord.ChangedValueMode mode, boolean releaseMemory ) throws ParseException {	
		// Tokens are written in a fixed order: name, type, state, then either the value or the
		// null token.
		String temp = getName();
		if (temp != null) {
			// attribute name token
			stream.write( '\u0018' );
			stream.write( temp );
		}
		
		FndAttributeType type= getType();
		if (type != null) {
			// data type token
			stream.write( '\u0017' );
			stream.write( type.toString() );
		}
		temp = getState();
		// An empty state writes no state token.
		if (!"".equals( temp )) {
			// state token
			stream.write( '\u0016' );
			stream.write( temp );
		}
		
		if (isNull()) {
			// null value token
			stream.write( '\u0014' );
		} else {
			formatValue(stream, releaseMemory);
		}
	}
	
	int serializedSize( FndAbstractRecord.ChangedValueMode changedValueMode ) {
		int data = 0;		
		
		String temp = getName();
		if (temp != null) {
			data = data + temp.length() + 1;  
		}
		
		FndAttributeType type= getType();
		if (type != null) {
			data= data + type.toString().length() + 1;
		}

		// A flat 3 is added whatever the state string is; the state's own length is not counted.
		// Example: name "LINES", type "ARRAY", null value gives 6 + 6 + 3 + 1 = 16.
		data= data + 3;

		if (isNull()) {
			data= data + 1;
		} else {
			data= data + serializedValueSize( changedValueMode );
		}
		
		return data;
	}
	
}
