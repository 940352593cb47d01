/*
 * A text view that takes the platform edit-text style by default and keeps two extra settings: a
 * maximum length and a barcode toolbar flag. The flag comes from the custom showBarcodeToolbar
 * attribute and the length from the android maxLength attribute. Both are only stored here, for
 * callers to read and change through the getters and setters.
 */
package com.draterio.fndmob.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.draterio.fndmob.android.R;

/**
 * Text view styled as an edit text, holding a max length and a barcode toolbar flag.
 */
public class LargeEditText extends AppCompatTextView {

  /**
   * -1 means no length was given; init also leaves -1 when the attribute is missing.
   */
  private int mMaxLength = -1;
  private boolean mShowBarcodeToolbar = false;

  public LargeEditText(Context context) {
    super(context);
    init(null);
  }

  /**
   * Uses the android editTextStyle as default style arg to super.
   * @param context
   * @param attrs
   */
  public LargeEditText(Context context, AttributeSet attrs) {
    super(context, attrs, android.R.attr.editTextStyle);

    // Recycling in finally releases the TypedArray even if reading the attribute fails.
    TypedArray attArr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LargeEditText, 0, 0);
    try {
      mShowBarcodeToolbar = attArr.getBoolean(R.styleable.LargeEditText_showBarcodeToolbar, false);
    } finally {
      attArr.recycle();
    }

    init(attrs);
  }

  public LargeEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray attArr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LargeEditText, 0, 0);
    try {
      mShowBarcodeToolbar = attArr.getBoolean(R.styleable.LargeEditText_showBarcodeToolbar, false);
    } finally {
      attArr.recycle();
    }

    init(attrs);
  }

  /**
   * Only the two- and three-argument constructors pass attributes; with null, the max length stays
   * as it was.
   */
  private void init(AttributeSet attrs) {
    if (attrs != null) {
      final String ANDROIDXML = "http://schemas.android.com/apk/res/android";
      int maxLength = attrs.getAttributeIntValue(ANDROIDXML, "maxLength", -1);
      setMaxLength(maxLength);
    }
  }


  public void setMaxLength(int newLength) {
    mMaxLength = newLength;
  }

  public int getMaxLength() {
    return mMaxLength;
  }

  public boolean getShowBarcodeToolbar() {
    return mShowBarcodeToolbar;
  }

  public void setShowBarcodeToolbar(boolean enableToolbar) {
    mShowBarcodeToolbar = enableToolbar;
  }
}
