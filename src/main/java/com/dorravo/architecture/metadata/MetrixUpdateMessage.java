/*
 * Queues a change for the server as one mm_message_out row with status READY and no log row.
 * Callers fill values; save serializes them with format into a flat Gson JSON object and stores it
 * in the message column, with the lowercased transaction type, the table name and the description.
 * Each save gets a fresh transaction id generated for mm_message_out, so messages saved this way
 * are not grouped with others. created_dttm and modified_dttm get the same timestamp. save reports
 * true when insertRow returns a non-negative id.
 */
package com.dorravo.architecture.metadata;

import android.app.Activity;

import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.User;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A change for the server that has no row of its own here: its values are queued as the message
 * text of a READY mm_message_out row.
 */
public class MetrixUpdateMessage implements IMetrixMessage {

	public enum MetrixUpdateMessageTransactionType {
		Insert, Update, Delete
	}

	/**
	 * Each key becomes a JSON property name; as a HashMap it gives no fixed property order.
	 */
	public HashMap<String, String> values = new HashMap<String, String>();
	private final String tableName;
	private final String description;
	private final MetrixUpdateMessageTransactionType transactionType;

	public MetrixUpdateMessage(String tableName, String description, MetrixUpdateMessageTransactionType transactionType) {
		this.tableName = tableName;
		this.description = description;
		this.transactionType = transactionType;
	}

	@Override
	public String format() {
		JsonObject message = new JsonObject();
		for (Map.Entry<String, String> value : values.entrySet())
			message.addProperty(value.getKey(), value.getValue());
		return message.toString();
	}

	@Override
	public Boolean save() {
		String now = MetrixDateTimeHelper.getCurrentDate(MetrixDateTimeHelper.DATE_TIME_FORMAT_WITH_SECONDS, true);
		ArrayList<DataField> dataFields = new ArrayList<DataField>();
		dataFields.add(new DataField("directory_id", User.getUser().directoryId));
		// The enum name in lower case, e.g. Delete becomes "delete".
		dataFields.add(new DataField("transaction_type", transactionType.name().toLowerCase(Locale.ROOT)));
		dataFields.add(new DataField("table_name", tableName));
		dataFields.add(new DataField("message", format()));
		dataFields.add(new DataField("transaction_id", MetrixDatabaseManager.generateTransactionId("mm_message_out")));
		dataFields.add(new DataField("transaction_desc", description));
		dataFields.add(new DataField("status", "READY"));
		dataFields.add(new DataField("created_dttm", now));
		dataFields.add(new DataField("modified_dttm", now));
		return MetrixDatabaseManager.insertRow("mm_message_out", dataFields) >= 0;
	}

	/** Queues the message for the activity's change; the activity stays where it is. */
	public Boolean save(Activity activity, Class<?> returnActivity) {
		// Both arguments are ignored; the result is that of save().
		return save();
	}
}
