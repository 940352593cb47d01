/*
 * A compact integer input lays out a minus button, an EditText and a plus button in one row. The
 * buttons step the value by one and wrap around the range. An input filter rejects any edit that
 * would exceed rangeMax, and a text watcher strips leading zeros. The range comes from
 * NumericSpinner attributes or the setters, defaulting to 0 through 999. onMeasure sizes both
 * buttons alike, and onLayout places the three children left to right.
 */
package com.draterio.fndmob.android.designer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draterio.fndmob.android.R;

public class DesignerNumericSpinner extends ViewGroup {

	private TextView text;
	private ImageButton plus;
	private ImageButton minus;
	private int rangeMin = 0;
	private int rangeMax = 999;
	private Drawable background;

	public DesignerNumericSpinner(Context context) {
		this(context, null);
	}

	public DesignerNumericSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		create(context, attrs);
	}

	private void create(Context context, AttributeSet attrs) {

		// In edit mode attributes and the system text field background are skipped, so background
		// stays null.
		if (!isInEditMode()) {
			if (attrs != null) {
				TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumericSpinner, 0, 0);
				rangeMin = a.getInt(R.styleable.NumericSpinner_range_min, rangeMin);
				rangeMax = a.getInt(R.styleable.NumericSpinner_range_max, rangeMax);
			}

			Resources system = Resources.getSystem();
			int resourceId = system.getIdentifier("android:drawable/textfield_default", null, null);
			if (resourceId != 0) {
				background = system.getDrawable(resourceId);
				background.setState(new int[] { android.R.attr.state_enabled });
				// The view padding is then reset to zero, overriding any padding the background
				// drawable applied.
				this.setBackgroundDrawable(background);
				setPadding();
			}
		}

		setFocusable(true);

		minus = new ImageButton(context);
		minus.setImageDrawable(getResources().getDrawable(R.drawable.designer_tb_minus));
		minus.setId(100);
		addView(minus);
		minus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reduce();
			}
		});

		text = new EditText(context);
		text.setId(101);
		text.setBackgroundResource(0);
		text.setGravity(Gravity.RIGHT);
		addView(text);
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Focus on the inner text swaps the whole group's background to the system selected
		// drawable, and back to the saved one on blur. The padding is zeroed again after each
		// swap.
		text.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Resources system = Resources.getSystem();
				if (hasFocus) {
					int resourceId = system.getIdentifier("android:drawable/textfield_selected", null, null);
					if (resourceId != 0) {
						Drawable b = system.getDrawable(resourceId);
						b.setState(new int[] { android.R.attr.state_selected });
						setBackgroundDrawable(b);
					}
				} else {
					setBackgroundDrawable(background);
				}

				setSelected(hasFocus);
				setPadding();
			}
		});

		plus = new ImageButton(context);
		plus.setId(102);
		plus.setImageDrawable(getResources().getDrawable(R.drawable.designer_tb_add));
		addView(plus);
		plus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				increase();
			}
		});

		setPadding();

		EditorType.addFilter(text, new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
					int dend) {

				// Representation of potential outcome.
				StringBuilder candidate = new StringBuilder(dest.length() + source.length());
				// Builds the text as it would be after the edit: the kept head of dest, the
				// inserted source slice, then the kept tail.
				candidate.append(dest, 0, dstart);
				candidate.append(source, start, end);
				candidate.append(dest, dend, dest.length());

				if (candidate.length() > 0) {
					// Only the maximum is checked: a number below the minimum may be the first
					// digits of one within the range.
					try {
						// rangeMax is read on every call, so setRangeMax takes effect on the next
						// edit. Returning "" rejects the edit; returning null accepts it as is.
						if (Integer.parseInt(candidate.toString()) > rangeMax) {
							return "";
						}
					} catch (NumberFormatException e) {
						// more digits than an int holds
						return "";
					}
				}

				return null;
			}
		});

		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nothing to do here.
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing to do.
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Strip leading zeros.
				if (s.length() > 1) {
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					int length = s.length();

					int i = 0;
					// Skips all leading zeros, so "007" becomes "7". A run of only zeros such as
					// "00" becomes empty. A single "0" is left alone by the length check.
					while (i < length && s.charAt(i) == '0') {
						i++;
					}

					while (i < length) {
						ssb.append(s.charAt(i++));
					}

					if (ssb.length() != s.length()) {
						// Replacing the content calls this watcher again, but the result no longer
						// starts with a zero, so it changes nothing.
						s.clear();
						s.append(ssb.subSequence(0, ssb.length()));
					}
				}
			}
		});
	}

	protected void setPadding() {
		super.setPadding(0, 0, 0, 0);
	}

	protected void increase() {
		spin(+1);
	}

	protected void reduce() {
		spin(-1);
	}

	private void spin(int direction) {
		CharSequence charSequence = text.getText();
		// Empty text becomes "0" whichever button was pressed.
		if (charSequence == null || charSequence.length() == 0) {
			text.setText("0");
		} else {
			int value = Integer.parseInt(charSequence.toString());
			value += direction;
			// Stepping past either end wraps to the other. With the defaults, 999 plus one gives 0
			// and 0 minus one gives 999.
			if (value < rangeMin) {
				value = rangeMax;
			} else if (value > rangeMax) {
				value = rangeMin;
			}
			text.setText(Integer.toString(value));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Calculate bounds
		int usageHeightMode = -1;
		int useWidthMode = -1;
		int useWidth = 0;
		int useHeight = 0;
		int mode = View.MeasureSpec.getMode(widthMeasureSpec);
		int sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		if (mode != View.MeasureSpec.UNSPECIFIED) {
			useWidthMode = sizeWidth;
		}
		mode = View.MeasureSpec.getMode(heightMeasureSpec);
		int sizeHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		if (mode != View.MeasureSpec.UNSPECIFIED) {
			usageHeightMode = sizeHeight;
		}

		if (MeasureSpec.UNSPECIFIED != View.MeasureSpec.getMode(widthMeasureSpec)) {
			useWidth = sizeWidth;
		}
		if (MeasureSpec.EXACTLY == View.MeasureSpec.getMode(heightMeasureSpec)) {
			useHeight = sizeHeight;
		}

		// Calculate button size
		int measureSpecW = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// The first pass measures each button at its natural width, with the height mode taken
		// from the parent.
		int measureSpecH = View.MeasureSpec.makeMeasureSpec(useHeight, MeasureSpec.getMode(heightMeasureSpec));
		plus.measure(measureSpecW, measureSpecH);
		minus.measure(measureSpecW, measureSpecH);

		int totalButtonWidth = plus.getMeasuredWidth();
		totalButtonWidth = Math.max(totalButtonWidth, minus.getMeasuredWidth());
		int totalButtonHeight;
		// Unless the height is exact, both buttons and the text are measured at the taller
		// button's height.
		if (MeasureSpec.EXACTLY != View.MeasureSpec.getMode(heightMeasureSpec)) {
			totalButtonHeight = Math.max(plus.getMeasuredHeight(), minus.getMeasuredHeight());
			measureSpecH = View.MeasureSpec.makeMeasureSpec(totalButtonHeight, MeasureSpec.EXACTLY);
		}

		// Resize all buttons
		measureSpecW = View.MeasureSpec.makeMeasureSpec(totalButtonWidth, MeasureSpec.EXACTLY);
		plus.measure(measureSpecW, measureSpecH);
		minus.measure(measureSpecW, measureSpecH);

		// The text gets what the two buttons leave: 300 wide with 48-wide buttons gives 204. With
		// no width given it takes its own, and the view the sum.
		if (useWidth == 0) {
			measureSpecW = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			measureSpecW = View.MeasureSpec.makeMeasureSpec(useWidth - totalButtonWidth * 2, MeasureSpec.EXACTLY);
		}
		text.measure(measureSpecW, measureSpecH);

		// The measured height is the text's, which received the same height spec as the buttons.
		setMeasuredDimension(useWidth == 0 ? text.getMeasuredWidth() + totalButtonWidth * 2 : useWidth, text.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int xPosition = 0;
		// Children are placed left to right at the top, each at its measured size: minus, text,
		// plus.
		minus.layout(xPosition, 0, xPosition + minus.getMeasuredWidth(), minus.getMeasuredHeight());

		xPosition += minus.getMeasuredWidth();
		text.layout(xPosition, 0, xPosition + text.getMeasuredWidth(), text.getMeasuredHeight());

		xPosition += text.getMeasuredWidth();
		plus.layout(xPosition, 0, xPosition + plus.getMeasuredWidth(), plus.getMeasuredHeight());
	}

	/**
	 * Set the minimum allowed range for this setting.
	 * 
	 * @param rangeMin minimum allowed range.
	 */
	public final void setRangeMin(int rangeMin) {
		// The current text is not re-clamped. Only later spins and setValue calls use the new
		// minimum.
		this.rangeMin = rangeMin;
	}

	/**
	 * Set the maximum allowed range for this setting.
	 * 
	 * @param rangeMax maximum allowed range.
	 */
	public final void setRangeMax(int rangeMax) {
		this.rangeMax = rangeMax;
	}

	/**
	 * Add a TextWatcher to listen for changed in the input field.
	 * 
	 * @param watcher instance of the TextWatcher.
	 */
	public void addTextChangedListener(TextWatcher watcher) {
		text.addTextChangedListener(watcher);
	}

	/**
	 * Register a OnKeyListener instance with this view.
	 * 
	 * @param l instance of OnKeyListener.
	 */
	@Override
	public void setOnKeyListener(OnKeyListener l) {
		text.setOnKeyListener(l);
	}

	/**
	 * Set the value of this view. The value is clamped to the allowed range before setting.
	 * 
	 * @param value value to be set on the view.
	 */
	public void setValue(int value) {
		// Clamps rather than wraps. With the defaults, 1200 is shown as "999" and -5 as "0".
		if (value < rangeMin) {
			value = rangeMin;
		}
		if (value > rangeMax) {
			value = rangeMax;
		}
		text.setText(Integer.toString(value));
	}

	/**
	 * Get the current value set on the view.
	 * 
	 * @return An int value yielded from the view. Note blank strings return as zero 0.
	 */
	public int getValue() {
		CharSequence charSequence = text.getText();
		if (charSequence == null || charSequence.length() == 0) {
			return 0;
		} else {
			// The filter and number input type keep the text to digits within an int.
			return Integer.parseInt(charSequence.toString());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The flag is passed to all three children, so neither button nor the text stays active on
		// a disabled spinner.
		minus.setEnabled(enabled);
		plus.setEnabled(enabled);
		text.setEnabled(enabled);
	}
}
