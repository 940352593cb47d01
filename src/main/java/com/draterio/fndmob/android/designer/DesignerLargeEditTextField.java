/*
 * Large text editor used as a designer field. Applied attributes go through the shared
 * DesignerField.Util helper, and then focus is turned off so the view cannot take focus by touch
 * or otherwise. Its text is saved to and restored from a Bundle under the view id turned into a
 * string, and getValue and setValue read and write that same text. A property dialog is offered
 * only when the owner's capability flags include bit 2.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.draterio.fndmob.android.widget.LargeEditText;
import com.dorravo.architecture.metadata.MetrixColumnDef;

public class DesignerLargeEditTextField extends LargeEditText implements DesignerField {

	public DesignerLargeEditTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DesignerLargeEditTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DesignerLargeEditTextField(Context context) {
		super(context);
	}
	
	@Override
	public void applyAttrs(DesignerExtraAttributes attrs, MetrixColumnDef columnDef) {
		DesignerField.Util.applyAttrs(getContext(), this, attrs, columnDef);
		// These calls come after the shared helper, so focus stays off whatever the helper set.
		super.setFocusable(false);
		super.setFocusableInTouchMode(false);
	}

	@Override
	public int getTypeId() {
		return 1008;
	}

	@Override
	public void attached(Customizable customizable, DesignerRow designerRow) { }

	@Override
	public boolean hasLabel() {
		return false;
	}

	@Override
	public boolean hasPropertyDialog(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef) {
		// Tests a single bit. Flags 3 give 3 & 2 = 2, so the dialog is offered. Flags 1 give 0, so
		// it is not.
		return (ownerLayout.getOwner().getCapabilityFlags() & 2) == 2;
	}

	@Override
	public boolean showProperties(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, PropertyListener listener) {
		DesignerGenericFieldPropertyDlg dlg = new DesignerGenericFieldPropertyDlg(ownerLayout, columnDef, listener, this);
		dlg.show();
		return true;
	}

	@Override
	public void saveInstanceState(Bundle bundle) {
		CharSequence temp = super.getText();
		// Empty text is not stored, so on restore getString returns null and the view keeps its
		// current text.
		if (temp != null && temp.length() > 0) {
			bundle.putString("" + getId(), temp.toString());
		}
	}

	@Override
	public void restoreInstanceState(Bundle bundle) {
		String value = bundle.getString("" + getId());
		if (value != null) {
			super.setText(value);
		}
	}
	
	@Override
	public String getValue(DesignerColumnDef colDef) {
		CharSequence value = super.getText();
		// Null text maps to an empty string, so callers never get null.
		return value == null ? "" : value.toString();
	}

	@Override
	public void setValue(DesignerColumnDef columnDef, String stringValue) {
		super.setText(stringValue);
	}
	

}
