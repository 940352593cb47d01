/*
 * Describes one column of a form: the control that shows it, its type, whether it is required, its
 * lookup source, and its formatting and time zone. Every constructor but the empty one chains down
 * to the five-argument one and adds one more setting. getValue and setValue read and write the
 * control through MetrixControlAssistant by id. MetrixUpdateManager.toDatabase uses dataType,
 * formatter and timeZone to turn a shown date back into database text.
 */
package com.dorravo.architecture.metadata;

import android.view.ViewGroup;

import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixControlCase;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.lang.reflect.Type;
import java.text.Format;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * A column of a form: the control (by id) that shows it and how its value is read and written.
 */
public class MetrixColumnDef {
	/**
	 * The control's view id; as an Integer it stays null when the no-argument constructor is used.
	 */
	public Integer id;
	public String columnName;
	public String tableName;
	public Type dataType;
	public boolean required;
	public boolean entryRequired;
	public boolean primaryKey;
	public String friendlyName;
	public int maximumCharacters;
	public MetrixControlCase forceCase = MetrixControlCase.NONE;
	public ArrayList<SpinnerKeyValuePair> lookupValues;
	/** A spinner filled from a table. */
	public MetrixDropDownDef lookupDef;
	/**
	 * When set, MetrixUpdateManager parses date text with it instead of the UI conversion.
	 */
	public Format formatter;
	/** The zone the database text of a date column is in; null for local time. */
	public TimeZone timeZone;

	public MetrixColumnDef() {
	}

	public MetrixColumnDef(int id, String columnName, boolean required, Type dataType, String friendlyName) {
		this.id = id;
		this.columnName = columnName;
		this.required = required;
		this.dataType = dataType;
		this.friendlyName = friendlyName;
	}

	public MetrixColumnDef(int id, String columnName, boolean required, Type dataType, boolean primaryKey, String friendlyName) {
		this(id, columnName, required, dataType, friendlyName);
		this.primaryKey = primaryKey;
	}

	public MetrixColumnDef(int id, String columnName, boolean required, Type dataType, boolean primaryKey, String friendlyName, int maximumCharacters) {
		this(id, columnName, required, dataType, primaryKey, friendlyName);
		this.maximumCharacters = maximumCharacters;
	}

	public MetrixColumnDef(int id, String columnName, boolean required, Type dataType, ArrayList<SpinnerKeyValuePair> lookupValues, String friendlyName) {
		this(id, columnName, required, dataType, friendlyName);
		this.lookupValues = lookupValues;
	}

	public MetrixColumnDef(int id, String columnName, boolean required, Type dataType, TimeZone timeZone, String friendlyName) {
		this(id, columnName, required, dataType, friendlyName);
		this.timeZone = timeZone;
	}

	public MetrixColumnDef(int id, String columnName, boolean required, Type dataType, String lookupTable, String valueColumn,
			String displayColumn, String filterColumn, String filterValue, String friendlyName) {
		this(id, columnName, required, dataType, friendlyName);
		// MetrixDropDownDef receives displayColumn before valueColumn, the reverse of this
		// constructor's parameter order.
		this.lookupDef = new MetrixDropDownDef(lookupTable, displayColumn, valueColumn, filterColumn, filterValue);
	}

	/**
	 * True when either flag is set.
	 */
	public boolean isEntryRequired() {
		return required || entryRequired;
	}

	/** The value of this column's control in the layout. */
	public String getValue(ViewGroup layout) {
		// Finds the control by id, so id must be set first.
		return MetrixControlAssistant.getValue(id, layout);
	}

	public boolean setValue(ViewGroup layout, String value) {
		return MetrixControlAssistant.setValue(id, layout, value);
	}
}
