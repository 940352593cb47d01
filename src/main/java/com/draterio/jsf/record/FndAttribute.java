package com.draterio.jsf.record;

import com.draterio.jsf.base.FndTranslation;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.base.ValidationException;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

import java.io.Serializable;
import java.util.ArrayList;

public class FndAttribute implements Cloneable, Serializable, FndSortField {
	
	// behaviours flags
	private static final int QUERY = 0x00000002;
	private static final int DIRTY = 0x00000001;
	private static final int NOT_INSTALLED = 0x00000040;
	private static final int CHANGED_VALUE = 0x00000080;

	// existence flags
	private static final int EXIST = 0x00000004;
	private static final int SET = 0x00000008;

	// user permission flags
	private static final int UPDATEALLOWED = 0x00000020;
	private static final int MANDATORY = 0x00000010;

	// internal querying flags
	private static final int QRC_CLEAR_MASK = 0x0FFFFFFF;
	private static final int QRC_MASK = 0x70000000;
	private static final int QRC_SHIFT = 28;

	/** Information less commonly used is separated into this class that only is created when needed. */
	private ExtraInfo extra;
	
	private int flags = QUERY | UPDATEALLOWED;

	protected FndAbstractRecord rec = null;
	/**
	 * Static meta info about this attribute.
	 */
	protected FndAttributeMeta meta;
	protected Object value;

	protected FndAttribute() {
		// Default constructor use with care.
	}

	protected FndAttribute(FndAttributeMeta meta) {
		this.meta = meta;
		if (meta.isMandatory())
			setMandatory(true);
		if (!meta.isUpdateAllowed())
			setUpdateAllowed(false);
	}

	protected FndAttribute(FndAttributeType type) {
		this.meta = new FndAttributeMeta(type);
	}

	protected FndAttribute(FndAttributeType type, String name) {
		this.meta = new FndAttributeMeta(type, name);
	}

	protected FndAttribute(String name) {
		this.meta = new FndAttributeMeta(FndAttributeType.TEXT, name);
	}

	protected FndAttribute(String type, String name) {
		FndAttributeType attrType = FndAttributeType.toAttributeType(type);
		if (attrType == null) {
			// this attribute is unknown to the client, remember the type
			attrType = FndAttributeType.UNKNOWN;
			getOrCreateExtraInfo().type = type;
		}

		this.meta = new FndAttributeMeta(attrType, name);
		setExistent();
	}

	private ExtraInfo getOrCreateExtraInfo() {
		if (extra == null)
			extra = new ExtraInfo();
		return extra;
	}

	protected FndAttribute(String type, String name, Object value) {
		this(type, name);
		this.value = value;
		set();
	}

	protected FndAttribute(FndAttributeType type, String name, Object value) {
		this(type, name);
		this.value = value;
		set();
		setExistent();
	}

	protected FndAttribute(FndAttributeMeta meta, Object value) {
		this(meta);
		this.value = value;
		set();
		setExistent();
	}

	/**
	 * Creates a new instance of an attribute.
	 */
	protected FndAttribute newAttribute(FndAttributeMeta meta) {
		return new FndAttribute(meta);
	}

	private boolean isFlagSet(int flag) {
		return (flags & flag) != 0;
	}

	private void setFlag(int flag) {
		flags |= flag;
	}

	private void unsetFlag(int flag) {
		flags &= ~flag;
	}

	private int getQrc() {
		return (flags & QRC_MASK) >>> QRC_SHIFT;
	}

	private void setQrc(int ordinal) {
		flags = (flags & QRC_CLEAR_MASK) | (ordinal << QRC_SHIFT);
	}

	public final void setInvalidValueInfo(String info) {
		getOrCreateExtraInfo().invalidValueInfo = info;
		setExistent();
	}

	public final void addInvalidValueInfo(String info) {
		getOrCreateExtraInfo();
		if (extra.invalidValueInfo == null)
			extra.invalidValueInfo = info;
		else
			extra.invalidValueInfo += "\r\n" + info;
		setExistent();
	}

