package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DateKeyListener;
import android.text.method.TimeKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.draterio.fndmob.android.widget.DateTimePickerDialog;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Date-only variant: the picker defaults to a date picker instead of date and time.
 */
public class DesignerDateField extends DesignerDateTimeField
{
	public DesignerDateField(Context context)
	{
		super(context);
	}
	
	public DesignerDateField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DesignerDateField(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	void showPicker()
	{
		String dlgLabel = null;
		ViewParent parent = getParent();
		if (parent instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup)parent;
			
			int index = g.indexOfChild(this);
			
			if (index > 0)
			{
				View vw = g.getChildAt(index - 1);
				if (vw instanceof DesignerLabelField)
				{
					CharSequence label = ((DesignerLabelField)vw).getText();
					if (label != null)
						dlgLabel = label.toString();
				}
			}
		}
		
		DateTimePickerDialog.PickerType type = DateTimePickerDialog.PickerType.Date; // default to showing just a date picker

		// analyze filters to determine which picker to display
		InputFilter[] filters = getFilters();
		if (filters != null)
		{
			for (InputFilter filter : filters)
			{
				// The last date or time key listener among the filters decides the picker type.
				if (filter instanceof DateKeyListener)		// only date
					type = DateTimePickerDialog.PickerType.Date;
				else if (filter instanceof TimeKeyListener)		// only time
					type = DateTimePickerDialog.PickerType.Time;
			}
		}
		
		// initialize picker to the selected value
		Date initialValue = getSelection();
		
		// if selection doesn't exist, use currently entered text
		if (getSelection() == null)
		{
			try
			{
				Editable text = getText();
				if (text != null)
				{
					// try and parse text to an initial date
					FieldImpl fi = FieldImpl.getField(this);
					if (fi != null)
					{
						if (fi.getColumnDef().formatter == null)
							initialValue = MetrixDateTimeHelper.convertDateTimeFromUIToDate(text.toString());
						else
							initialValue = ((DateFormat)fi.getColumnDef().formatter).parse(text.toString());
						// Unlike the parent class, this goes through setSelection, which also
						// rewrites the text in the column's format.
						setSelection(initialValue);
					}
				}
			}
			catch (ParseException e)
			{
				// unparsable text: the picker is shown without a parsed initial value
			}
		}
		// show new value picker dialog
		DateTimePickerDialog dlg = new DateTimePickerDialog(getContext(), type, dlgLabel, this);
		// initialValue is null when nothing could be parsed.
		dlg.show(initialValue);
	}
}
