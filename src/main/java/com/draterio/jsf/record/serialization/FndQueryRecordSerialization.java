package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.FndAbstractArray;
import com.draterio.jsf.record.FndAbstractRecord;

import java.util.List;

/**
 * The <code>FndQueryRecordSerialization</code> interface defines the
 * parsing and formating of query strings for the internal buffer format.
 *
 */
public interface FndQueryRecordSerialization {

	/**
	 * Parses a query string into a set of query definitions.
	 */
	public List<FndAbstractRecord> parseQueryRecord(FndTokenReader reader) throws ParseException;

	/**
	 * Formats a query definition into a query string.
	 */
	public void formatQueryRecord(FndTokenWriter writer, FndAbstractArray query) throws ParseException;
}