	public final String getInvalidValueInfo() {
		return extra == null ? null : extra.invalidValueInfo;
	}

	public final void invalidate(String msg) {
		String info = FndTranslation.translate(msg);
		addInvalidValueInfo(info);
	}

	public final void invalidate(String msg, String p1) {
		String info = FndTranslation.translate(msg, p1);
		addInvalidValueInfo(info);
	}

	public final void invalidate(String msg, String p1, String p2) {
		String info = FndTranslation.translate(msg, p1, p2);
		addInvalidValueInfo(info);
	}

	public final void invalidate(String msg, String p1, String p2, String p3) {
		String info = FndTranslation.translate(msg, p1, p2, p3);
		addInvalidValueInfo(info);
	}

	public final void invalidate(String msg, String p1, String p2, String p3,
			String p4) {
		String info = FndTranslation.translate(msg, p1, p2, p3, p4);
		addInvalidValueInfo(info);
	}

	public final void invalidate(String msg, String p1, String p2, String p3, String p4, String p5) {
		String info = FndTranslation.translate(msg, p1, p2, p3, p4, p5);
		addInvalidValueInfo(info);
	}

	public final boolean checkValuePresent() throws ValidationException {
		return checkValuePresent(null, true);
	}

	public final boolean checkValuePresent(boolean abort) throws ValidationException {
		return checkValuePresent(null, abort);
	}

	public final boolean checkValuePresent(String msg) throws ValidationException {
		return checkValuePresent(msg, true);
	}

	public final boolean checkValuePresent(String msg, boolean abort) throws ValidationException {
		if (msg == null)
			msg = "MUSTHAVEVALUE: &1 must have a value.";
		boolean result;
		if ((isSet() && isNull()) || !isSet()) {
			validationError(abort, msg, meta.getFullName(), null, null, null, null);
			result = false;
		} else
			result = true;
		return result;
	}

	public final void checkRange() throws ValidationException {
		checkRange(null, true);
	}

	public final void checkRange(boolean abort) throws ValidationException {
		checkRange(null, abort);
	}

	public final void checkRange(String msg) throws ValidationException {
		checkRange(msg, true);
	}

	public final void checkRange(String msg, boolean abort) throws ValidationException {
		int len = getLength();
		int maxLen = meta.getLength();
		if (maxLen > 0 && len > maxLen) {
			if (msg == null) {
				if (meta.getType() == FndAttributeType.BINARY || meta.getType() == FndAttributeType.SIMPLE_ARRAY)
					msg = "LONGBVALUE: The value of &1 may not be longer than &2 bytes (the current value is &3 bytes)";
				else
					msg = "LONGCVALUE: The value of &1 may not be longer than &2 characters (the current value is"
							+ " &3 characters)";
			}
			validationError(abort, msg, meta.getFullName(), String.valueOf(maxLen), String.valueOf(len), null, null);
		}
	}

	public final void checkNotModified() throws ValidationException {
		checkNotModified(null, true);
	}

	public final void checkNotModified(boolean abort) throws ValidationException {
		checkNotModified(null, abort);
	}

	public final void checkNotModified(String msg) throws ValidationException {
		checkNotModified(msg, true);
	}

	public final void checkNotModified(String msg, boolean abort) throws ValidationException {
		if (isDirty())
			validationError(abort, msg == null ? "NOMODIFY: &1 may not be modified" : msg, meta.getFullName(), null, null, null, null);
	}

	public final void validate() throws ValidationException {
		validate(true);
	}

