/*
 * Makes a view act as a query record: parsing reads the query into this instance and returns it as
 * a one-element list, and formatting writes the query followed by its result array.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.record.serialization.FndQueryRecordSerialization;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * A query: the view whose conditions select the rows, formatted together with its result.
 */
public class FndQueryRecord extends FndView implements FndQueryRecordSerialization {

	public FndQueryRecord(FndRecordMeta meta) {
		super(meta);
	}

	public FndAbstractRecord newInstance() {
		// The copy shares this query's meta, so it has the same attributes.
		return new FndQueryRecord(meta);
	}

	public List<FndAbstractRecord> parseQueryRecord(FndTokenReader reader) throws ParseException {
		// The list holds only this instance, now filled by the parse.
		parse(reader);
		List<FndAbstractRecord> list = new ArrayList<FndAbstractRecord>(1);
		list.add(this);
		return list;
	}

	public void formatQueryRecord(FndTokenWriter writer, FndAbstractArray query) throws ParseException {
		// The query record is written first and the result array after it; with a null array only
		// the query is written.
		format(writer);
		if (query != null)
			query.formatRecordArray(writer);
	}
}
