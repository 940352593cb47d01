/*
 * Check box field for designer layouts that maps its checked state to and from stored string
 * values. A read_only layout attribute makes it non-interactive at runtime, but not while hosted
 * by a CustomizableActivity in design mode. applyAttrs decides whether the mapping is reversed.
 * getValue and setValue then use either the column's lookup values or the literals true and false.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.dorravo.architecture.metadata.MetrixColumnDef;

public class DesignerCheckBox extends AppCompatCheckBox implements DesignerField {
	private final boolean readonly;
	/**
	 * Set only by applyAttrs; when true, an unchecked box stands for the first or "true" value.
	 */
	private boolean reversed = false;

	public DesignerCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		readonly = isReadOnly(context, attrs);
		applyReadOnly(context);
	}

	public DesignerCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readonly = isReadOnly(context, attrs);
		applyReadOnly(context);
	}

	@SuppressWarnings("deprecation")
	private void applyReadOnly(Context context) {
		if (readonly) {
			// In design mode the box stays clickable and enabled even when read-only, so the
			// designer can still work with it.
			final boolean inDesignMode = context instanceof CustomizableActivity && ((CustomizableActivity)context).isInDesignMode();
			if (!inDesignMode) {
				super.setClickable(false);
				super.setBackgroundDrawable(null);
				super.setFocusable(false);
				super.setEnabled(false);
			}
		}
	}

	public DesignerCheckBox(Context context) {
		// Null attributes mean isReadOnly returns false, so a box made in code is never read-only.
		this(context, null);
	}

	private boolean isReadOnly(Context context, AttributeSet attrs) {
		boolean readonly = false;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DesignerField);
			readonly = a.getBoolean(R.styleable.DesignerField_read_only, false);
			a.recycle();
		}
		return readonly;
	}

	@Override
	public int getTypeId() {
		return 1011;
	}

	@Override
	public void applyAttrs(DesignerExtraAttributes attrs, MetrixColumnDef columnDef) {
		Util.applyAttrs(getContext(), this, attrs, columnDef);

		if(columnDef instanceof DesignerColumnDef) {
			DesignerColumnDef dcd = (DesignerColumnDef) columnDef;
			// field type hint 4 marks a reversed boolean
			reversed = dcd.getFieldTypeHint() == 4;
		}
	}

	@Override
	public void attached(Customizable customizable, DesignerRow designerRow) { }

	@Override
	public boolean hasLabel() {
		return false;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(Util.getFieldVisibility(this, visibility));
	}

	@Override
	public boolean hasPropertyDialog(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef) {
		// A property dialog is offered only when the owner's capability flags have bit value 2
		// set.
		return (ownerLayout.getOwner().getCapabilityFlags() & 2) == 2;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean showProperties(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, PropertyListener listener) {
		DesignerGenericFieldPropertyDlg dlg = new DesignerGenericFieldPropertyDlg(ownerLayout, columnDef, listener, this);
		dlg.show();
		return true;
	}

	@Override
	public void saveInstanceState(Bundle bundle) {
		// State is keyed by the view id as a string; a missing key restores as unchecked.
		bundle.putBoolean(getId()+"", super.isChecked());
	}

	@Override
	public void restoreInstanceState(Bundle bundle) {
		super.setChecked(bundle.getBoolean(getId()+"", false));
	}

	@Override
	public String getValue(DesignerColumnDef columnDef) {
		String returnValue;

		// The XOR flips the meaning when reversed. For example, reversed and unchecked gives true,
		// so the first lookup value or "true" is returned. Lookup lists are read at indexes 0 and
		// 1.
		if (reversed ^ isChecked())	{
			returnValue = columnDef.lookupValues != null ?
					columnDef.lookupValues.get(0).spinnerValue : "true";
		}
		else {
			returnValue = columnDef.lookupValues != null ?
					columnDef.lookupValues.get(1).spinnerValue : "false";
		}

		return returnValue;
	}

	@Override
	public void setValue(DesignerColumnDef columnDef, String value) {
		// This is the inverse of getValue: when reversed, the box is checked for the second lookup
		// value or a case-insensitive "false".
		if (columnDef.lookupValues != null) {
			this.setChecked(reversed ?
					columnDef.lookupValues.get(1).spinnerValue.equals(value) :
					columnDef.lookupValues.get(0).spinnerValue.equals(value));
		} else {
			this.setChecked(reversed ?
					"false".equalsIgnoreCase(value) :
					"true".equalsIgnoreCase(value));
		}
	}
}