	public final void validate(boolean abort) throws ValidationException {
		if (isDirty()) {
			FndRecordState state = rec.getState();

			if (state == FndRecordState.MODIFIED_RECORD && !isCompound() && isDirty() && !isUpdateAllowed())
				validationError(abort, "VALIDATEATTRUPDATE:Attribute &1 may not be updated", getName(), null, null,
						null, null);
			// the remaining checks only run when a mandatory value is present (or not required)
			else if ((!meta.isMandatory() && !isMandatory())
					|| (state == FndRecordState.NEW_RECORD
							? meta.isServerGenerated() || meta.isEntityAttribute() || this instanceof FndGuid
									|| checkValuePresent(abort)
							: state != FndRecordState.MODIFIED_RECORD || checkValuePresent(abort))) {
				checkRange(abort);
				checkFormat(abort);

				if (getType() == FndAttributeType.ARRAY) {
					FndAbstractArray arr = (FndAbstractArray)this;
					for (int i = 0; i < arr.size(); i++) {
						FndAbstractRecord record = (FndAbstractRecord)arr.getInternalRecords().get(i);
						if (state != FndRecordState.NEW_RECORD && !isUpdateAllowed()) {
							if (record.getState() == FndRecordState.NEW_RECORD)
								validationError(true, "VALIDATEARRINSERT:No records may be added to &1", getName(),
										null, null, null, null);
						}
						record.validate(abort);
					}
				} else if (getType() == FndAttributeType.AGGREGATE) {
					FndAbstractAggregate aggr = (FndAbstractAggregate)this;
					FndAbstractRecord record = aggr.internalGetRecord();
					if (record != null) {
						if (state != FndRecordState.NEW_RECORD && !isUpdateAllowed()) {
							if (record.getState() == FndRecordState.NEW_RECORD)
								validationError(true, "VALIDATEAGGINSERT:New record can not be set on &1", getName(),
										null, null, null, null);
						}
						record.validate(abort);
					}
				}
			}
		}
	}

	final void validateMandatory() throws ValidationException {
		validateMandatory(true);
	}

	final void validateMandatory(boolean abort) throws ValidationException {
		if (isMandatory())
			checkValuePresent(abort);

		if (this instanceof FndAbstractArray) {
			FndAbstractArray arr = (FndAbstractArray)this;
			for (int i = 0; i < arr.size(); i++)
				arr.internalGet(i).validateMandatory(abort);
		} else if (this instanceof FndAbstractAggregate) {
			if (!isNull()) {
				FndAbstractRecord rec = ((FndAbstractAggregate)this).internalGetRecord();
				if (rec != null)
					rec.validateMandatory(abort);
			}
		}
	}

	public final void checkFormat() throws ValidationException {
		checkFormat(true);
	}

	public final void checkFormat(boolean abort) throws ValidationException {
		if (!isNull() && meta.isUpperCase())
			if (meta.getType() == FndAttributeType.ALPHA || meta.getType() == FndAttributeType.TEXT)
				checkUpperCase(abort);
	}

	public final void checkUpperCase() throws ValidationException {
		checkUpperCase(true);
	}

	public final void checkUpperCase(boolean abort) throws ValidationException {
		if (!value.toString().equals(value.toString().toUpperCase())) {
			String msg = "UPPERVALUE: The value '&1' of &2 must be in upper case";
			validationError(abort, msg, value.toString(), meta.getFullName(), null, null, null);
		}
	}

	/**
	 * Throws a validation exception if abort is set, otherwise records the message as invalid value info.
	 */
	private void validationError(boolean abort, String msg, String p1, String p2, String p3, String p4, String p5) throws ValidationException {
		if (abort)
			throw new ValidationException(null, msg, p1, p2, p3, p4, p5);
		else
			invalidate(msg, p1, p2, p3, p4, p5);
	}

	public int getLength() {
		return isNull()
				|| !(meta.getType() == FndAttributeType.ALPHA || meta
						.getType() == FndAttributeType.TEXT) ? -1 : value.toString().length();
	}

	public final FndAbstractRecord getParentRecord() {
		return rec;
	}

	protected final void setParentRecord(FndAbstractRecord rec) {
		this.rec = rec;
	}

	protected void assign(FndAttribute from) throws SystemException {
		try {
			if (from.isSet())
				internalSetValue(from.cloneValue());
		} catch (CloneNotSupportedException e) {
			throw new SystemException("ATTRASSIGN:Could not assign &1 to &2.",
					from.getName(), getName());
		}
	}

