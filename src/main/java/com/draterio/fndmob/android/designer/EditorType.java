/*
 * Maps integer editor ids to shared EditorType instances and inflates designer fields from them.
 * Each instance pairs an editable layout, a read-only layout and a description string. Callers get
 * an instance from toType, which also folds the old read-only ids into a standard editor, or from
 * the package-level create(Type, int), which lets a field hint override the data type. The
 * instance method create then inflates the chosen layout and applies the attributes.
 * applyFormatting adds case and key filters to text fields and fills the column definition's
 * formatters once, using addFilter to extend a view's filter array without dropping existing
 * entries.
 */
package com.draterio.fndmob.android.designer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.DateKeyListener;
import android.text.method.DateTimeKeyListener;
import android.text.method.TimeKeyListener;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditorType {
	
	/* update this when a new editor type is added */
	public static final int EDITOR_TYPE_EDIT_TEXT =       1000;
	public static final int EDITOR_TYPE_TEXT_LABEL =      1001;
	public static final int EDITOR_TYPE_HYPERLINK =       1003;
	public static final int EDITOR_TYPE_EDIT_NUMERIC =    1004;
	public static final int EDITOR_TYPE_SPIN_EDIT =       1006;
	public static final int EDITOR_TYPE_DATE_EDIT =       1007;
	public static final int EDITOR_TYPE_LARGE_EDIT_TEXT = 1008;
	public static final int EDITOR_TYPE_CHECK_BOX =       1011;
	public static final int EDITOR_TYPE_AUTO_LINK = 	  1013;
	public static final int EDITOR_TYPE_DESIGNER_EMPTY_SELECTOR_ID = 0;
	
	/**
	 * Marks int parameters that carry one of the editor ids above; with source retention it has no
	 * effect at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface TypeId { }
	
	/* marks these types that only exist in older layouts and should be converted to their "standard" ids */ 
	private static final int OLD_EDITOR_TYPE_READONLY_TEXT       = 1002; 
	private static final int OLD_EDITOR_TYPE_READONLY_SPINNER    = 1009;
	private static final int OLD_EDITOR_TYPE_READONLY_CHECK 	 = 1010;
	private static final int OLD_EDITOR_TYPE_READONLY_DATE_EDIT  = 1012;
	
	/**
	 * TEXT_LABEL and HYPERLINK pass the same layout twice, so read-only mode does not change their
	 * look; HYPERLINK and AUTO_LINK share one description string.
	 */
	private static final EditorType TEXT_LABEL = new EditorType(EDITOR_TYPE_TEXT_LABEL , R.layout.designer_template_label, R.layout.designer_template_label, R.string.designer_label_field);
	private static final EditorType EDIT_TEXT =  new EditorType(EDITOR_TYPE_EDIT_TEXT  , R.layout.designer_template_editable_text, R.layout.designer_template_readonly_editable_text, R.string.designer_editable_text);
	private static final EditorType HYPERLINK =  new EditorType(EDITOR_TYPE_HYPERLINK  , R.layout.designer_template_hyperlink_text, R.layout.designer_template_hyperlink_text, R.string.designer_hyperlink);
	private static final EditorType AUTO_LINK =  new EditorType(EDITOR_TYPE_AUTO_LINK  , R.layout.designer_template_autolink_text, R.layout.designer_template_readonly_autolink_text, R.string.designer_hyperlink);
	
	private static final EditorType SPINNER = new EditorType(EDITOR_TYPE_SPIN_EDIT, R.layout.designer_template_spinner, R.layout.designer_template_readonly_spinner, R.string.designer_spinner_field);
	private static final EditorType NUMERIC = new EditorType(EDITOR_TYPE_EDIT_NUMERIC, R.layout.designer_template_numeric, R.layout.designer_template_readonly_numeric, R.string.designer_decimal_input);
	private static final EditorType DATE = new EditorType(EDITOR_TYPE_DATE_EDIT, R.layout.designer_template_date_time, R.layout.designer_template_readonly_date_time, R.string.designer_date_time_picker);
	private static final EditorType LARGE_TEXT = new EditorType(EDITOR_TYPE_LARGE_EDIT_TEXT, R.layout.designer_template_large_edit_text, R.layout.designer_template_readonly_text, R.string.designer_large_edit_text); 
	private static final EditorType CHECK_BOX = new EditorType(EDITOR_TYPE_CHECK_BOX, R.layout.designer_template_check_box, R.layout.designer_template_readonly_check_box, R.string.designer_check_box); 
	
	/**
	 * Always one of the standard ids, because every instance is built from a public constant,
	 * never from an old id.
	 */
	private final int type;
	private final @LayoutRes int resourceId;
	/**
	 * Used by create only when the field is read-only and not in design mode.
	 */
	private final @LayoutRes int readOnlyResourceId;
	private final @StringRes int desc;
	
	private EditorType(@TypeId int type, @LayoutRes int resourceId, @LayoutRes int readOnlyResourceId, @StringRes int desc) {
		this.type = type;
		this.resourceId = resourceId;
		this.readOnlyResourceId = readOnlyResourceId;
		this.desc = desc;
	}
	
	public int getType() {
		return this.type;
	}

	public int getDescriptionResourceId() {
		return this.desc;
	}
		
	/**
	 * Old read-only ids resolve to the same editable instance as their standard id, so read-only
	 * display must come from the read_only attribute or enforceReadonly in create.
	 */
	public static EditorType toType(@TypeId int type) {
		switch(type) {
			case EDITOR_TYPE_AUTO_LINK:
				return AUTO_LINK;
			case EDITOR_TYPE_TEXT_LABEL: 
				return TEXT_LABEL;
			case EDITOR_TYPE_HYPERLINK: 
				return HYPERLINK;
			case EDITOR_TYPE_EDIT_TEXT:  
				return EDIT_TEXT;
			case EDITOR_TYPE_LARGE_EDIT_TEXT:  
				return LARGE_TEXT;
			case EDITOR_TYPE_EDIT_NUMERIC: 
				return NUMERIC;
			case EDITOR_TYPE_DATE_EDIT: 
			case OLD_EDITOR_TYPE_READONLY_DATE_EDIT: 
				return DATE;
			case EDITOR_TYPE_CHECK_BOX: 
			case OLD_EDITOR_TYPE_READONLY_CHECK:
				return CHECK_BOX;
			case EDITOR_TYPE_SPIN_EDIT: 
			case OLD_EDITOR_TYPE_READONLY_SPINNER:
				return SPINNER;
				
			case OLD_EDITOR_TYPE_READONLY_TEXT: 
				return EDIT_TEXT;
		}
		
		// Any id not listed, including 0 and unknown values, falls back to plain editable text.
		return EDIT_TEXT;
	}

	/*package*/ static int defaultType() {
		return EDITOR_TYPE_EDIT_TEXT;
	}

	/**
	 * Appends filter unless the field already has one of the exact same class; instances are not
	 * compared. Before API 21 any same-class match blocks the add. From API 21 a LengthFilter with
	 * a different max is still appended, so max 10 already present plus a new max 20 leaves both
	 * on the field.
	 */
	static void addFilter(TextView field, InputFilter filter) {
		final InputFilter[] filters;
		final InputFilter[] currentFilters = field.getFilters();
		if (currentFilters != null && currentFilters.length > 0) {
			for (InputFilter f : currentFilters) {
				if (f.getClass() == filter.getClass()) {
					/* LengthFilter.getMax() is only available from API 21 */ 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if( !(f instanceof InputFilter.LengthFilter) || ((InputFilter.LengthFilter)f).getMax() == ((InputFilter.LengthFilter)filter).getMax() ){
							// already there, or a length filter with the same max value
							return;
						}
						continue; // a length filter with a different max value, add the new one
					}
					return; // already there
				}
			}
			// A one-longer copy keeps the existing filters in their order and puts the new filter
			// last.
			filters = new InputFilter[currentFilters.length+1];
			System.arraycopy(currentFilters, 0, filters, 0, currentFilters.length);
			filters[filters.length-1] = filter;
		} else {
			// A null or empty filter array means the new filter becomes the only entry.
			filters = new InputFilter[] { filter } ;
		}
		field.setFilters(filters);
	}

	/**
	 * Removes by identity, so the caller must pass the very instance it added; a fresh instance of
	 * the same class leaves the field unchanged. setFilters runs only when something was actually
	 * removed.
	 */
	static void removeFilter(TextView field, InputFilter filter) {
		final ArrayList<InputFilter> filters = new ArrayList<>(4);
		final InputFilter[] currentFilters = field.getFilters();
		if (currentFilters != null) {
			boolean removed = false;
			for (InputFilter f : currentFilters) {
				if( f != filter){
					filters.add(f);
				}else{
					removed = true;
				}
			}
			if(removed) {
				field.setFilters(filters.toArray(new InputFilter[filters.size()]));
			}
		}
	}

	/** Create an editor
	 * 
	 * @param context the context to create the editor within.
	 * @param parent the parent the editor will be placed in
	 * @param attrs the attributes to use to configure this editor 
	 * @param columnDef the column definition passed on when applying the attributes
	 * @param enforceReadonly whether the read only layout should be used
	 * @param designerMode whether the editor is created in design mode
	 * @return a new editor.
	 */
	public DesignerField create(Context context, DesignerRow parent, DesignerExtraAttributes attrs, MetrixColumnDef columnDef, boolean enforceReadonly, boolean designerMode) {
		
		final LayoutInflater inflater = LayoutInflater.from(context);

		/* if we have something set as read only as attribute respect that, 
		 * we will not ever reset a readonly to table column setting (for edit mode) */
		if(enforceReadonly == false && attrs != null){
			// The attribute can only switch read-only on: if the caller passed true, attrs are not
			// consulted, and with attrs null the passed value stands. For example, false plus
			// read_only true in attrs selects the read-only layout.
			enforceReadonly = attrs.get("read_only", false);
		}

		// in design mode we always want the same design layout 
		final int editorResource = (enforceReadonly && !designerMode) ? readOnlyResourceId : resourceId;

		// With attachToRoot false the parent only supplies layout params and the caller must add
		// the view; the layout's root must be a DesignerField or the cast fails.
		DesignerField df = (DesignerField) inflater.inflate(editorResource, parent, false);
		if( attrs != null ){
			// Attributes are applied only when present; columnDef is passed through unchanged.
			df.applyAttrs(attrs, columnDef);
		}
		return df;
	}

	/**
	 * Acts only on fields that are TextViews. The case filter and key listener are chosen
	 * separately from the column's data type code. The formatter branch runs only while
	 * columnDef.formatter is null, so the first call for a column definition decides its
	 * formatters and later calls only add filters.
	 */
	public static void applyFormatting(DesignerField field, DesignerColumnDef columnDef) {
		if (field instanceof TextView) {
			final int formatType = columnDef.getFieldDataType();
			if (formatType == 2) {
				EditorType.addFilter((TextView) field, new InputFilter.AllCaps());
			} else if (formatType == 1) {
				EditorType.addFilter((TextView) field, new EditorType.AllLowerCase());
			}
			if (formatType == 9) {
				// Key listeners are InputFilters as well, so they go through addFilter and are
				// deduplicated by class like the case filters.
				EditorType.addFilter((TextView) field, new DateKeyListener());
			} else if (formatType == 11) {
				EditorType.addFilter((TextView) field, new TimeKeyListenerEx());
			} else if (formatType == 10) {
				EditorType.addFilter((TextView) field, new DateTimeKeyListenerEx());
			}
			if (columnDef.formatter == null) {
				if (formatType == 9) {
					columnDef.formatter = DateFormat.getDateFormat(((TextView) field).getContext());
					// dbFormatter is set only in the three date and time branches; the numeric
					// branches leave it as it was.
					columnDef.dbFormatter = MetrixDateTimeHelper.getDateTimeFormat( "date_format", MetrixDateTimeHelper.ISO8601.Yes);
				} else if (formatType == 11) {
					columnDef.formatter = DateFormat.getTimeFormat(((TextView) field).getContext());
					columnDef.dbFormatter = MetrixDateTimeHelper.getDateTimeFormat( "time_format", MetrixDateTimeHelper.ISO8601.Yes);
				} else if (formatType == 10) {
					final java.text.DateFormat df = DateFormat.getDateFormat(((TextView) field).getContext());
					final String dp = ((SimpleDateFormat) df).toPattern();
					final java.text.DateFormat tf = DateFormat.getTimeFormat(((TextView) field).getContext());
					final String tp = ((SimpleDateFormat) tf).toPattern();
					// Joins the locale's date and time patterns with one space, e.g. M/d/yy and
					// h:mm a give M/d/yy h:mm a.
					columnDef.formatter = new SimpleDateFormat(dp + " " + tp);
					columnDef.dbFormatter = MetrixDateTimeHelper.getDateTimeFormat( "date_time_format_with_seconds", MetrixDateTimeHelper.ISO8601.Yes);
				} else if (formatType == 5 || formatType == 4) {
					final NumberFormat formatter = DecimalFormat.getInstance();
					formatter.setGroupingUsed(false);
					// A positive column scale wins; otherwise code 5 allows 2 fraction digits and
					// code 4 allows 8. With scale 3, 1.23456 prints as 1.235, and with grouping
					// off 12345.6 has no separators.
					if (columnDef.getScale() > 0) {
						formatter.setMaximumFractionDigits(columnDef.getScale());
					} else {
						formatter.setMaximumFractionDigits(formatType == 5 ? 2 : 8);
					}
					columnDef.formatter = formatter;
				} else if (formatType == 7) {
					final DecimalFormat formatter = (DecimalFormat) DecimalFormat.getCurrencyInstance();
					formatter.setGroupingUsed(false);
					final DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
					// Blanking the currency symbol keeps the currency instance's fraction handling
					// but prints only the number, e.g. 1234.5 as 1234.50 in a locale with two
					// currency digits.
					symbols.setCurrencySymbol("");
					formatter.setDecimalFormatSymbols(symbols);
					if (columnDef.getScale() > 0) {
						formatter.setMaximumFractionDigits(columnDef.getScale());
					} else {
						formatter.setMaximumFractionDigits(2);
					}
					columnDef.formatter = formatter;
				} else if (formatType == 8) {
					// The integer instance rounds away fractions half-even, so 2.5 shows as 2 and
					// 3.5 as 4; the next line turns grouping off.
					columnDef.formatter = DecimalFormat.getIntegerInstance();
					((NumberFormat) columnDef.formatter).setGroupingUsed(false);
				} else if (formatType == 6) {
					// The percent format multiplies by 100, so 0.125 shows as 12.5% under the
					// default two-digit cap; unlike the other numeric branches, grouping is left
					// on here.
					final NumberFormat formatter = DecimalFormat.getPercentInstance();
					if (columnDef.getScale() > 0) {
						formatter.setMaximumFractionDigits(columnDef.getScale());
					} else {
						formatter.setMaximumFractionDigits(2);
					}
					columnDef.formatter = formatter;
				}
			}
		}
	}

	/*package*/ static EditorType create(Type dataType, int fieldTypeHint) {
		
		// The hint is checked first and overrides the data type, e.g. hint 4 gives a check box
		// even for a Date column; any other hint falls through to the data type checks.
		switch(fieldTypeHint) {
			case 7 : 
				return toType(EDITOR_TYPE_AUTO_LINK);
			case 2 : 
				return toType(EDITOR_TYPE_SPIN_EDIT);
			case 3 :
			case 4 : 
				return toType(EDITOR_TYPE_CHECK_BOX);
			case 5 :
				return toType(EDITOR_TYPE_LARGE_EDIT_TEXT);
		}
		
		// Class objects are compared by identity, so only the primitive double.class selects
		// NUMERIC; a boxed Double or any other type gets plain text.
		if( dataType == Date.class ) {
			return DATE;
		} else if( dataType == double.class ) {
			return NUMERIC; 
		} else {
			return EDIT_TEXT;
		}
	}

	/**
	 * For input a, M, 1 the lower-case pass gives am1, then the upper-case pass adds A, M and a
	 * space while skipping 1, giving am1AM plus a space. Only appended characters are checked, so
	 * duplicates inside the lower-case part are kept.
	 */
	@SuppressLint("DefaultLocale")
	private static char[] fixNonCaseSensitiveCharSet(char[] chars) {
		
		/* Makes the accepted characters case-insensitive: the lower-case versions of all
		 * characters, followed by the upper-case versions and a space where not already present.
		 */
		String s = new String(chars);
		StringBuilder sb = new StringBuilder();
		sb.append(s.toLowerCase());
		
		s= s.toUpperCase() + " "; // also accept a space
		int len = s.length();
		for(int i = 0; i < len; i++) {
			char c = s.charAt(i);
			boolean found = false;
			for (int j = 0; j < sb.length() ; j++) {
				if(sb.charAt(j) == c) { 
					found = true;
					break;
				}
			}
			if(!found) sb.append(c);
				
		}
		char newChars[] = new char[sb.length()];
		sb.getChars(0, newChars.length, newChars, 0);
		return newChars;
	}
	
	/**
	 * The instance initializer runs after the DateTimeKeyListener constructor, so
	 * super.getAcceptedChars() yields the base set, which is widened once per instance and
	 * returned by the override.
	 */
	static class DateTimeKeyListenerEx extends DateTimeKeyListener {
		private final char[] ACCEPTED_CHARS;
		{
			ACCEPTED_CHARS = fixNonCaseSensitiveCharSet(super.getAcceptedChars());
		}
		
		protected char[] getAcceptedChars() {
			return ACCEPTED_CHARS;
		}
	}
	
	/**
	 * Widens TimeKeyListener's character set in the same way; the plain DateKeyListener used for
	 * code 9 is not widened.
	 */
	static class TimeKeyListenerEx extends TimeKeyListener {
		private final char[] ACCEPTED_CHARS;
		{
			ACCEPTED_CHARS = fixNonCaseSensitiveCharSet(super.getAcceptedChars());
		}
		
		protected char[] getAcceptedChars() {
			return ACCEPTED_CHARS;
		}
	}
	
	/**
	 * Returns null when the inserted range has no upper-case character, which keeps the input as
	 * typed; otherwise it replaces the whole range with a lower-cased copy.
	 */
	public static class AllLowerCase implements InputFilter {

		@SuppressLint("DefaultLocale")
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (Character.isUpperCase(c)) {
					// Only start to end is copied, so the result matches the replaced range; spans
					// from a Spanned source are moved onto the new text at offset 0.
					char[] v = new char[end - start];
					TextUtils.getChars(source, start, end, v, 0);
					String s = new String(v).toLowerCase();

					if (source instanceof Spanned) {
						SpannableString sp = new SpannableString(s);
						TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
						return sp;
					} else {
						return s;
					}
				}
			}

			return null;
		}
	}
}
