/*
 * Record tree that describes an enumeration: an ENUMERATION view with NAME and a VALUES array of
 * ENUMERATION_VALUE records. Each of those has ID, DESCRIPTION and a PROPERTIES array of PROPERTY
 * records made of NAME and VALUE. addValue and addProperty build the tree step by step. The nested
 * views and arrays are inner classes, so each instance is bound to an enclosing
 * FndEnumerationView.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.IfsRuntimeException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.serialization.FndTokenReader;

/**
 * View holding enumeration information: a name and its values with their properties.
 * 
 */
public class FndEnumerationView extends FndView {

	/**
	 * Every meta here is static and shared by all instances; each attribute meta ties its
	 * attribute name to the record meta of the view it belongs to.
	 */
	public final static FndRecordMeta viewMeta = new FndRecordMeta("ENUMERATION");
	private final static FndAttributeMeta nameMeta = new FndAttributeMeta(viewMeta, "NAME");
	private final static FndAttributeMeta valuesMeta = new FndAttributeMeta(viewMeta, "VALUES");

	private final static FndRecordMeta valueViewMeta = new FndRecordMeta("ENUMERATION_VALUE");
	private final static FndAttributeMeta valueIdMeta = new FndAttributeMeta(valueViewMeta, "ID");
	private final static FndAttributeMeta valueDescriptionMeta = new FndAttributeMeta(valueViewMeta, "DESCRIPTION");
	private final static FndAttributeMeta propertiesViewMeta = new FndAttributeMeta(valueViewMeta, "PROPERTIES");

	private final static FndRecordMeta propertyViewMeta = new FndRecordMeta("PROPERTY");
	private final static FndAttributeMeta propertyNameMeta = new FndAttributeMeta(propertyViewMeta, "NAME");
	private final static FndAttributeMeta propertyValueMeta = new FndAttributeMeta(propertyViewMeta, "VALUE");

	public final FndText name = new FndText(nameMeta);
	public final EnumerationValueArray values = new EnumerationValueArray(valuesMeta);

	public FndEnumerationView() {
		super(viewMeta);
		add(name);
		add(values);
	}

	/**
	 * Create a new instance of this view.
	 */
	@Override
	public FndAbstractRecord newInstance() {
		return new FndEnumerationView();
	}

	/**
	 * Static factory giving the same result as newInstance, but typed as FndEnumerationView.
	 */
	public static FndEnumerationView newRecord() {
		return new FndEnumerationView();
	}

	/**
	 * Method that insert a new node in this view.
	 * 
	 * @param id the enumeration value.
	 * @param description the enumeration value description.
	 */
	public Value addValue(String id, String description) {
		// A new Value starts with an empty PROPERTIES array.
		Value value = new Value();

		try {
			value.id.setValue(id);
			value.description.setValue(description);
		} catch (ApplicationException e) {
			// setValue can throw the checked ApplicationException; it is rethrown unchecked with
			// an empty message.
			throw new IfsRuntimeException(e, "");
		}
		// The value is appended to VALUES and returned, so the caller can pass it to addProperty.
		values.add(value);
		return value;
	}

	/**
	 * Method that insert a new property node in the value node.
	 * 
	 * @param valueNode the ENUMERATION_VALUE node.
	 * @param name the property name.
	 * @param value the property value.
	 */
	public FndProperty addProperty(Value valueNode, String name, String value) {
		FndProperty property = new FndProperty();

		try {
			property.name.setValue(name);
			property.value.setValue(value);
		} catch (ApplicationException e) {
			throw new IfsRuntimeException(e, "");
		}
		// The property is appended to the PROPERTIES array of the given value, which must not be
		// null.
		valueNode.properties.add(property);
		return property;
	}

	/**
	 * FndProperty view class
	 */
	public final class FndProperty extends FndView {
		public final FndText name = new FndText(propertyNameMeta);
		public final FndAlpha value = new FndAlpha(propertyValueMeta);

		public FndProperty() {
			super(propertyViewMeta);
			add(name);
			add(value);
		}

		/**
		 * Create a new instance of this view.
		 */
		@Override
		public FndAbstractRecord newInstance() {
			return new FndProperty();
		}

	}

	/**
	 * FndProperty array.
	 */
	public final class PropertiesArray extends FndAbstractArray {

		/**
		 * The no-argument constructor leaves the meta to the base class default.
		 */
		public PropertiesArray() {
		}

		public PropertiesArray(FndAttributeMeta meta) {
			super(meta);
		}

		@Override
		protected FndAttribute newAttribute(FndAttributeMeta meta) {
			// Builds an array of the same class from meta data when the base class asks for a new
			// attribute.
			return new PropertiesArray(meta);
		}

		public boolean add(FndProperty rec) {
			return internalAdd(rec);
		}

		public FndProperty get(int i) {
			return (FndProperty) internalGet(i);
		}

		@Override
		public FndAbstractRecord newRecord() {
			return new FndProperty();
		}

		@Override
		protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
			// An empty record is created first and then reads its own content from the token
			// reader; a ParseException is passed on to the caller.
			FndProperty rec = new FndProperty();
			rec.parse(stream);
			return rec;
		}
	}

	public final class Value extends FndView {
		public final FndText id = new FndText(valueIdMeta);
		public final FndAlpha description = new FndAlpha(valueDescriptionMeta);
		public final PropertiesArray properties = new PropertiesArray(propertiesViewMeta);

		public Value() {
			super(valueViewMeta);
			add(id);
			add(description);
			add(properties);
		}

		/**
		 * Create a new instance of this view.
		 */
		@Override
		public FndAbstractRecord newInstance() {
			return new Value();
		}

	}

	/**
	 * Array that contains the enumeration values.
	 */
	public final class EnumerationValueArray extends FndAbstractArray {

		public EnumerationValueArray() {
		}

		public EnumerationValueArray(FndAttributeMeta meta) {
			super(meta);
		}

		@Override
		protected FndAttribute newAttribute(FndAttributeMeta meta) {
			return new EnumerationValueArray(meta);
		}

		/**
		 * This typed add accepts only Value records and delegates to internalAdd, which gives the
		 * boolean result.
		 */
		public boolean add(Value rec) {
			return internalAdd(rec);
		}

		public Value get(int i) {
			// Casts the stored record back to Value; the index range is checked by internalGet.
			return (Value) internalGet(i);
		}

		@Override
		public FndAbstractRecord newRecord() {
			return new Value();
		}

		@Override
		protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
			Value rec = new Value();
			rec.parse(stream);
			return rec;
		}
	}
}
