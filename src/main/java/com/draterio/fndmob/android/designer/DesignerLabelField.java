/*
 * Label for the designer that, once attached to a form, tries to replace its text with the label
 * from the attribute definition of the column it belongs to. The pairing goes by resource name: a
 * label whose id name ends in "__lbl" maps to the view id named without that suffix, and that id
 * is then searched for among the form definition's columns. A "label" extra attribute applied
 * through applyAttrs marks the text as custom and makes attached keep it, which only works if
 * applyAttrs runs before attached. The property dialog edits the text and writes it back as that
 * same "label" attribute, and no instance state is saved or restored.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import com.draterio.fndmob.android.ControlAssistant;
import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.Locale;

/** UI Designer specific implementation of a label. It can be bound to a column in the form. */
public class DesignerLabelField extends DesignerReadonlyField {

	/**
	 * Set by applyAttrs when the attributes carry a "label" value, so attached keeps the current
	 * text instead of looking up the column label.
	 */
	private boolean customLabelSet;
	
	public DesignerLabelField(Context context) {
		super(context, null);
	}

	public DesignerLabelField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DesignerLabelField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getTypeId() {
		return 1001;
	}

	@Override
	public boolean hasLabel() {
		return true;
	}

	@Override
	public boolean hasPropertyDialog(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef) {
		return true;	// special cases all over here.
	}

	@Override
	public void attached(Customizable customizable, DesignerRow designerRow) {
		super.attached(customizable, designerRow);
		int thisId = getId();
		
		// we want to count out dynamic labels (generated) and labels that have been assigned a custom label value.
		if (ControlAssistant.isGeneratedViewId(thisId) || customLabelSet) {
			return;
		}

		// Zero means no paired field was found, since getIdentifier returns 0 for an unknown name.
		// For example, "pkg:id/part_no__lbl" is cut to "pkg:id/part_no" and resolved to that
		// view's id.
		int fieldId = 0;		
		try {
			String stringId = getResources().getResourceName(thisId);
			if (!MetrixStringHelper.isNullOrEmpty(stringId) && stringId.endsWith("__lbl")) {
				String fieldStringId = stringId.substring(0, stringId.length() - "__lbl".length());
				fieldId = getResources().getIdentifier(fieldStringId, null, null);
			}
		} catch (Resources.NotFoundException e) {
			// totally normal operation at times.
		}
		
		if (fieldId != 0) {
			MetrixTableDef tableDef = null;
			MetrixColumnDef columnDef = null;
			// The labelled break stops both loops at the first column with a matching id, so
			// tableDef and columnDef are either both set or both left null.
			outer: for (MetrixTableDef table : customizable.getFormDef().tables) {
				for (MetrixColumnDef column : table.columns) {
					if (column.id == fieldId) {
						tableDef = table;
						columnDef = column;
						break outer;
					}
				}
			}

			if (columnDef != null) {
				AttributeDefinition attributeDefinition = DatabaseDefinition.getInstance().getAttributeDefinition(tableDef.tableName, columnDef.columnName);
				if (attributeDefinition != null && !MetrixStringHelper.isNullOrEmpty(attributeDefinition.getLabel())) {
					Locale locale = Locale.getDefault();
					// Under the en-XA pseudo-locale the label is shown in square brackets. Every
					// other locale gets it unchanged.
					if ("en".equalsIgnoreCase(locale.getLanguage()) && "XA".equalsIgnoreCase(locale.getCountry()))
						this.setText("[" + ((AttributeDefinition) attributeDefinition).getLabel() + "]");
					else
						this.setText(((AttributeDefinition) attributeDefinition).getLabel());
				}
			}
		}
	}
	
	@Override
	public void applyAttrs(DesignerExtraAttributes attrs, MetrixColumnDef columnDef) {
		super.applyAttrs(attrs, columnDef);
		// Any non-null value counts as custom, an empty string included.
		if (attrs.get("label", null) != null) {
			customLabelSet = true;
		}
	}
	
	@Override
	public boolean showProperties(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, DesignerField.PropertyListener listener) {
		LabelPropertyDlg dlg = new LabelPropertyDlg(ownerLayout, listener, this);
		dlg.show();
		return true;
	}
	
	private class LabelPropertyDlg extends DesignerFieldPropertyDlg {

		LabelPropertyDlg(DesignTimeLayoutImpl ownerLayout, DesignerField.PropertyListener listener, DesignerLabelField label) {
			super(ownerLayout, listener, label);
		}
		
		@Override
		protected void populate() {
			TextView tv = (TextView) super.findViewById(R.id.designer_text_type_text_label);
			tv.addTextChangedListener(new TextWatcher () {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					// Apply is enabled only while the entered text is non-empty.
					updateApplyButtonState(s.length() > 0);
				}
			});

			DesignerLabelField label = (DesignerLabelField) getPropertyOwner();
			CharSequence cs = label.getText();
			if (cs != null) {
				tv.setText(cs);
			}

			// Also handles a label with null text, where setText above is skipped and the watcher
			// never fires.
			updateApplyButtonState(cs != null && cs.length() > 0);
		}
		
		@Override
		protected DesignTimeFieldImpl apply() {
			TextView tv = (TextView) super.findViewById(R.id.designer_text_type_text_label);
			CharSequence cs = tv.getText();
			// The base apply runs first. The label text, padding and "label" attribute change only
			// when it returns a field and the entered text is non-empty; otherwise its result is
			// returned as is.
			DesignTimeFieldImpl fi = super.apply();
			if (cs != null && cs.length() > 0 && fi != null) {
				DesignerLabelField label = (DesignerLabelField) getPropertyOwner(); 
				label.setText(cs);
				label.setPadding(0, 10, 10, 0);
				// This is the same key that applyAttrs checks to set customLabelSet.
				fi.put("label", cs.toString());		// TODO: why do we set this here, and not just on getColumnDef()
			}
			return fi;
		}

		@Override
		protected int getTitleResourceId() {
			return R.string.designer_label_field;
		}
	
		@Override
		protected int getTemplateResourceId() {
			return R.layout.designer_property_dlg_label_field;
		}
		
	}
	
	@Override
	public String toString() {
		return DesignerLabelField.class.getSimpleName() + ":" + super.getText();
	}

	@Override
	public void saveInstanceState(Bundle bundle) {
		// override parent behavior, don't save any state for these labels.
	}

	@Override
	public void restoreInstanceState(Bundle bundle) {
		// override parent behavior, don't save any state for these labels.
	}

}
