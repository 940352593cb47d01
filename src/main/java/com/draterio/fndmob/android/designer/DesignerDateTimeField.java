package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.DateKeyListener;
import android.text.method.TimeKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.widget.DateTimePickerDialog;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Date/time field edited only through a picker dialog. The value is held as a Date and exchanged
 * with the database as formatted text.
 */
public class DesignerDateTimeField extends DesignerEditField implements DateTimePickerDialog.DialogResultCallback
{
	private DateFormat dateFormat;
	private Date selection = null;
	private final boolean readonly;

	public DesignerDateTimeField(Context context)
	{
		super(context);
		this.readonly = false;
		init(context);
	}
	
	public DesignerDateTimeField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.readonly = isReadOnly(context, attrs);		// read only flag must be determined before calling init()
		init(context);
	}
	
	public DesignerDateTimeField(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.readonly = isReadOnly(context, attrs);		// read only flag must be determined before calling init()

		init(context);
	}

	/**
	 * Read-only fields outside design mode lose click handling, focus and background.
	 */
	private void init(Context context)
	{
		// disable click handling unless activity is in design mode
		if (readonly && !(context instanceof CustomizableActivity && ((CustomizableActivity)context).isInDesignMode()))
		{
			super.setClickable(false);
			super.setBackgroundDrawable(null);
			super.setFocusable(false);
		}

		// disable keyboard input -- user must use popup picker
		super.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		// Without a key listener the keyboard cannot edit the text, so values come only from the
		// picker or setValue.
		super.setKeyListener(null);
		
		// use an ISO format for storage
		dateFormat = MetrixDateTimeHelper.getDateTimeFormat("date_time_format_with_seconds", MetrixDateTimeHelper.ISO8601.Yes);
	}
	
	private boolean isReadOnly(Context context, AttributeSet attrs)
	{
		boolean readonly = false;
		if (attrs != null)
		{
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DesignerField);
	        readonly = a.getBoolean(R.styleable.DesignerField_read_only, false);
	        a.recycle();
		}
		return readonly;
	}

	@Override
	public int getTypeId()
	{
		return 1007;
	}
	
	@Override
	public void attached(Customizable activity, DesignerRow owner)
	{
		super.attached(activity, owner);

		// Read-only fields get no listeners, so they never open the picker.
		if (!readonly)
		{
			// Taken at attach time: focus arriving within 500 ms of attaching does not open the
			// picker.
			final long initTime = System.currentTimeMillis();
	        this.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						// this prevents the picker dialog from showing in situations like when returning to a search list from
						// another screen, which is setting focus on the previously selected date field, thereby re-showing another
						// date selector automatically
						if (System.currentTimeMillis() - initTime > 500)
							showPicker();
					}
				}
			});
	        
	        this.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					showPicker();
				}
			});
		}
	}
	
	/**
	 * Null clears the text. If no FieldImpl is found, the selection is stored but the text is left
	 * as it was.
	 */
	public void setSelection(Date date)
	{
		this.selection = date;
		FieldImpl fi = FieldImpl.getField(this);
		if (fi != null)
		{
			if (selection == null)
			{
				setText("");
			}
			else if (fi.getColumnDef().formatter == null)
			{
				setText(MetrixDateTimeHelper.convertDateTimeFromDateToUI(selection));
			}
			else
			{
				String text = ((DateFormat)fi.getColumnDef().formatter).format(selection);
				setText(text);
			}
		}
	}

	/**
	 * A stored selection wins; otherwise the text is parsed in UI format, not with the column's
	 * formatter.
	 */
	public Date getSelection()
	{
		Date selection;
		
		if (this.selection != null)
			selection = this.selection;
		else 
		{
			Editable text = super.getText();
			selection = text != null ? MetrixDateTimeHelper.convertDateTimeFromUIToDate(text.toString()) : null;
		}
		
		return selection;
	}

    /**
     * Obtains a text value that is formatted for screen in current regionalization.
     */
    @Override
    public Editable getText()
    {
	    // While a selection exists, the text is rebuilt from it in the seconds format, not read
	    // from the widget.
	    return selection != null ? new SpannableStringBuilder(MetrixDateTimeHelper.convertDateTimeFromDateToUI(selection, "date_time_format_with_seconds")) : super.getText();
    }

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
		
		DateTimePickerDialog.PickerType type = DateTimePickerDialog.PickerType.DateTime;
		
		// analyze filters to determine which picker to display
		InputFilter[] filters = getFilters();
		if (filters != null)
		{
			for (InputFilter filter : filters)
			{
				// The last date or time key listener wins; with neither present the picker shows
				// date and time.
				if (filter instanceof DateKeyListener)		// only date
					type = DateTimePickerDialog.PickerType.Date;
				else if (filter instanceof TimeKeyListener)		// only time
					type = DateTimePickerDialog.PickerType.Time;
			}
		}
		
		// initialize picker to the selected value
		Date initialValue = selection;
		
		// if selection doesn't exist, use currently entered text
		if (selection == null)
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
						
						// Assigned directly, so unlike setSelection the displayed text is not
						// rewritten.
						selection = initialValue;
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
		dlg.show(initialValue);
	}

	@Override
	public void onDateSelected(Date date)
	{
		setSelection(date);
	}
	
	@Override
	public boolean hasPropertyDialog(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef)
	{
		// flag 2: property editor supported
		return (ownerLayout.getOwner().getCapabilityFlags() & 2) == 2;
	}
	
	@Override
	public boolean showProperties(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, PropertyListener listener)
	{
		DesignerGenericFieldPropertyDlg dlg = new DesignerGenericFieldPropertyDlg(ownerLayout, columnDef, listener, this);
		dlg.show();

		return true;
	}

	@Override
	public void applyAttrs(DesignerExtraAttributes attrs, MetrixColumnDef columnDef)
	{
		super.applyAttrs(attrs, columnDef);
		// Not focusable, so the focus listener does not fire and only clicks open the picker.
		super.setFocusable(false);
		super.setFocusableInTouchMode(false);
	}
	
	@Override
	public String getValue(DesignerColumnDef columnDef)
	{
		// Returns an empty string when nothing is selected.
		DateFormat format = columnDef.dbFormatter instanceof DateFormat ? (DateFormat)columnDef.dbFormatter : dateFormat;
		
		String result = "";

		if (selection != null)
		    result = format.format(selection);

		return result;
	}

	@Override
	public void setValue(DesignerColumnDef columnDef, String value)
	{
		try
		{
			// Null or empty input clears the selection and the text.
			if (value == null || value.length() <= 0)
			{
				setSelection(null);
				return;
			}
			
			// incoming value is in DB format
			try
			{
				DateFormat format = columnDef.dbFormatter instanceof DateFormat ? (DateFormat)columnDef.dbFormatter : dateFormat;					
				setSelection(format.parse(value));
				return;
			}
			catch (Exception e)		// can be other (NumberFormat, st.), well known cases like null handled above
			{
				// fallback to using a default format
				setSelection(dateFormat.parse(value));
			}
		}
		catch (Throwable e)
		{
			// If both formats fail, the selection is cleared and the error is rethrown unchecked.
			setSelection(null);
			throw new RuntimeException(e);
		}
	}
}
