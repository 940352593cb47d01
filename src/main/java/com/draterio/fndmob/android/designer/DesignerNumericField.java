/*
 * A numeric text field keeps the value as a Number in internalValue and the text as a view of it.
 * While the field has focus it shows the value through editFormatter, multiplied by modifier.
 * Without focus it shows the value through displayFormatter, with the input filters set aside.
 * Typing flows back through InputTextWatcher into updateInternalValue, but only while focused.
 * setText, setDoubleValue and the saved-state hooks write internalValue first and then call
 * internalSetText to redraw. The onSaveInstanceState/onRestoreInstanceState pair carries the value
 * through NumericSavedState.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.system.DecimalDigitsInputFilter;
import com.draterio.fndmob.android.system.DecimalDigitsKeyListener;
import com.dorravo.architecture.metadata.MetrixColumnDef;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Single line Number field.  Only accepts numbers.
 */
public class DesignerNumericField extends DesignerEditField {

	private static final String TAG = DesignerNumericField.class.getSimpleName();

	/**
	 * Holds the last DecimalDigitsKeyListener applied, so that setInputType can put it back after
	 * TextView swaps in its own listener.
	 */
	private KeyListener keyListener;
	/**
	 * Holds the filters used while editing; they are moved here when focus is lost and reapplied
	 * when focus returns.
	 */
	private InputFilter[] editInputFilters;
	/**
	 * True only while focused and outside internalSetText, so reformatting the text on a focus
	 * change never feeds back into internalValue.
	 */
	private boolean updateInternalValueOnTextChanged;

	private Number internalValue;
	private NumberFormat editFormatter;
	private NumberFormat displayFormatter;

    /**
     * Has an initializer, so it is reset to 1 after the super constructor. editFormatter and
     * displayFormatter have none, so values set by setText during super construction persist.
     */
    private double modifier = 1;

	public DesignerNumericField(Context context) {
		super(context);
		addTextChangedListener(new InputTextWatcher());
	}

	public DesignerNumericField(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDecimalAttrs(context, attrs);
		addTextChangedListener(new InputTextWatcher());
	}
	
