/*
 * Reads and writes a form control's value as a string, whatever its widget: a Spinner maps to the
 * value of its selected SpinnerKeyValuePair, a CompoundButton to "Y" or "N", and any other
 * TextView to its text. Lookups by id go through getControl, which gives null for a null layout or
 * an unknown id, and the MetrixColumnDef overloads hand on to the column's own getValue and
 * setValue.
 */
package com.dorravo.architecture.assistants;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.text.Format;
import java.util.ArrayList;

/**
 * Reads and writes the value of a form's control, whatever its kind: text, check box or spinner.
 */
public class MetrixControlAssistant {

	public static View getControl(int id, ViewGroup layout) {
		return layout == null ? null : layout.findViewById(id);
	}

	public static View getControl(MetrixColumnDef column, ViewGroup layout) {
		return getControl(column.id, layout);
	}

	/** "" when there is no such control. */
	public static String getValue(int id, ViewGroup layout) {
		View control = getControl(id, layout);
		return control == null ? "" : getValue(control);
	}

	/** A check box gives "Y" or "N"; a spinner the value of its selected pair. */
	public static String getValue(View control) {
		if (control instanceof Spinner) {
			Object item = ((Spinner) control).getSelectedItem();
			if (item instanceof SpinnerKeyValuePair)
				return ((SpinnerKeyValuePair) item).spinnerValue;
			return item == null ? "" : item.toString();
		}
		// Tested before TextView because CompoundButton is a subclass of it; in the other order a
		// check box would give its label.
		if (control instanceof CompoundButton)
			return ((CompoundButton) control).isChecked() ? "Y" : "N";
		if (control instanceof TextView)
			return ((TextView) control).getText().toString();
		return "";
	}

	public static String getValue(MetrixColumnDef column, ViewGroup layout) {
		// The column decides how its control is read; a null from it becomes "" like the other
		// getters.
		String value = column.getValue(layout);
		return value == null ? "" : value;
	}

	public static boolean setValue(int id, ViewGroup layout, String value) {
		View control = getControl(id, layout);
		if (control == null)
			return false;
		setValue(control, value);
		return true;
	}

	public static boolean setValue(MetrixColumnDef column, ViewGroup layout, String value) {
		return column.setValue(layout, value);
	}

	public static void setValue(View control, String value) {
		// A null value is written as "": a spinner then selects an item whose value is "", a check
		// box is cleared and a text field emptied.
		if (value == null)
			value = "";
		if (control instanceof Spinner) {
			Spinner spinner = (Spinner) control;
			// Selects the first item whose value equals the text; with no adapter or no match the
			// spinner keeps its current selection.
			for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
				Object item = spinner.getAdapter().getItem(i);
				String itemValue = item instanceof SpinnerKeyValuePair ? ((SpinnerKeyValuePair) item).spinnerValue : String.valueOf(item);
				if (value.equals(itemValue)) {
					spinner.setSelection(i);
					return;
				}
			}
		} else if (control instanceof CompoundButton) {
			((CompoundButton) control).setChecked("Y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
		} else if (control instanceof TextView) {
			((TextView) control).setText(value);
		}
	}

	/** The value shown through the formatter; a value it cannot format is shown as it is. */
	public static void setValue(View control, String value, Format formatter) {
		if (formatter != null && value != null && value.length() > 0) {
			try {
				// Parses and re-formats so the text shows in the formatter's pattern, e.g. a
				// DecimalFormat of "0.00" in a locale with a decimal point turns "3.5" into
				// "3.50"; when parsing throws, the text is read as a Double and formatted instead.
				value = formatter.format(formatter.parseObject(value));
			} catch (Exception e) {
				try {
					value = formatter.format(Double.parseDouble(value));
				} catch (Exception notANumber) {
					// shown unformatted
				}
			}
		}
		setValue(control, value);
	}

	public static void populateSpinnerFromPair(Activity activity, View spinner, ArrayList<SpinnerKeyValuePair> items) {
		// Throws ClassCastException below when the view is not a Spinner; each pair is shown
		// through its toString.
		ArrayAdapter<SpinnerKeyValuePair> adapter = new ArrayAdapter<SpinnerKeyValuePair>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) spinner).setAdapter(adapter);
	}

	public static void setFocus(int id, ViewGroup layout) {
		View control = getControl(id, layout);
		if (control != null)
			control.requestFocus();
	}
}
