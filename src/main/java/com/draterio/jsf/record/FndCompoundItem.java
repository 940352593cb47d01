package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

/**
 * <p>
 * The class represents compound item. This is an attribute holding in turn a record like a condition
 * (FndCondition). This is useful when constructing nested conditions. This class is first and formost
 * intended for internal use in FndCondition
 * <p>
 */

public class FndCompoundItem extends FndAttribute {

	/**
	 * Default costructor of a compound item. Note that the owner record for this attribute is attached first when the
	 * FndCondition object is instantiated.
	 */
	public FndCompoundItem(FndAttributeMeta meta) {
		super(meta);
	}


	/**
	 * Assigns the given value to <code>this</code> FndCompoundItem.
	 * <p>
	 * <em>Note</em>: In order to avoid problems with cyclic dependencin FndCondition.setOwner needs to be assigned
	 * before assigning the compound item. This is the cases specifically for detail conditions.
	 * 
	 * @param rec
	 *            the value
	 */
	public void setRecord(FndAbstractRecord rec) {
		internalSetValue(rec);
		if (rec instanceof FndCondition) {
			((FndCondition) rec).setOwner(getParentRecord());
		}
	}


	/**
	 * Returns the value of <code>this</code> FndCompoundItem.
	 * 
	 * @return the value
	 */
	public FndAbstractRecord getRecord() {
		return (FndAbstractRecord) internalGetValue();
	}


	@Override
	public void formatValue(FndTokenWriter stream, boolean releaseMemory) throws ParseException {
		getRecord().formatBuffer(stream);
		if (releaseMemory) {
			value = null;
		}
	}


	@Override
	int serializedValueSize(FndAbstractRecord.ChangedValueMode changedValueMode) {
		int size = getRecord().serializedBufferSize(changedValueMode);
		return size;
	}

	@Override
	public void format(FndTokenWriter stream, FndAbstractRecord.ChangedValueMode mode, boolean releaseMemory)
			throws ParseException {
		String name = getName();
		if (name != null) {
			stream.write('\u0018');
			stream.write(name);
		}
		FndAbstractRecord rec = getRecord();
		if (rec != null) {
			String type = rec.getType();
			if (type != null) {
				stream.write('\u0017');
				String pkg = rec.getMetaPackage();
				if (pkg != null) {
					stream.write(pkg + "." + type);
				} else {
					stream.write(type);
				}
			}
			FndRecordState state = rec.getState();
			if (state != null) {
				stream.write('\u0016');
				stream.write(state.toString());
			}
		}
		if (isNull()) {
			stream.write('\u0014');
		} else {
			formatValue(stream, releaseMemory);
		}
	}


	@Override
	int serializedSize(FndAbstractRecord.ChangedValueMode changedValueMode) {
		int size = 0;
		String name = getName();
		if (name != null) {
			size += name.length() + 1; // name indicator
		}
		FndAbstractRecord rec = getRecord();
		if (rec != null) {
			String type = rec.getType();
			if (type != null) {
				size += 1; // type indicator
				String pkg = rec.getMetaPackage();
				if (pkg != null) {
					size += pkg.length() + 1 + type.length(); // package separator
				} else {
					size += type.length();
				}
			}
			FndRecordState state = rec.getState();
			if (state != null) {
				size += state.toString().length() + 1; // state indicator
			}
		}
		if (isNull()) {
			size += 1; // null indicator
		} else {
			size += serializedValueSize(changedValueMode) + 1; // value end indicator
		}
		return size;
	}

	@Override
	public void parse(FndTokenReader stream) throws ParseException {
		String name;
		String type = null;
		String pkg = null;
		FndRecordState state;
		setExistent();

		char ch = stream.getDelimiter();

		if (ch == '\u0018') {
			name = stream.getToken();
			setName(name);
			ch = stream.getDelimiter();
		}
		if (ch == '\u0017') {
			type = stream.getToken();
			ch = stream.getDelimiter();

			int i = type.lastIndexOf('.');
			if (i > 0) {
				pkg = type.substring(0, i);
				type = type.substring(i + 1);
			}

			if (pkg == null && getMeta() != null && getMeta().getRecordMeta() != null) {
				pkg = getMeta().getRecordMeta().getPackage();
			}
		}

		if (ch == '\u0014') {
			value = null;
			return;
		}

		FndView view;

		if (type.equals("__COMPOUND")) {
			view = new FndCondition();
		} else if (type.equals("__SIMPLE")) {
			view = new FndSimpleCondition();
		} else if (type.equals("__DETAIL")) {
			view = new FndDetailCondition();
		} else {
			// If parsing details of the detail condition, this
			// is a detail view of the actual record.
			// Everything else is the detail condition itself.
			FndAbstractRecord parent = getParentRecord();
			if (parent instanceof FndDetailCondition) {
				FndDetailCondition parentCondition = ((FndDetailCondition) parent);

				String containerName = parentCondition.container.getValue();

				FndAbstractRecord owner = parentCondition.findOwnerRecord();
				FndAttribute attr = owner.getAttribute(containerName);

				if (attr instanceof FndAbstractArray) {
					view = (FndView) ((FndAbstractArray) attr).newRecord();
				} else if (attr instanceof FndAbstractAggregate) {
					view = (FndView) ((FndAbstractAggregate) attr).getTemplateRecord();
				} else {
					throw new ParseException(
									"COMPITEMTYPE: Invalid type [&1] of container attribute [&2] in serialized compound item.",
									(attr == null) ? "null" : attr.getClass().getName(), containerName);
				}
				parentCondition.initContainerMetaData((FndCompoundAttribute) attr);
			} else {
				view = new FndView(new FndRecordMeta(pkg, type));
			}
		}

		if (ch == '\u0016') {
			state = FndRecordState.parseString(stream.getToken());
			view.setState(state);
			ch = stream.getDelimiter();
		} else {
			view.setState(null);
		}
		if (ch == '\u000e') {
			view.setIdentity(stream.getToken());
			stream.getDelimiter();
		}
		if (view instanceof FndCondition) {
			((FndCondition) view).setOwner(getParentRecord());
		}
		view.parseBuffer(stream);
		value = view;
	}


	/**
	 * Returns property value.
	 * 
	 * @return property value
	 */
	public Object getValue() {
		return value;
	}


	@Override
	protected Object cloneValue() throws CloneNotSupportedException {
		return !isNull() ? getRecord().clone() : null;
	}

	@Override
	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndCompoundItem(meta);
	}


}