	public DesignerNumericField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDecimalAttrs(context, attrs);
		addTextChangedListener(new InputTextWatcher());
	}

	private void setDecimalAttrs(Context context, AttributeSet attrs) {
		int precision = -1;
		int scale = -1;

		// Any input type lacking the number class is replaced by a signed decimal number type,
		// which the signed and decimal checks below then read.
		if ((getInputType() & InputType.TYPE_CLASS_NUMBER) != InputType.TYPE_CLASS_NUMBER)
			setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);

		int inputType = getInputType();
		boolean readOnly = false;

		if (attrs != null && !isInEditMode()) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumericTextBox, 0, 0);
			precision = a.getInt(R.styleable.NumericTextBox_precision, -1);
			scale = a.getInt(R.styleable.NumericTextBox_scale, -1);
			a.recycle();

			a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DesignerField, 0, 0);
			// A read-only field has no key listener, and readOnly keeps the digit listener below
			// from being installed.
			if (a.getBoolean(R.styleable.DesignerField_read_only, false)) {
				super.setKeyListener(null);
				readOnly = true;
			}
			a.recycle();
		}

		boolean signed = (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) == InputType.TYPE_NUMBER_FLAG_SIGNED;
		// With no scale attribute, decimal input allows 8 fraction digits and integer input allows
		// 0. For example, TYPE_NUMBER_FLAG_DECIMAL with no scale gives scale 8.
		if (scale < 0) {
			if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) == InputType.TYPE_NUMBER_FLAG_DECIMAL)
				scale = 8; // Arbitrary value.
			else
				scale = 0;
		}

		DecimalDigitsInputFilter filter = DecimalDigitsInputFilter.getDecimalInputFilter(signed, precision, scale);
		if (!readOnly)
			setKeyListener(new DecimalDigitsKeyListener(filter));

		boolean isDecimal = scale != 0;
		// A scale of 0 selects an integer formatter, so the edit text never shows a fraction part.
		editFormatter = isDecimal ? NumberFormat.getNumberInstance(Locale.getDefault()) : NumberFormat
				.getIntegerInstance(Locale.getDefault());
		editFormatter.setGroupingUsed(false);
		editFormatter.setMaximumFractionDigits(scale);
		// displayFormatter may already exist from setText during super construction; its fraction
		// digits are aligned to the new scale.
		if (displayFormatter != null) {
			displayFormatter.setMaximumFractionDigits(scale);
		}
	}

	@Override
	public void applyAttrs(DesignerExtraAttributes extraAttrs, MetrixColumnDef columnDef) {
		super.applyAttrs(extraAttrs, columnDef);
		int precision = extraAttrs.get("precision", -1);
		int scale = extraAttrs.get("scale", -1);
		boolean signed = (getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) == InputType.TYPE_NUMBER_FLAG_SIGNED;

		// Explicit precision or scale in the extra attributes wins. Otherwise an int column gets
		// an integer-only filter, and any other column keeps its current listener.
		if (precision >= 0 || scale >= 0) {
			setKeyListener(new DecimalDigitsKeyListener(
					DecimalDigitsInputFilter.getDecimalInputFilter(signed, precision, scale)));
		} else if (columnDef.dataType == Integer.TYPE) {
			setKeyListener(new DecimalDigitsKeyListener(DecimalDigitsInputFilter.getIntegerInputFilter(signed)));
		}
	}

	@Override
	public int getTypeId() {
		return 1004;
	}

	@Override
	public boolean hasPropertyDialog(DesignTimeLayoutImpl layout, MetrixColumnDef colDef) {
		return (layout.getOwner().getCapabilityFlags() & 2) == 2;
	}

	@Override
	public boolean showProperties(DesignTimeLayoutImpl layout, MetrixColumnDef colDef,
			DesignerField.PropertyListener listener) {
		DesignerGenericFieldPropertyDlg dlg = new DesignerGenericFieldPropertyDlg(layout, colDef, listener, this);
		dlg.show();
		return true;
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (editFormatter == null) {
			// This will be called from within super constructor, before default
			// formatter has been set. So it must be instantiated here.
			editFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
			editFormatter.setGroupingUsed(false);
			editFormatter.setMaximumFractionDigits(8);
		}
		if (displayFormatter == null) {
			displayFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
			displayFormatter.setGroupingUsed(false);
			displayFormatter.setMaximumFractionDigits(editFormatter.getMaximumFractionDigits());
		}
		
		if (TextUtils.isEmpty(text)) {
			internalValue = null;
		} else {
			try {
				// NumberFormat.parse reads the longest leading number. Formatting the result back
				// and comparing catches text it does not reproduce. For example, "2.50" parses to
				// 2.5, which formats as "2.5", so Double.parseDouble supplies the value instead.
				internalValue = editFormatter.parse(text.toString());
				// value might get rounded here (grouping separator removed),
				// but lets validate if it still matches user entered value.
				if (!text.equals(editFormatter.format(internalValue))) {
					internalValue = Double.parseDouble(text.toString());
				}
			} catch (ParseException e) {
				// Try parsing as normal number.
				try {// ERROR add support for localized numbers (eg. DE: 2,5)
					internalValue = Double.parseDouble(text.toString()); // TODO ERROR this only works in some cases
				} catch (NumberFormatException e1) {
					Toast.makeText(getContext(), e1.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			} catch (NumberFormatException e) {
				Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}

		// Redraws from internalValue, so the shown text is always the formatted value rather than
		// the raw argument.
		internalSetText(isFocused());
	}

	@Override
	public void setKeyListener(KeyListener input) {
		super.setKeyListener(input);

		// Null or other listeners reach the view but are not remembered, so setInputType reapplies
		// the last digit listener.
		if (input != null && input instanceof DecimalDigitsKeyListener) {
			keyListener = input;
		}
	}

	@Override
	public void setInputType(int type) {
		/* set input type then re-assign the current key listener to the field.
		 */
		super.setInputType(type);
		this.setKeyListener(keyListener);
	}

	void updateInternalValue() {
		Editable text = super.getText();

		if (TextUtils.isEmpty(text)) {
			internalValue = null;
		} else {
			try {
				// Dividing by modifier undoes the scaling applied for editing. With modifier 100,
				// typing "30" stores 0.3. A parse failure is logged and leaves the previous value.
				internalValue = editFormatter.parse(super.getText().toString());
                internalValue = internalValue.doubleValue() / modifier; // Reverse modifier
			} catch (ParseException e) {
				Log.e(TAG, "onKeyUp(): " + e.getMessage(), e);
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Suspends the text watcher while the text is rewritten for the new focus state, then
		// re-enables it only when focused.
		this.updateInternalValueOnTextChanged = false;

		internalSetText(focused);

		this.updateInternalValueOnTextChanged = focused;
	}

	private void internalSetText(boolean focused) {
		if (focused) {
			setFilters(this.editInputFilters);
		} else {
			// The current filters are stashed only if nothing is stashed yet or they are
			// non-empty, so an empty array from an earlier blur never overwrites the real edit
			// filters.
			InputFilter[] current = this.getFilters();
			if (this.editInputFilters == null || current.length > 0)
				this.editInputFilters = current;
			// Filters are cleared so the display-formatted text is set without passing the edit
			// filters.
			setFilters(new InputFilter[0]);
		}

		if (internalValue == null) {
			super.setText("", BufferType.EDITABLE);
		} else if (focused) {
			// Edit text is scaled by modifier. With modifier 100, the value 0.25 shows "25" when
			// focused but "0.25" through displayFormatter when not focused.
			super.setText(this.editFormatter.format(internalValue.doubleValue() * modifier), BufferType.EDITABLE);
		} else {
			super.setText(this.displayFormatter.format(internalValue), BufferType.EDITABLE);
		}
	}

	@Override
	public void saveInstanceState(Bundle state) {
		if (internalValue != null)
			state.putString("" + this.getId(), String.valueOf(internalValue.doubleValue()));
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		NumericSavedState ss = new NumericSavedState(superState);
		ss.isFocused = isFocused();

		if (internalValue != null) {
			ss.hasValue = true;
			ss.internalValue = internalValue.doubleValue();
		}

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof NumericSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		NumericSavedState ss = (NumericSavedState) state;

		if (ss.hasValue) {
			this.internalValue = ss.internalValue;
		}
		// A focused field restores its text as typed. Otherwise the inherited text is dropped and
		// the display text is rebuilt from the restored value.
		if (ss.isFocused) {
			super.onRestoreInstanceState(ss.getSuperState());
		} else {
			super.onRestoreInstanceState(TextView.SavedState.EMPTY_STATE);
			this.internalSetText(false);
		}
	}

	public void setDisplayFormatter(NumberFormat displayFormatter) {
		this.displayFormatter = displayFormatter;
	}

	@Nullable
	public Double getDoubleValue() {
		// A Double is returned as is; any other Number is converted through doubleValue.
		return internalValue == null ? null
				: internalValue instanceof Double ? (Double) internalValue : Double.valueOf(internalValue.doubleValue());
	}

	public void setDoubleValue(Double value) {
		internalValue = value;
		internalSetText(isFocused());
	}

	@Override
	public String getValue(DesignerColumnDef dataRepresentation) {
		// BigDecimal.valueOf goes through Double.toString and toPlainString removes any exponent.
		// For example, 1.0E-5 gives "0.000010" and 2.5 gives "2.5".
		return internalValue == null ? "" : BigDecimal.valueOf(internalValue.doubleValue()).toPlainString();
	}

	@Override
	public void setValue(DesignerColumnDef prop, String value) {
		// A NumberFormat on the column definition is used unchanged. Otherwise type 8 gets an
		// integer formatter, and other types get a number formatter with the column scale, or 8
		// fraction digits when the scale is not positive.
		if (prop.formatter != null && prop.formatter instanceof NumberFormat) {
			displayFormatter = (NumberFormat) prop.formatter;
		} else {
			if (prop.getFieldDataType() == 8) {
				displayFormatter = NumberFormat.getIntegerInstance();
			} else {
				displayFormatter = NumberFormat.getNumberInstance();
				if (prop.getScale() > 0)
					displayFormatter.setMaximumFractionDigits(prop.getScale());
				else
					displayFormatter.setMaximumFractionDigits(8);
			}
			displayFormatter.setGroupingUsed(false);
		}

        // Percentage values are edited multiplied by the modifier and stored divided by it
        if(prop.getFieldDataType() == 6) {
            modifier = 100;
        }

        // Keep the edit format's decimal places in line with the display format.
		editFormatter.setMaximumFractionDigits(displayFormatter.getMaximumFractionDigits());

		int precision = (prop.getPrecision() > 0) ? prop.getPrecision() : -1;
		// Without a positive column scale the filter scale follows the formatter. For example,
		// scale 0 with 8 display digits gives a filter allowing 8, and type 8 gives an integer
		// formatter with 0.
		int scale = (prop.getScale() > 0) ? prop.getScale() : editFormatter.getMaximumFractionDigits();

		if (prop.getFieldDataType() == 8) {
			// Both filters are built signed regardless of the input type flags.
			EditorType.addFilter(this, DecimalDigitsInputFilter.getIntegerInputFilter(true, precision));
		} else {
			EditorType.addFilter(this, DecimalDigitsInputFilter.getDecimalInputFilter(true, precision, scale));
		}
		super.setValue(prop, value);
	}

	class InputTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// No need to implement.
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only edits made while focused update internalValue. Programmatic redraws from
			// internalSetText are skipped.
			if (DesignerNumericField.this.updateInternalValueOnTextChanged) {
				DesignerNumericField.this.updateInternalValue();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// No need to implement.
		}
	}

	public static class NumericSavedState extends View.BaseSavedState {
		boolean hasValue;
		double internalValue;
		boolean isFocused;

		NumericSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Field order here must match the Parcel constructor below: hasValue, internalValue,
			// isFocused.
			out.writeInt(this.hasValue ? 1 : 0);
			out.writeDouble(this.internalValue);
			out.writeInt(this.isFocused ? 1 : 0);
		}

		@Override
		public String toString() {
			return "DesignerNumericField.SavedState{" + Integer.toHexString(System.identityHashCode(this))
					+ " internalValue=" + String.valueOf(this.internalValue) + " isFocused="
					+ (this.isFocused ? "true" : "false") + "}";
		}

		public static final Parcelable.Creator<NumericSavedState> CREATOR = new Parcelable.Creator<NumericSavedState>() {
			@Override
			public NumericSavedState createFromParcel(Parcel in) {
				return new NumericSavedState(in);
			}

			@Override
			public NumericSavedState[] newArray(int size) {
				return new NumericSavedState[size];
			}
		};

		/**
		 * Reads in the same order writeToParcel writes; the CREATOR above calls this when
		 * unparcelling.
		 */
		private NumericSavedState(Parcel in) {
			super(in);
			this.hasValue = in.readInt() != 0;
			this.internalValue = in.readDouble();
			this.isFocused = in.readInt() != 0;
		}
	}
}
