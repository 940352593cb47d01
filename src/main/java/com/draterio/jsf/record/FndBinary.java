package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.record.serialization.FndTokenWriter;
import com.draterio.jsf.record.serialization.FndUtil;

import java.io.IOException;

/**
 * Attribute holding binary data. The value appears as a BASE-64 string when
 * converted to a string.
 */
public class FndBinary extends FndAttribute implements Cloneable {

	// 2 selects Base64 encoding, any other value hex encoding
	protected int DEFAULT_ENCODING = 2;
	
	// When set to true the value is read from SQL as LONG RAW instead of binary
	private boolean isLongRaw=false;

	/**
	 * Constructs a null valued attribute. The constructor is public
	 * to allow dynamic instantiation of the class.
	 */
	public FndBinary() {
		super( FndAttributeType.BINARY );
	}

	/**
	 * Constructs a null valued attribute with the specified attribute meta data.
	 */
	public FndBinary( FndAttributeMeta meta ) {
		super( meta );
		setType( FndAttributeType.BINARY );
	}
	
	protected FndBinary( FndAttributeMeta meta, FndAttributeType type ) {
		super( meta );
		setType( type );
	}

	/**
	 * Constructs a null valued attribute with the specified attribute meta data.
	 */
	public FndBinary( FndAttributeMeta meta, boolean isLongRaw ) {
		super( meta );
		setType( FndAttributeType.BINARY );
		this.isLongRaw = isLongRaw;
	}
	
	/**
	 * Constructs a null valued attribute with the specified attribute name.
	 */
	public FndBinary( String name ) {
		super(FndAttributeType.BINARY, name);
	}
	
	protected FndBinary( String name, FndAttributeType type ) {
		super( type, name );
	}	

	/**
	 * Constructs a null valued attribute with the specified attribute name.
	 */
	public FndBinary( String name, boolean isLongRaw ) {
		super(FndAttributeType.BINARY, name);
		this.isLongRaw = isLongRaw;
	}
	
	protected FndAttribute newAttribute( FndAttributeMeta meta ) {
		// The new attribute keeps the LONG RAW flag.
		FndBinary field = new FndBinary( meta, isLongRaw );
		return field;
	}

	private transient FndInputStreamManager inputMgr;
	private transient FndOutputStreamManager outputMgr;

	public void setInputStreamManager(FndInputStreamManager mgr) {
		// Assigning an input stream manager clears the current value.
		inputMgr = mgr;
		setNull();
	}

	public void setOutputStreamManager(FndOutputStreamManager mgr) {
		outputMgr = mgr;
	}

	public FndInputStreamManager getInputStreamManager() {
		return inputMgr;
	}

	public FndOutputStreamManager getOutputStreamManager() {
		return outputMgr;
	}

	public void setValue( byte[] value ) throws ApplicationException {
		internalSetValue( value );
		checkRange();
	}

	public void setValue( FndBinary field ) throws ApplicationException {
		setValue( field.getValue() );
	}

	public void assign( FndBinary field ) throws ApplicationException, SystemException {
		super.assign( field );
		checkRange();
	}

	public boolean isNull() {
	   // An empty array counts as null. So getLength gives -1 and getValue(default) gives the
	   // default both for null and for zero bytes.
	   return super.isNull() || ((byte[])internalGetValue()).length < 1;
	}

	public String toString() {
		return value != null ? getDataAsString(DEFAULT_ENCODING) : null;
	}

	/**
	 * Initializes the attribute from the specified string representation.
	 */
	public void parseString( String value) throws ParseException {
		// A null or empty string gives a null value but still marks the attribute existent and
		// set.
		if (value != null && value.length() != 0) {
			setData( value, DEFAULT_ENCODING );
		} else {
			this.value = null;
			setExistent();
			set();
		}
	}
	
	/**
	 * Initializes the attribute from the specified binary value.
	 */
	void setBinaryValue( byte[] value ) throws ParseException {
			this.value = value;
			setExistent();
			set();
		}

	/**
	 * Returns the binary value of this field.
	 */
	public byte[] getValue() {
		return (byte [])internalGetValue();
	}
	
	/**
	 * Returns the binary value of this field if field is not null.
	 * Otherwise the default value is returned.
	 */
	public byte[] getValue( byte[] defaultValue ) {
		return !isNull() ? getValue() : defaultValue;
	}

