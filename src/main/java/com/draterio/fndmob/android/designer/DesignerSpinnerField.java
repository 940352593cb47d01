/*
 * Spinner used as a designer field whose items are SpinnerKeyValuePair entries; the field value is
 * the selected pair's spinnerValue. A read_only styled attribute marks it read-only. Outside
 * design mode, the two-argument constructor then disables clicks, focus and the background. The
 * selected position is saved to and restored from a Bundle keyed by the view id. The property
 * dialog is available only when the owner's capability bit 2 is set.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

public class DesignerSpinnerField extends AppCompatSpinner implements DesignerField {
	
	/**
	 * Read from the read_only styled attribute; only the two-argument constructor acts on it.
	 */
	private final boolean readonly;
	
	public DesignerSpinnerField(Context context) {
		this(context, null);
	}
	
	public DesignerSpinnerField(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readonly = isReadOnly(context, attrs);
		
		if (readonly){
			// handle both design time readonly and runtime readonly
			boolean isInCustomDesignMode = context instanceof CustomizableActivity && ((CustomizableActivity) context).isInDesignMode();
			if (isInCustomDesignMode == false){
				super.setClickable(false);
				super.setEnabled(false);
				super.setBackgroundDrawable(null);
				super.setFocusable(false);
			}
		}
	}
	
	public DesignerSpinnerField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		readonly = isReadOnly(context, attrs);
	}
	
	/**
	 * Without attributes the field is not read-only. The TypedArray is recycled after the single
	 * read.
	 */
	private boolean isReadOnly(Context context, AttributeSet attrs){
		boolean result = false;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DesignerField);
			result = a.getBoolean(R.styleable.DesignerField_read_only, false);
			a.recycle();
		}
		
		return result;
	}
	
	@Override
	public int getTypeId() {
		return 1006;
	}
	
	@Override
	public void applyAttrs(DesignerExtraAttributes attrs, MetrixColumnDef columnDef) {
		DesignerField.Util.applyAttrs(this.getContext(),this, attrs, columnDef);		
	}
	
	@Override
	public void attached(Customizable customizable, DesignerRow designerRow) {
	}
	
	@Override
	public boolean hasLabel() {
		return false;
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(DesignerField.Util.getFieldVisibility(this, visibility));
	}
	
	@Override
	public boolean hasPropertyDialog( DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef) {
		// Bit 2 of the owner's capability flags must be set, so flags 3 give true and flags 1 give
		// false.
		return (ownerLayout.getOwner().getCapabilityFlags() & 2) == 2;
	}
	
	@Override
	public boolean showProperties(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef,	DesignerField.PropertyListener listener) {
		DesignerGenericFieldPropertyDlg dlg = new DesignerGenericFieldPropertyDlg(ownerLayout, columnDef, listener, this);
		dlg.show();
		
		return true;
	}
	
	@Override
	public void saveInstanceState(Bundle bundle) {
		int position = super.getSelectedItemPosition();
		// INVALID_POSITION is stored as -1, and restoreInstanceState skips negative positions, so
		// no selection is restored.
		bundle.putInt(getId() + "", position == AdapterView.INVALID_POSITION ? -1 : position);
	}
	
	@Override
	public void restoreInstanceState(Bundle bundle) {
		int position = bundle.getInt(getId() + "", -1);
		if (position > -1)
			super.setSelection(position);
	}
	
	@Override
	public String getValue(DesignerColumnDef columnDef) {
		SpinnerKeyValuePair item = (SpinnerKeyValuePair) super.getSelectedItem();
		// Returns null when nothing is selected.
		return item == null ? null : item.spinnerValue;
	}
	
	@Override
	public void setValue(DesignerColumnDef columnDef, String value) {
		SpinnerAdapter adapter = null;
		// A null value or a missing adapter leaves the current selection untouched.
		if (value == null || (adapter = super.getAdapter()) == null)
			return;
		
		// Finds the first pair whose spinnerValue equals the value exactly and selects its
		// position.
		for (int i = 0, nSize = adapter.getCount(); i < nSize; i++) {
			SpinnerKeyValuePair pair = (SpinnerKeyValuePair)adapter.getItem(i);
			if (pair.spinnerValue.equals(value)) {
				super.setAdapter(adapter);
				super.setSelection(i);
				return;
			}
		}
		
		// select the first item if the value is not found in the spinner
		super.setSelection(0);
	}
}
