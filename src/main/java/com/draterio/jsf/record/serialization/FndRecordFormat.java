/*
 * Static entry points that turn records, record arrays and query results into bytes and back. Each
 * checks the body type of the current FndContext and hands the work to FndBufferUtil. Every method
 * except formatVoid throws a ParseException when that type is BODY_TYPE_XML. Direction and
 * SerializationTarget have private constructors, so the four public constants are their only
 * instances and can be compared by identity.
 */
package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.FndAbstractArray;
import com.draterio.jsf.record.FndAbstractRecord;
import com.draterio.jsf.record.FndQueryRecord;

/**
 * This class provides methods for buffer parsing and formating.
 */
public final class FndRecordFormat {

	public static final Direction REQUEST = new Direction("REQUEST");
	public static final Direction RESPONSE = new Direction("RESPONSE");
	public static final SerializationTarget SERVER = new SerializationTarget("SERVER");
	public static final SerializationTarget CLIENT = new SerializationTarget("CLIENT");

	/**
	 * Private so the class is used only through its static methods.
	 */
	private FndRecordFormat() {
	}


	public static void parseRecord(byte[] data, FndAbstractRecord record, Direction direction) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			FndBufferUtil.parseRecord(data, record);
		}
	}


	public static byte[] formatRecord(FndAbstractRecord record, Direction direction) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			return FndBufferUtil.formatRecord(record);
		}
	}


	/**
	 * The array is filled by FndBufferUtil from the bytes; nothing is returned here.
	 */
	public static void parseArray(byte[] data, FndAbstractArray array, Direction direction) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			FndBufferUtil.parseRecordArray(data, array);
		}
	}


	public static byte[] formatArray(FndAbstractArray array, Direction direction) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			return FndBufferUtil.formatRecordArray(array);
		}
	}


	/**
	 * The query and its result array go to FndBufferUtil together in one call and come back as a
	 * single buffer.
	 */
	public static byte[] formatQueryRecord(FndQueryRecord query, FndAbstractArray result, Direction direction) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			throw new ParseException("XML format not supported");
		}
		else {
			return FndBufferUtil.formatQueryRecord(query, result);
		}
	}


	/**
	 * Unlike the other methods, the XML case does not throw: it yields an empty array. The buffer
	 * case formats a null record through FndBufferUtil.
	 */
	public static byte[] formatVoid(Direction direction) throws IfsException {
		if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
			return new byte[0];
		}
		else {
			return FndBufferUtil.formatRecord(null);
		}
	}


	public static final class Direction {

		private String name;


		private Direction(String name) {
			this.name = name;
		}


		/**
		 * Returns the name given at construction, such as REQUEST.
		 */
		public String toString() {
			return this.name;
		}
	}


	public static final class SerializationTarget {

		private String name;


		private SerializationTarget(String name) {
			this.name = name;
		}


		public String toString() {
			return this.name;
		}
	}
}