	protected String getDataAsString(int encoding) {
		String result = "";		
		try {
			// Encoding 2 gives Base64, anything else hex. An encoding failure yields an empty
			// string.
			result = encoding == 2 ? FndUtil.toBase64Text( getValue() ) : FndUtil.toHexText( getValue() );
		} catch (IOException e) {
			// ignored, an empty string is returned
		}
		return result;
	}

	/**
	 * Returns the length of the value.
	 */
	public int getLength() {
		return !isNull() ? getValue().length : -1;
	}
	
	/**
	 * Returns the size (in bytes) of the data in this attribute.
	 */
	public int getSize() {
		return getLength();
	}

	// Parse base-64 or hex encoded string to internal format
	private void setData( String encData, int encoding ) throws ParseException {
		try {			
			if (encoding == 2) {
				this.value = FndUtil.fromBase64Text(encData);
			} else { // Hex
				this.value = FndUtil.fromHexText(encData);
			}
			setExistent();
			set();
		} catch (IOException ex) {
			throw new ParseException( "IOEX: Error while parsing data '&1' for attribute &2.&3", ex.getMessage(), getParentRecord().getName(), getName() );
		}
	}
	
	protected void setSqlValue( FndSqlData data, int colNr ) throws IfsException {
		// With an output manager, the column is streamed into the manager's stream, which must be
		// non-null. A false result means the column was null.
		if (outputMgr != null) {
			if (outputMgr.getOutputStream() == null) throw new SystemException("OUTMGRNULL: Null stream returned from FndOutputStreamManager for attribute &1", getMeta().getFullName());
			if (!data.getBinary(colNr, outputMgr)) {
				setNull();
			}
		} else {
			byte[] lv = null;
			if (isLongRaw) {
				lv = data.getLongRaw(colNr);
			} else {
				// Without a manager the whole value is read at once, as LONG RAW or binary
				// depending on the flag. setValue then applies checkRange.
				lv = data.getBinary(colNr);
			}
			if (lv!=null) {
				setValue(lv);
			} else {
				setNull();
			}
		}
	}
   
   protected FndSqlType getSqlType() {
      return isLongRaw ? FndSqlType.LONGRAW : FndSqlType.BINARY;
   }

	/**
	 * Determines if this field represents a long column or not.
	 */
	public boolean isLong() {
		return !isLongRaw;
	}

   public FndSimpleCondition createIsNullCondition() {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, null);
   }

   public FndSimpleCondition createIsNotNullCondition() {
	   return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, null);
   }

	protected void copy(FndAttribute attr, boolean deep) throws CloneNotSupportedException, SystemException {
		super.copy(attr, deep);
		FndBinary field = (FndBinary) attr;
		// Copies share the same stream manager objects as this attribute.
		field.inputMgr = this.inputMgr;
		field.outputMgr = this.outputMgr;
	}

	public Object clone() throws CloneNotSupportedException {
		FndBinary field = (FndBinary) super.clone();
		field.inputMgr = this.inputMgr;
		field.outputMgr = this.outputMgr;
		return field;
	}

	protected Object cloneValue() throws CloneNotSupportedException {
		Object val = internalGetValue();
		// The byte array is cloned so the copy does not share the buffer.
		return val == null ? null : (Object) ((byte[])val).clone();
	}   

	/**
	 * Returns the usage count of this field.
	 */
	public int getCount() {
		return super.getCount();
	}

	public static FndBinary valueOf(String value) throws ParseException {
		FndBinary binary = new FndBinary();
		binary.parseString( value );
		return binary;
	}   
	
	protected void formatValue( FndTokenWriter stream, boolean releaseMemory ) throws ParseException {	
		// Encrypted attributes use the inherited formatting. Others write the binary literal token
		// followed by the raw bytes. With releaseMemory the value is dropped after writing, so the
		// attribute reads as null afterwards.
		if (meta.isEncrypted()) {
			super.formatValue(stream, releaseMemory);
		} else {
			// binary literal token
			stream.write('\u0015');
			stream.writeBinaryToken(getValue());
			if (releaseMemory) {
				value = null;
			}
		}
	}
}
