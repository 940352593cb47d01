/*
 * Wraps a named perform call with string parameters as an outgoing message. format turns it into
 * JSON of the shape {performName: {"parameters": {name: value}}}, and save stores that text as a
 * READY update row in mm_message_out for the current user's directory, with a new transaction id
 * and creation and modification times.
 */
package com.dorravo.architecture.metadata;

import com.google.gson.JsonObject;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.User;

import java.util.ArrayList;
import java.util.Hashtable;

public class MetrixPerformMessage implements IMetrixMessage {

	public String performName;
	public Hashtable<String, String> parameters;
	
	public MetrixPerformMessage(String performName) {
		this.performName = performName;
		this.parameters = new Hashtable<String, String>();
	}
	
	/**
	 * Hashtable rejects null, so a null parameter name or value throws NullPointerException here.
	 */
	public MetrixPerformMessage(String performName, String parameterName, String parameterValue) {
		this.performName = performName;
		this.parameters = new Hashtable<String, String>();
        this.parameters.put(parameterName, parameterValue);
	}
	
	/**
	 * The given table is kept by reference, so later changes by the caller show up in format.
	 */
	public MetrixPerformMessage(String performName, Hashtable<String, String> parameters) {
		this.performName = performName;
		this.parameters = parameters;
	}

	@Override
	public String format() {
		JsonObject perform = new JsonObject();
		JsonObject parameters = new JsonObject();
		// all name/value pairs are collected in one shared object
		JsonObject parameter = new JsonObject();
		
        for (String parameterName : this.parameters.keySet())
        {
            String parameterValue = this.parameters.get(parameterName);

            parameter.addProperty(parameterName, parameterValue);
            // Adding under the same key on each pass replaces it with the same shared object, so
            // one "parameters" entry results; with no parameters the output is {performName:{}}.
            parameters.add("parameters", parameter);
        }

        perform.add(this.performName, parameters);
        return perform.toString();
	}

	@Override
	public Boolean save() {
		ArrayList<DataField> dataFields = new ArrayList<DataField>();
		dataFields.add(new DataField("directory_id", User.getUser().directoryId));
        dataFields.add(new DataField("transaction_type", "update"));
        dataFields.add(new DataField("message", format()));
        dataFields.add(new DataField("transaction_id", MetrixDatabaseManager.generateTransactionId("mm_message_out")));
        dataFields.add(new DataField("status", "READY"));
        dataFields.add(new DataField("created_dttm", MetrixDateTimeHelper.getCurrentDate("date_time_format_with_seconds", true)));
        dataFields.add(new DataField("modified_dttm", MetrixDateTimeHelper.getCurrentDate("date_time_format_with_seconds", true)));

        // A negative result from insertRow counts as failure; zero or more counts as success.
        if (MetrixDatabaseManager.insertRow("mm_message_out", dataFields) < 0)
        	return false;
        else
        	return true;
	}
	
	@Override
	public String toString() {
		return "Perform: " + this.performName + ", Format: " + this.format();
	}
}