	protected void copy(FndAttribute target, boolean cloning) throws CloneNotSupportedException, SystemException {
		target.flags = this.flags;
		target.extra = this.extra == null ? null : (ExtraInfo)this.extra.clone();
		if (cloning)
			target.value = cloneValue();
		else
			target.value = this.value;
	}

	protected Object cloneValue() throws CloneNotSupportedException {
		return value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		FndAttribute attr = (FndAttribute)super.clone();
		attr.rec = null;
		attr.extra = extra == null ? null : (ExtraInfo)extra.clone();
		attr.value = cloneValue();
		return attr;
	}

	public final String getName() {
		return meta.getName();
	}

	protected final void setName(String name) {
		this.meta.setName(name);
	}

	public final FndAttributeType getType() {
		return meta != null ? meta.getType() : null;
	}

	protected final void setType(FndAttributeType type) {
		meta.setType(type);
	}

	protected final FndAttributeType[] getInnerTypes() {
		return meta.getInnerTypes();
	}

	protected final String[] getColumns() {
		return meta.getColumns();
	}

	public final String getState() {
		String state;
		if (extra != null && extra.unknownState != null) {
			// store the state of formerly unknown attributes without change
			state = extra.unknownState;
		} else {
			state = "";
			if (isDirty())
				state = "*";
			else if (isQuery()) {
				state = "Q";
				FndQueryResultCategory qrc = FndQueryResultCategory.getInstance(getQrc());
				state += qrc.toString();
			}

			if (isMandatory())
				state += "M";
			if (!isUpdateAllowed())
				state += "N";
		}
		return state;
	}

	public final void setState(String state) {
		if (state == null) {
			setQuery(false);
			include();
			setDirty(false);
		} else if ("IN".equals(state) || "OUT".equals(state) || "IN_OUT".equals(state) || state.startsWith("__"))
			// keep states that are not interpreted here unchanged
			getOrCreateExtraInfo().unknownState = state;
		else {
			setQuery(state.indexOf("Q") >= 0);
			include(FndQueryResultCategory.getInstance(state));
			setDirty(state.indexOf("*") >= 0);
			setMandatory(state.indexOf("M") >= 0);
			setUpdateAllowed(state.indexOf("N") >= 0 ? false : true);
		}
	}

	public final FndAttributeMeta getMeta() {
		return meta;
	}

	public final boolean isKey() {
		return meta.isKey();
	}

	public final boolean isDirty() {
		return isFlagSet(DIRTY);
	}

	public boolean isVector() {
		return false;
	}

	public final boolean exist() {
		return isFlagSet(EXIST);
	}

	public void clear() {
		value = null;
		flags = QUERY | UPDATEALLOWED;
		extra = null;
	}

	public void setNonExistent() {
		unsetFlag(EXIST);
	}

	public final void setExistent() {
		setFlag(EXIST);
	}

	final void setChangedValue() {
		setFlag(CHANGED_VALUE);
	}

	final boolean getChangedValueFlag() {
		return isFlagSet(CHANGED_VALUE);
	}

	public final boolean isUpdateAllowed() {
		if (rec != null && !isCompound()) {
			FndRecordState recordState = rec.getState();
			// in a new record only server generated attributes are read-only
			if (recordState == FndRecordState.NEW_RECORD)
				return !meta.isServerGenerated();
		}
		return isFlagSet(UPDATEALLOWED);
	}

	public final void setUpdateAllowed(boolean updateable) {
		if (updateable)
			setFlag(UPDATEALLOWED);
		else {
			unsetFlag(UPDATEALLOWED);
			setExistent();	// indicates that we have special info about this attribute
		}
	}

	public final boolean isMandatory() {
		return isFlagSet(MANDATORY);
	}

	public final void setMandatory(boolean mandatory) {
		if (mandatory) {
			setFlag(MANDATORY);
			setExistent();	// indicates that we have special info about this attribute
		} else
			unsetFlag(MANDATORY);
	}

