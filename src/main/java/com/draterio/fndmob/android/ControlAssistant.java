package com.draterio.fndmob.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draterio.fndmob.android.widget.LargeEditText;
import com.draterio.fndmob.android.widget.MobileUIHelper;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Assists with setting control properties
 * 
 */
public class ControlAssistant {

	// Range used for generated view ids.
	private static final int GEN_ID_START = 0x00100000; // 1048576
	/**
	 * Upper bound of the generated range. Any id up to 0x00ffffff keeps a zero high byte, which
	 * keeps it apart from ids that aapt generates.
	 */
	private static final int GEN_ID_END = 0x00ffffff; // 16777215
	/**
	 * Holds the next id to hand out. It is shared by all threads, so generateViewId updates it
	 * only through compareAndSet.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(GEN_ID_START);
	
	/**
	 * Keys have the form "table:field". Entries are never removed, so an id stays bound to its
	 * field for the life of the process.
	 */
	private static final HashMap<String, Integer> fieldIdMap = new HashMap<String,Integer>();
	
	/**
	 * Generate a unique id for a view within the range GEN_ID_START..GEN_ID_END.
	 * @return value to use as id.
	 */
	public static int generateViewId() {
		// Retry loop. If another thread moves the counter between get and compareAndSet, the swap
		// fails and the loop reads the counter again.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			// Past 16777215 the counter wraps back to 1048576. After 15728640 calls, ids start to
			// repeat.
			if (newValue > GEN_ID_END) 
				newValue = GEN_ID_START; // Roll over to allow wraparound
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				// Returns the value from before the increment. The first call returns 1048576 and
				// leaves 1048577 stored.
				return result;
			}
		}
	}
	
	/**
	 * Generates a unique id for a view that persists for the entire lifetime of the app.
	 * The same table and field name always yield the same id.
	 * @param metrixTableName
	 * @param fieldName
	 * @return The generated id.
	 */
	public static int generateViewIdForFormField(String metrixTableName, String fieldName) {
		int id;
		// String concatenation turns a null table name into "null", so that key becomes
		// "null:field".
		String key = metrixTableName + ":" + fieldName;
		
		if (fieldIdMap.containsKey(key)) {
			id = fieldIdMap.get(key);
		}
		else {
			id = generateViewId();
			fieldIdMap.put(key, id);
		}
		
		return id;
	}
	
	/**
	 * Check to see if this id lies in the range used for dynamically generated ids.
	 * It cannot check if TableName and Field name have been used to generate the id.
	 * @param viewId 
	 * @return true/false if id is in the generated range
	 */
	public static boolean isGeneratedViewId(int viewId) {
		// Resource ids from aapt have a nonzero high byte, so they are above GEN_ID_END and return
		// false.
		return (viewId <= GEN_ID_END);
	}
	
	public static void makeReadOnly(View view, Activity activity)
	{
		// Check to see if this is a known view that we can set readonly.  Right now we only know how to do EditText, Spinner and LargeEditText
		if (view instanceof EditText) {
			makeReadOnly((EditText)view);
		} else if (view instanceof Spinner) {
			makeReadOnly((Spinner)view);
		} else if (view instanceof LargeEditText) {
			makeReadOnly((LargeEditText)view);
		}
	}
	
	/**
	 * Set a control as readonly
	 */
	public static void makeReadOnly(int controlId, ViewGroup parent)
	{
		// If no control is found, view is null and no instanceof test matches, so nothing changes.
		View view = MetrixControlAssistant.getControl(controlId, parent);
		
		// Check to see if this is a known view that we can set readonly.  Right now we only know how to do EditText, Spinner and LargeEditText
		if (view instanceof EditText) {
			makeReadOnly((EditText)view);
		} else if (view instanceof Spinner) {
			makeReadOnly((Spinner)view);
		} else if (view instanceof LargeEditText) {
			makeReadOnly((LargeEditText)view);
		}
	}
	
	/**
	 * Set a EditText control as readonly
	 */
	public static void makeReadOnly(EditText view)
	{		
		Context context = view.getContext();
		// The EditText must already have a ViewGroup parent, because it is swapped in place rather
		// than changed.
		ViewGroup layout = (ViewGroup)view.getParent();
		// The index is taken before removal so the TextView lands in the same slot.
		int iPrevIndex = layout.indexOfChild(view);
		
		// Save the layout params from the original control
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		
		// Create a TextView control with the same ID.
		TextView readOnlyView = new TextView(context);
		// The TextView reuses the id so later lookups by id find it. Any reference still held to
		// the EditText points to a detached view.
		readOnlyView.setId(view.getId());
		readOnlyView.setText(view.getText());
		readOnlyView.setTextAppearance(context, R.style.TextViewBase_ReadOnlyValue_Table);
		// setTextAppearance also sets a text size from the style. Calling this afterwards restores
		// the original size in pixels, so the two calls must stay in this order.
		readOnlyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize());
		readOnlyView.setPadding(3, 10, 3, 8);
		
		// Remove the original view and insert the new one into the layout.
		layout.removeView(view);
		layout.addView(readOnlyView, iPrevIndex, layoutParams);
	}
	
	/**
	 * Set a LargeEditText control as readonly
	 */
	public static void makeReadOnly(LargeEditText view)
	{		
		// Unlike the EditText case, the view stays in place, so its id and existing references
		// stay valid.
		view.setEnabled(false);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setPadding(3, 10, 3, 8);
		view.setSingleLine(false);
		view.setCompoundDrawables(null, null, null, null);
		
		// With focus turned off, focus listeners such as the date/time one in
		// initializeDatetimeView cannot fire.
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setClickable(false);
	}
	
	/**
	 * Set a Spinner control as readonly
	 */
	public static void makeReadOnly(Spinner view)
	{		
		view.setEnabled(false);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setPadding(3, 10, 3, 8);
		
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setClickable(false);
	}
	
	/**
	 * Set the visibility of a control
	 * @param controlId
	 * @param parent
	 * @param visibilityValue
	 */
	public static void setVisibility(int controlId, ViewGroup parent, boolean visibilityValue) {
		View view = MetrixControlAssistant.getControl(controlId, parent);
		if (view != null) {
			// false maps to GONE, not INVISIBLE, so a hidden control takes no layout space.
			view.setVisibility((visibilityValue == true? View.VISIBLE: View.GONE));
		}
	}

	/**
	 * Initialize date/time control
	 * @param activity
	 * @param viewId
	 */
	public static void initializeDatetimeView(final Activity activity, int viewId) {
		View dateTimeView = activity.findViewById(viewId);
		// findViewById may return null. The three-argument overload ignores a null view.
		initializeDatetimeView(activity, dateTimeView, null);
	}
	
	/**
	 * Initialize date/time control
	 * @param activity
	 * @param dateTimeView
	 */
	public static void initializeDatetimeView(final Activity activity, View dateTimeView) {
		initializeDatetimeView(activity, dateTimeView, null);
	}
	
	/**
	 * Initialize date/time control and provide a callback that will be used to provide a default value for this control.
	 * @param activity
	 * @param dateTimeView
	 * @param defaultValueProvider
	 */
	public static void initializeDatetimeView(final Activity activity, View dateTimeView, OnProvideDefaultDatetimeValue defaultValueProvider) {
		// Attach onfocus/onclick events
		if (dateTimeView != null) {
			// The 500 ms window below is counted from this call, not from when the view is first
			// shown.
			final long initTime = System.currentTimeMillis();
			makeClearable(activity, dateTimeView);
			dateTimeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && 
							(System.currentTimeMillis() - initTime > 500) ) // ignore focus events right after initialization
					{
						// A value that is empty or cannot be parsed gives null, and the provider
						// then receives null.
						Date initialValue = ControlAssistant.getDate(v);					
						
						// Get a default value if required
						if (defaultValueProvider != null) {
							initialValue = defaultValueProvider.provideDefaultValue(v.getId(), initialValue);
						}
						
						MobileUIHelper.showDateTimeDialog(activity, v.getId(), initialValue);
					}
				}
			});
			// Clicks have no time gate, so a tap always opens the dialog.
			dateTimeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Date initialValue = ControlAssistant.getDate(v);
					
					// Get a default value if required
					if (defaultValueProvider != null) {
						initialValue = defaultValueProvider.provideDefaultValue(v.getId(), initialValue);
					}
					
					MobileUIHelper.showDateTimeDialog(activity, v.getId(), initialValue);
				}
			});
		}
	}

	/**
	 * Get the date/time value from the control
	 * @param view
	 * @return
	 */
	public static Date getDate(View view) {
		Date value = null;
		try {
			String stringValue = MetrixControlAssistant.getValue(view);
			value = MetrixDateTimeHelper.convertDateTimeFromUIToDate(stringValue);
		} catch(Exception e) {}
		return value;
	}
	
	/**
	 * Get the date/time value from the control
	 * @param view
	 * @return
	 */
	public static Calendar getCalendar(View view) {
		Calendar c = null;
		try {
			String stringValue = MetrixControlAssistant.getValue(view);
			// Empty text skips parsing and returns null.
			if (!MetrixStringHelper.isNullOrEmpty(stringValue)) {
				c = MetrixDateTimeHelper.getDate("date_time_format", stringValue);
			}
		} catch(Exception e) {}
		return c;
	}
	
	/**
	 * Tag this control as clearable.
	 * @param callingActivity
	 * @param view
	 */
	public static void makeClearable(Context callingActivity, View view) {
		// The tag is keyed by the resource id R.string.Clear, so any lookup must use that same
		// key.
		view.setTag(R.string.Clear, true);
	}
	
	
	/* === MessageBox === */
	/**
	 * Show a Continue/Cancel dialog with the text of messageResId.
	 * If the user chooses Continue then run the provided onContinue code.
	 * @param context
	 * @param messageResId The resource id for a string in strings.xml to use as the display message for the dialog
	 * @param onContinue Runnable code to run if the user selects 'Continue' in the dialog
	 */
	public static void showWarningDialog(Context context, int messageResId, final Runnable onContinue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only Continue runs onContinue. Cancel and other buttons do nothing.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					onContinue.run();
					break;
				default:
				}
			}
        };
        
        // Build the dialog
        builder.setIcon(android.R.drawable.stat_sys_warning);
        // The title is always Save, whatever messageResId says.
        builder.setTitle(R.string.Save);
        builder.setMessage(context.getString(messageResId));        
        builder.setPositiveButton(context.getString(R.string.Continue), dialogClickListener);
        builder.setNegativeButton(context.getString(R.string.Cancel), dialogClickListener);
        builder.show();
	}
	
	/* === Callbacks === */
	public interface OnProvideDefaultDatetimeValue {
		/**
		 * Provide the value to display in the date/time dialog for a specific control
		 * @param viewId
		 * @param defaultValue The current value of this control. null if no value exists.
		 * @return
		 */
		public Date provideDefaultValue(int viewId, Date defaultValue);
	}

	
	/**
	 * Scroll the visible view so that this control is visible
	 * @param view
	 */
	public static void scrollTo(final View view) {
		// The 20 ms delay lets a pending layout pass run first, so the positions read below are
		// current.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				ScrollView svScrollView = findRootScrollView(view);
				
				if (svScrollView != null) {
					scrollTo(svScrollView, view);
				}
			}
		}, 20);
	}
	
	/**
	 * Find the top level scrollview that this view is contained in
	 * @param v
	 * @return
	 */
	private static ScrollView findRootScrollView(View v) {
		// The search starts at the parent, so a ScrollView passed in as v is not returned for
		// itself.
		ScrollView svScrollView = findScrollView(v.getParent());
		
		if (svScrollView != null) {
			// Keeps climbing to the outermost ScrollView, because nested scroll views are passed
			// over.
			while (true) {
				ScrollView svNextScrollView = findScrollView(svScrollView.getParent());
				
				if (svNextScrollView == null) {
					return svScrollView;
				}
				
				svScrollView = svNextScrollView;
			}
		}
		
		return svScrollView;
	}
	
	/**
	 * Recursively walk up the hierarchy from the viewparent until we find a scrollview.
	 * 
	 * @param vpCurrent
	 * @return The first scrollview of the ViewParent or null if no scrollview is found
	 */
	private static ScrollView findScrollView(ViewParent vpCurrent) {
		if (vpCurrent == null)
			return null;
		else if (vpCurrent instanceof ScrollView)
			return (ScrollView)vpCurrent;
		
		// if this view-parent is not a scrollview then ask it's parent
		return findScrollView(vpCurrent.getParent()); 
	}
	
	/**
	 * Scroll the scrollview to the component if it is not visible
	 * @param scrollview
	 * @param component
	 */
	private static void scrollTo(final ScrollView scrollview, final View component) {
		int top = 0;
		// Adds up the tops of each ancestor below the ScrollView to get the component's offset
		// inside the scrolled content. The ScrollView's own top is left out.
		View currentLayout = (View)component.getParent();
		
		while (!currentLayout.equals(scrollview)) {
			top += currentLayout.getTop();
			currentLayout = (View)currentLayout.getParent();
		}
		
		// Example: ancestor tops 100 and 40, component top 10 and bottom 60, give top 150 and
		// bottom 200.
		int bottom = top + component.getBottom();
		top += component.getTop();
		
		final Rect rect = new Rect();
		scrollview.getHitRect(rect);

		// Scrolls only when no part of the component is visible on screen.
		if(!component.getLocalVisibleRect(rect)) {
			int heightTmp = component.getHeight();
			// With the numbers above and a height of 50: (150 + 200) / 2 - 50 = 125.
			scrollview.smoothScrollTo(0, (top + bottom) / 2 - heightTmp);
			component.requestFocus();
		}
	}
}
