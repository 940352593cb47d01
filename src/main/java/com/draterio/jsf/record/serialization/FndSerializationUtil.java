/*
 * Static helpers that parse buffers into records and format records into buffers. Each is guarded
 * by the body type of the current FndContext and delegates to FndBufferUtil. The String overloads
 * convert their input with FndBufferUtil.toByteArray and then call the byte-array overloads, so
 * they share the same XML check.
 */
package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.FndAbstractRecord;

/**
 * This class provides access methods for parsing and formating buffers 
 * in the internal buffer format.
 */
public final class FndSerializationUtil {


	private FndSerializationUtil() {
	}


	public static void parseRecord(byte[] data, FndAbstractRecord record) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			FndBufferUtil.parseRecord(data, record);
		}
	}


	public static void parseRecord(String data, FndAbstractRecord record) throws IfsException {
		// The XML check happens in the byte-array overload, after the conversion.
		parseRecord(FndBufferUtil.toByteArray(data), record);
	}


	/**
	 * The two-record form hands the same bytes and both records to FndBufferUtil in one call.
	 */
	public static void parseRecord(byte[] data, FndAbstractRecord inRecord, FndAbstractRecord outRecord) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			FndBufferUtil.parseRecord(data, inRecord, outRecord);
		}
	}


	public static void parseRecord(String data, FndAbstractRecord inRecord, FndAbstractRecord outRecord) throws IfsException {
		parseRecord(FndBufferUtil.toByteArray(data), inRecord, outRecord);
	}


	public static byte[] formatRecord(FndAbstractRecord record) throws IfsException {
		// The cast selects the String overload; a bare null would be ambiguous between it and the
		// two-record overload.
		return formatRecord(record, (String)null);
	}
	
	
	public static byte[] formatRecord(FndAbstractRecord record, String bizApiName) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			return FndBufferUtil.formatRecord(record);
		}
	}


	public static byte[] formatRecord(FndAbstractRecord inRecord, FndAbstractRecord outRecord) throws IfsException {
		// Here a bare null resolves to the three-argument overload, the only one with three
		// parameters.
		return formatRecord(inRecord, outRecord, null);
	}


	/**
	 * The name argument reaches this method, but only the two records are passed on to
	 * FndBufferUtil.
	 */
	public static byte[] formatRecord(FndAbstractRecord inRecord, FndAbstractRecord outRecord, String bizApiName) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			return FndBufferUtil.formatRecord(inRecord, outRecord);
		}
	}
}
