/*
 * Queues a named server operation with text parameters as an outgoing message. format turns the
 * parameters into a flat JSON object, and save writes a READY row to mm_message_out with the
 * operation name and that JSON.
 */
package com.draterio.fndmob.android.touchapps.services;

import com.google.gson.JsonObject;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.IMetrixMessage;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.User;

import java.util.ArrayList;
import java.util.Hashtable;

public class IfsPerformMessage implements IMetrixMessage 
{
	public String performName;
	/**
	 * Hashtable rejects null keys and values, so the single-parameter constructor throws
	 * NullPointerException if either is null.
	 */
	public Hashtable<String, String> parameters;
	
	public IfsPerformMessage(String performName)
	{
		this.performName = performName;
		parameters = new Hashtable<String, String>();
	}
	
	public IfsPerformMessage(String performName, String parameterName, String parameterValue)
	{
		this.performName = performName;
		this.parameters = new Hashtable<String, String>();
		this.parameters.put(parameterName, parameterValue);
	}
	
	/**
	 * The given table is kept by reference, so later changes by the caller show up in format and
	 * save.
	 */
	public IfsPerformMessage(String performName, Hashtable<String, String> parameters)
	{
		this.performName = performName;
		this.parameters = parameters;
	}
	
	@Override
	public String format() {
		// Each parameter becomes a string property; the order follows Hashtable key iteration,
		// which is not specified.
		JsonObject jPerformObject = new JsonObject();
		for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            jPerformObject.addProperty(key, value);
        }
		
		return jPerformObject.toString();
	}

	@Override
	public Boolean save() {
		ArrayList<DataField> dataFields = new ArrayList<DataField>();
		dataFields.add(new DataField("directory_id", User.getUser().directoryId));
		// For PERFORM messages, table_name holds the perform name.
		dataFields.add(new DataField("transaction_type", MetrixTransactionTypes.PERFORM.toString()));
		dataFields.add(new DataField("table_name", performName));
		dataFields.add(new DataField("message", format()));
		dataFields.add(new DataField("transaction_id", MetrixDatabaseManager.generateTransactionId("mm_message_out")));
		dataFields.add(new DataField("status", "READY"));
		dataFields.add(new DataField("created_dttm", MetrixDateTimeHelper.getCurrentDate("date_time_format_with_seconds", true)));
		dataFields.add(new DataField("modified_dttm", MetrixDateTimeHelper.getCurrentDate("date_time_format_with_seconds", true)));
		
		long result = MetrixDatabaseManager.insertRow("mm_message_out", dataFields);
		// Only a negative insert result counts as failure; zero is reported as success.
		return (result < 0) ? false : true;
	}
	
	@Override
	public String toString() {
		return "Perform: " + performName + ", Format: " + format();
	}
}