	final void setNotInstalled() {
		setFlag(NOT_INSTALLED);
	}

	final boolean isNotInstalled() {
		return isFlagSet(NOT_INSTALLED);
	}

	/**
	 * Marks this attribute as modified.
	 */
	public final void setDirty() {
		setDirty(true);
	}

	/**
	 * Sets or clears the dirty flag. Setting it also propagates the modification to the parent record.
	 */
	public void setDirty(boolean dirty) {
		if (dirty) {
			setFlag(DIRTY);
			setExistent(); // indicates that we have special info about this attribute
		} else
			unsetFlag(DIRTY);

		if (dirty && rec != null)
			rec.propagateModify(isCompound());
	}

	public final void setQuery(boolean query) {
		if (query)
			setFlag(QUERY);
		else
			unsetFlag(QUERY);
	}

	public final boolean isQuery() {
		return isFlagSet(QUERY);
	}

	public final void exclude() {
		include(FndQueryResultCategory.EXCLUDE);
	}

	public final void include() {
		include(FndQueryResultCategory.INCLUDE);
	}

	public final void include(FndQueryResultCategory category) {
		setQrc(category.getOrdinal());
		setExistent();	// indicates that we have special info about this attribute
	}

	public final boolean isExcluded() {
		return getQrc() == FndQueryResultCategory.EXCLUDE.getOrdinal();
	}

	public boolean isNull() {
		return value == null;
	}

	public void setNull() {
		internalSetValue(null);
	}

	protected final void internalSetValue(Object value) {
		this.value = value;
		set();
		setDirty();
		setExistent();	// indicates that we have special info about this attribute
		setQuery(false);
		setChangedValue();
	}

	protected final Object internalGetValue() {
		return value;
	}

	/**
	 * Renders this attribute as a String.
	 */
	@Override
	public String toString() {
		return value != null ? value.toString() : null;
	}

	/**
	 * Renders this attribute as a string that can be saved in a database.
	 */
	protected String toDatabaseString() {
		return this.toString();
	}

	/**
	 * Formats the value of this attribute single objects.
	 */
	protected void formatValue(FndTokenWriter stream, boolean releaseMemory) throws ParseException {
		stream.write('\u0015');
		if (this.meta.isEncrypted())
			throw new ParseException("Encryption is not supported.");

		String toSerialize = this.toString();
		if (getType() == FndAttributeType.TEXT || getType() == FndAttributeType.ALPHA)
			stream.writeStringToken(toSerialize);
		else
			stream.write(toSerialize);

		if (releaseMemory)
			this.value = null;
	}

	/**
	 * Estimates the serialized size of the value of this attribute.
	 */
	int serializedValueSize(FndAbstractRecord.ChangedValueMode changedValueMode) {
		int size = 0;
		FndAttributeType type = getType();

		if (type == FndAttributeType.ALPHA || type == FndAttributeType.ENUMERATION)
			size += this.toString().length();

		else if (type == FndAttributeType.TEXT) 
			size += toString().length() * 105 / 100;

		else if (type == FndAttributeType.BINARY || type == FndAttributeType.SIMPLE_ARRAY) {
			int len = ((FndBinary)this).getLength();
			size += (len / 3) * 4;
			if (len % 3 > 0)
				size += 4;

		} else if (type == FndAttributeType.BOOLEAN)
			size += "false".length();

		else if (type == FndAttributeType.DATE)
			size += "yyyy-mm-dd".length();

		else if (type == FndAttributeType.DECIMAL)
			size += 20;

		else if (type == FndAttributeType.INTEGER)
			size += 4;

		else if (type == FndAttributeType.NUMBER)
			size += 6;

		else if (type == FndAttributeType.TIME)
			size += "hh:mm:ss".length();

		else if (type == FndAttributeType.TIMESTAMP)
			size += 18;

		else if (type == FndAttributeType.UNKNOWN)
			size += this.toString().length();

		return size;
	}

