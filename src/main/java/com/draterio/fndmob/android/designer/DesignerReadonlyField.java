/*
 * Text view used as a designer field that shows a value the user cannot edit; it has no label and
 * no property dialog. For double columns with a formatter, setValue shows the value localized and
 * getValue parses it back to plain Double text. Other values pass through unchanged. Text is saved
 * to and restored from a Bundle keyed by the view id.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dorravo.architecture.metadata.MetrixColumnDef;

import java.text.ParseException;

public class DesignerReadonlyField extends AppCompatTextView implements DesignerField {

    public DesignerReadonlyField(Context context) {
        super(context);
    }

    public DesignerReadonlyField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DesignerReadonlyField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void applyAttrs(DesignerExtraAttributes attrs, MetrixColumnDef columnDef) {
        // Only DesignerColumnDef instances are changed, and the passed definition is modified in
        // place before the shared attribute handling runs.
        if(columnDef instanceof DesignerColumnDef) {
            // a read-only field has no character limit
            if(columnDef.maximumCharacters > 0) {
                columnDef.maximumCharacters = 0;
            }
        }
        DesignerField.Util.applyAttrs(getContext(), this, attrs, columnDef);
    }

    @Override
    public int getTypeId() {
        return 1000;
    }

    @Override
    public void attached(Customizable customizable, DesignerRow designerRow) {
    }

    @Override
    public boolean hasLabel() {
        return false;
    }

    @Override
    public boolean hasPropertyDialog(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef) {
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        // The requested visibility is passed through the shared field helper, which decides the
        // visibility actually applied.
        super.setVisibility(DesignerField.Util.getFieldVisibility(this, visibility));
    }

    @Override
    public boolean showProperties(DesignTimeLayoutImpl ownerLayout, MetrixColumnDef columnDef, DesignerField.PropertyListener listener) {
        return false; // field does not show properties dialog
    }

    @Override
    public void saveInstanceState(Bundle bundle) {
        CharSequence temp = super.getText();
        // Empty text is not saved, so a later restore finds no key and leaves the current text.
        if (temp != null && temp.length() > 0)
            bundle.putString("" + getId(), temp.toString());
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        String str = bundle.getString("" + getId());

        // A missing key yields null and the text is left unchanged.
        if (str != null)
            super.setText(str);
    }

    @Override
    public void setValue(DesignerColumnDef columnDef, String value) {

        // use the column's number formatter to localize the saved value
        if (TextUtils.isEmpty(value) == false && columnDef.dataType == double.class && columnDef.formatter != null) {

            try {

                double d = Double.parseDouble(value);

                value = columnDef.formatter.format(d);
                super.setText(value);

                return; // done

            } catch (NumberFormatException e) {
                // invalid number format
            }
        }

        super.setText(value);
    }

    @Override
    public String getValue(DesignerColumnDef columnDef) {
        CharSequence cs = super.getText();
        String value;

        if (cs == null) {
            value = "";
        } else
            value = cs.toString();

        // Reverses the localization done by setValue: a whole number parses to a Long such as
        // 1234, which is returned as "1234.0". If parsing fails, the displayed text is returned
        // unchanged.
        if(columnDef.dataType == double.class && columnDef.formatter != null) {
	        try {
	            Object o = columnDef.formatter.parseObject(value);
	            // NumberFormat gives a Long for a whole number
	            Double d = ((Number) o).doubleValue();
	
	            value = d.toString();
	        } catch (ParseException e) {
	            // invalid number format
	        }
        }
        return value;
    }

}
