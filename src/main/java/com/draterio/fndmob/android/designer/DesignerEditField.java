/*
 * Plain editable text field for designer layouts. The read_only styled attribute suppresses clicks
 * and long clicks. The no-extract IME option is turned on when the barcode scanning parameter is
 * "Y". Text is saved to and restored from a Bundle keyed by the view id, and the value exchanged
 * with a column definition is the raw text. A property dialog is offered only when the owner's
 * capability flags include 2.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.utilities.MetrixStringHelper;

public class DesignerEditField extends AppCompatEditText implements DesignerField
{
	private boolean readOnly;

	public DesignerEditField(Context context)
	{
		// Delegates with null attributes, so the field is never read-only but still gets the
		// barcode IME option.
		this(context, null);
	}
	
	public DesignerEditField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Read-only comes only from the styled attribute and is false when no attributes are
		// given.
		readOnly = isReadOnly(context, attrs);
		setImeOptionsForBarcodeScanning();
	}
	
	public DesignerEditField(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readOnly = isReadOnly(context, attrs);
		setImeOptionsForBarcodeScanning();
	}
	
	private void setImeOptionsForBarcodeScanning() {
		String barcodingEnabled = MobileApplication.getParameterReader().getStringParamValue("ENABLE_BARCODE_SCANNING");
		// Compared case-insensitively, so "y" also enables the option; a null, empty or other
		// value leaves the IME options unchanged.
		if (!MetrixStringHelper.isNullOrEmpty(barcodingEnabled) && barcodingEnabled.compareToIgnoreCase("Y") == 0)
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	public void applyAttrs(DesignerExtraAttributes attrs, MetrixColumnDef columnDef)
	{
		Util.applyAttrs(getContext(), this, attrs, columnDef);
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
	public boolean performClick()
	{
		// A read-only field returns false without calling any click listener.
		return readOnly ? false : super.performClick();
	}
	
	@Override
	public boolean performLongClick()
	{
		return readOnly ? false : super.performLongClick();
	}
	
	public int getTypeId()
	{
		// Subclasses override this id; DesignerDateTimeField returns 1007.
		return 1000;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Requested visibility is routed through Util.getFieldVisibility before reaching the view.
		super.setVisibility(Util.getFieldVisibility(this, visibility));
	}
	
	public boolean hasLabel()
	{
		return false;
	}
	
	public void attached(Customizable activity, DesignerRow owner) 
	{
		// nothing here at the moment
	}
	
	/**
	 * Masks only bit 2, so flags 3 give true and flags 1 give false.
	 */
	public boolean hasPropertyDialog(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef)
	{
		// flag 2: property editor supported
		return (ownerLayout.getOwner().getCapabilityFlags() & 2) == 2;
	}
	
	public boolean showProperties(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, DesignerField.PropertyListener listener)
	{
		DesignerGenericFieldPropertyDlg dlg = new DesignerGenericFieldPropertyDlg(ownerLayout, columnDef, listener, this);
		dlg.show();

		// Always true once the generic property dialog has been shown.
		return true;
	}
	
	public void saveInstanceState(Bundle bundle)
    {
		// Empty text is not saved, so a later restore finds no entry and leaves the field's text
		// as it is.
		Editable temp = super.getText();
		if (temp != null && temp.length() > 0)
			bundle.putString("" + getId(), temp.toString());
	}
	
	public void restoreInstanceState(Bundle bundle)
	{
		String str = bundle.getString("" + getId());
		if (str != null)
			super.setText(str);
	}

	@Override
	public String getValue(DesignerColumnDef columnDef)
	{
		// Null text is returned as an empty string; the column definition is not consulted.
		CharSequence cs = super.getText();
		return cs == null ? "" : cs.toString();
	}

	@Override
	public void setValue(DesignerColumnDef columnDef, String value)
	{
		// Stores the value as raw text, with no formatting or conversion.
		super.setText(value);
	}
	
	// keeps the field's height at wrap_content
	@Override
	public void onAttachedToWindow()
	{
	     super.onAttachedToWindow();
	     ViewGroup.LayoutParams params =  getLayoutParams(); 
	     if (params != null)
	     {
	    	 params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	     }
	}
}