	/**
	 * Format this instance onto the stream.
	 * @param stream
	 * @throws ParseException
	 */
	protected void format(FndTokenWriter stream, FndAbstractRecord.ChangedValueMode changedValueMode, boolean releaseMemory) throws ParseException {

		// write name, type, and state
		String name = getName();
		if (name != null) {
			stream.write('\u0018');
			stream.write(name);
		}

		FndAttributeType type = getType();
		if (type != null) {
			if (type == FndAttributeType.UNKNOWN) {
				// original type identifier must be sent back unchanged
				if (extra != null && extra.type != null) {
					stream.write('\u0017');
					stream.write(extra.type);
				}
			} else {
				// write attribute type
				String typeString = type.toString();
				stream.write('\u0017');
				if (getType() == FndAttributeType.ALPHA || getType() == FndAttributeType.TEXT)
					stream.writeStringType(typeString);
				else
					stream.write(typeString);
			}
		}
		String state = getState();
		if (!"".equals(state)) {
			stream.write('\u0016');
			stream.write(state);
		}

		// error description for record
		if (extra != null && extra.invalidValueInfo != null) {
			stream.write('\u0012');
			stream.write(extra.invalidValueInfo);
		}

		// write value indicators and value
		if (extra != null && extra.count >= 0) {	// -1 is the default value and it indicates that count has not been set
			stream.write('\u0011');
			stream.write(String.valueOf(extra.count));
		} else {
			if (changedValueMode == FndAbstractRecord.SERIALIZE_CHANGED_VALUE && isFlagSet(CHANGED_VALUE))
				stream.write('\u0010');
			if (changedValueMode == FndAbstractRecord.SERIALIZE_UNCHANGED_VALUE && !isFlagSet(CHANGED_VALUE))
				stream.write('\u000f');
			else if (!isSet())
				stream.write('\u0013');
			else if (isNull())
				stream.write('\u0014');
			else {
				// write the formatted attribute value
				this.formatValue(stream, releaseMemory);
			}
		}
	}

	/**
	 * Estimates the serialized size of this attribute.
	 */
	int serializedSize(FndAbstractRecord.ChangedValueMode changedValueMode) {
		int size = 0;

		// name, type, and state, 3 in the state
		String name = getName();
		if (name != null)
			size += 1 + name.length();

		FndAttributeType type = getType();
		if (type != null)
			size += 1 + type.toString().length();
		size += 3;

		// error description for record
		String invalidValueInfo = getInvalidValueInfo();
		if (invalidValueInfo != null)
			size += 1 + invalidValueInfo.length();

		// value indicators and value
		boolean attrValue = !isNull();
		if (attrValue) {
			if (!getChangedValueFlag() && changedValueMode == FndAbstractRecord.SERIALIZE_UNCHANGED_VALUE)
				attrValue = false;
		}
		if (changedValueMode == FndAbstractRecord.SERIALIZE_CHANGED_VALUE && isFlagSet(CHANGED_VALUE))
			size++;

		if (attrValue)
			size += serializedValueSize(changedValueMode) + 1;
		else
			size++;

		return size;
	}

	//==============================================================================
	// Format functions
	//==============================================================================

	/**
	 * Parse a value from raw string.
	 *
	 * @param value
	 * @throws ParseException
	 */
	public void parseString(String value) throws ParseException {
		if (value == null || value.length() == 0)
			this.value = null;
		else {
			if (this.meta.isEncrypted())
				throw new ParseException("Encryption is not supported.");
			this.value = value;
		}
		set();	// if we parse something, we have a value even if it is null
		setExistent();	// this attribute can be seen in the datagram so it exist
	}

	/**
	 * Parses a string as saved in the database using toDatabaseString.
	 */
	protected void parseDatabaseString(String dbValue) throws ParseException
	{
		parseString(dbValue);
		setChangedValue();
	}

	/**
	 * Parses a value from buffer. Overridden by attributes who can handle the raw format natively. i.e., binary streams.
	 *
	 * @throws ParseException
	 */
	protected void parseBuffer(FndTokenReader stream) throws ParseException {
		// default is not to implement the binary format at all
	}

	/**
	 * Parses a value from stream.
	 *
	 * @throws ParseException
	 */
	protected void parse(FndTokenReader stream) throws ParseException {
		String info = null;
		setExistent();	// implies that we will read flags for this attribute
		char ch = stream.getDelimiter();
		if (ch == '\u0018') {
			String name = stream.getToken();
			setName(name);
			ch = stream.getDelimiter();
		}
		if (ch == '\u0017') {
			String fullType = stream.getToken();
			handleTypeString(fullType);
			ch = stream.getDelimiter();
		}
		if (ch == '\u0016') {
			String state = stream.getToken();
			setState(state);
			ch = stream.getDelimiter();
		}
		// Read error description for record.
		if (ch == '\u0012') {
			info = stream.getToken();
			ch = stream.getDelimiter();
		}

		if (ch == '\u0011') {
			String count = stream.getToken();
			try {
				setCount(Integer.parseInt(count));
			} catch (NumberFormatException nfe) {
				throw new ParseException(nfe, "PARSECOUNT:Invalid format for attribute count [&1].", count);
			}
		} else {
			if (ch == '\u0010') {
				setChangedValue();
				ch = stream.getDelimiter();
			}
			
			switch (ch) {
				case '\u000f':
					throw new ParseException("UNCHANGED_VALUE_MARKER: Parsing of UNCHANGED_VALUE_MARKER is not supported on server-side");
					
				case '\u0013':
					unset();
					break;
					
				case '\u0014':
					value = null;
					set();
					break;

				case '\u001a':
					// property with empty value
					break;
					
				case '\u0015':
					if (this instanceof FndBinary) {
						((FndBinary)this).setBinaryValue(stream.getBinaryToken());
					} else if (this instanceof FndAbstractString && ((FndAbstractString)this).isLengthPrefixed()) {
						this.parseString(stream.getLPStringToken());
					} else {
						this.parseString(stream.getToken());
					}
					break;
					
				case '\u001b':
					this.parseBuffer(stream);
					break;
					
				default:
					throw new ParseException("Expecting '*', '=' or '(' but found character code " + (int)ch);
			}
		}

		if (info != null)
			getOrCreateExtraInfo().invalidValueInfo = info;
	}

	/**
	 * Convert String type name to FndAttributeType
	 *
	 * @return
	 */
	protected FndAttributeType handleTypeString(String typeString) {
		FndAttributeType type = FndAttributeType.toAttributeType(typeString);
		if (type == null) {
			// this attribute is unknown to the client, remember the type
			type = FndAttributeType.UNKNOWN;
			getOrCreateExtraInfo().type = typeString;
		}
		setType(type);
		return type;
	}

	/**
	 * Default ordering that treats all attributes as equal.
	 */
	public int compareTo(FndAttribute attr) {
		return 0;
	}

	/**
	 * Returns true if this attribute is compound.
	 */
	public boolean isCompound() {
		return false;
	}

	protected FndSqlValue toFndSqlValue() {
		return null;
	}

	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
		// Needs to be overridden for other types to work.
	}

	public final boolean isPartOfPrimaryKey() {
		Iterator keys = rec.keys();
		boolean result;
		for (;;)
			if (keys.hasNext()) {
				FndAttribute key = keys.next();
				if (this == key) {
					result = true;
					break;
				}
			} else {
				result = false;
				break;	// go to end of function
			}
		return result;
	}

	protected FndSqlType getSqlType() {
		return null;
	}

	public boolean isLong() {
		return false;
	}

	public final boolean isSet() {
		return isFlagSet(SET);
	}

	protected final void set() {
		setFlag(SET);
		if (extra != null)
			extra.invalidValueInfo = null;
	}

	protected final void unset() {
		unsetFlag(SET);
	}

	public final boolean hasValue() {
		return exist() && isSet() && !isNull();
	}

	final void setCount(int count) {
		getOrCreateExtraInfo().count = count;
		setExistent();
	}

	int getCount() {
		return extra == null ? -1 : extra.count;
	}

	public final FndQueryResultCategory getResultCategory() {
		return FndQueryResultCategory.getInstance(getQrc());
	}

	protected FndSimpleCondition createBetweenCondition(Object value1, Object value2) {
		ArrayList<Object> l = new ArrayList<Object>(2);
		l.add(value1);
		l.add(value2);
		return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, l);
	}

	protected FndSimpleCondition createEqualCondition(Object value) {
		return new FndSimpleCondition(this, FndQueryOperator.EQUAL, value);
	}

	protected FndSimpleCondition createGreaterThanCondition(Object value) {
		return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, value);
	}

	protected FndSimpleCondition createGreaterThanOrEqualCondition(Object value) {
		return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, value);
	}

	protected FndSimpleCondition createLessThanCondition(Object value) {
		return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, value);
	}

	protected FndSimpleCondition createLessThanOrEqualCondition(Object value) {
		return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, value);
	}

	protected FndSimpleCondition createNotEqualCondition(Object value) {
		return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, value);
	}

	/**
	 * Builds the dotted path of this attribute from the chain of parent records and containers.
	 */
	final String getPath() {
		FndAbstractRecord parent = rec;
		String name;
		if (parent == null) {
			name = getName();
		} else {
			StringBuffer path = new StringBuffer();

			path.insert(0, getName());
			path.insert(0, ".");
			path.insert(0, parent.getName());
			FndAttribute container = parent.getContainer();
			while (container != null) {
				path.insert(0, ".");

				if (container instanceof FndAbstractAggregate)
					path.insert(0, "(0)");
				else if (container instanceof FndAbstractArray) {
					FndAbstractArray array = (FndAbstractArray)container;
					path.insert(0, "(" + array.internalIndexOf(parent) + ")");
				}
				if (container.getName() != null) {
					path.insert(0, container.getName());
					parent = container.getParentRecord();
					if (parent != null) {
						path.insert(0, ".");
						path.insert(0, parent.getName());
						container = parent.getContainer();
					} else
						container = null;
				} else
					container = null;
			}
			name = path.toString();
		}
		return name;
	}

	@Override
	final public Iterator sortFieldIterator() {
		return new FndAttribute.Iterator() {
			FndAttribute attr = FndAttribute.this;
			@Override
			public boolean hasNext() {
				return attr != null;
			}
			@Override
			public FndAttribute next() {
				FndAttribute tmp = attr;
				attr = null;
				return tmp;
			}
		};
	}

	@Override
	final public FndSortField descending() {
		return new FndDescendingSortField(this);
	}

	@Override
	final public FndSort.Direction getSortDirection() {
		return FndSort.ASCENDING;
	}

	protected void mobileMergeKeepDirtyAttrs(FndAttribute sourceAttr) {

		if (this.isDirty())
			return;

		// copy the value from the source attribute if this one is not set or differs
		if (sourceAttr.isSet() && (!this.isSet() || !this.equals_(sourceAttr.value))) {
			this.value = sourceAttr.value;
			this.set();
			this.setExistent(); // indicates that we have special info about this attribute
			this.setQuery(false);
			this.setChangedValue();
		}
	}

	private boolean equals_(Object value) {
		return this.value == value || this.value != null && this.value.equals(value);
	}

	/**
	 * Returns the raw flags.
	 */
	final int flags() {
		return flags;
	}

	//==============================================================================
	// iterator helper
	//==============================================================================

	public interface Iterator {
		boolean hasNext();
		FndAttribute next();
	}

	/**
	 * Less commonly used information, only created when needed.
	 */
	private static class ExtraInfo implements Cloneable {

		/** Invalid value info */
		private String invalidValueInfo;

		/** The count value, -1 when not set */
		private int count = -1;

		/** The original type identifier for unknown types */
		private String type;

		/** Stores the state of formerly unknown attributes without change */
		private String unknownState;

		/**
		 * Shallow copy
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return (ExtraInfo) super.clone();
		}
	}
}
