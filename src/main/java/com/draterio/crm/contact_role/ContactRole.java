/*
 * Runs a multi-select contact-role picker whose state lives entirely in static fields, so every
 * caller shares it. initialize must run first. It caches the screen, the target TextView and the
 * role list, sets each role's checked flag from a caret-delimited stored string, and shows the
 * checked names. Tapping the TextView opens a popup list whose adapter toggles the shared
 * checkSelected array and rewrites the TextView. getSelectedItemsBindString turns the flags back
 * into the caret-delimited form that initialize reads.
 */
package com.draterio.crm.contact_role;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.crm.crmcompanion.ContactUpdate;
import com.draterio.crm.crmcompanion.CrmCompanionUtils;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;

public class ContactRole {
	static ArrayList<SpinnerKeyValuePair> contactRoles;
	/**
	 * Display keys of contactRoles, in the same order, so index i names the same role in items,
	 * contactRoles and checkSelected.
	 */
	final static ArrayList<String> items = new ArrayList<String>();
	/**
	 * One flag per entry of items, at the same index; the popup adapter flips these when a
	 * checkbox is clicked.
	 */
	public static boolean[] checkSelected;
	
	static ContactUpdate mContactContext;
	
	private static TextView mTextContactRole;
	private static boolean expanded;

	public static void initialize(final ContactUpdate contactContextCopy, int textContactRoleId, ArrayList<SpinnerKeyValuePair> list, String dbSelected_) {		
		// A null stored value is treated as no roles selected.
		if (dbSelected_ == null) dbSelected_ = "";
		
		mContactContext = contactContextCopy;			

		mTextContactRole = (TextView) contactContextCopy.findViewById(textContactRoleId);		
		contactRoles = list;
		// items is static and outlives calls, so it is rebuilt only when its size differs from the
		// list.
		if (items.size() != list.size()) {
			items.clear();
			for (SpinnerKeyValuePair pair : contactRoles) {
				items.add(pair.spinnerKey);
			}
		}
		checkSelected = new boolean[items.size()];
		// The selection count is rebuilt from the preselected values below
		ContactRoleListAdapter.selectedCount = 0;
		for (int i = 0; i < checkSelected.length; i++) {
			checkSelected[i] = false;
			// The carets on both sides keep value 1 from matching inside ^12^; with dbSelected_
			// "^3^7^" only the roles valued 3 and 7 start checked.
			if (dbSelected_.indexOf("^" + contactRoles.get(i).spinnerValue + "^") != -1) {
				checkSelected[i] = true;
				ContactRoleListAdapter.selectedCount++;
			}
		}
		
		String selected = "";
		for (int i = 0; i < items.size(); i++) {
			if (checkSelected[i]) {
				selected += items.get(i);
				selected += "; ";
			}
		}
		// Drops the trailing separator, so "A; B; " becomes "A; B".
		if (selected != "")
			selected = selected.substring(0, selected.length()-2);
		mTextContactRole.setText(selected);
		
		mTextContactRole.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){		
				expanded=false;
				new CrmCompanionUtils();
				CrmCompanionUtils.hideSoftKeyboard(mContactContext);
				String selected = "";
				// Shows the popup and returns at once, so the text below is built from the flags
				// as they stand when the tap happens.
				initiatePopUp(contactContextCopy, items, mTextContactRole);

				if(!expanded)
				{
					boolean anyChecked = false;
					for (int i = 0; i < items.size(); i++) {
						if (checkSelected[i]) {							
							selected += items.get(i);
							selected += "; ";
							anyChecked = true;
						}
					}
					if (anyChecked && selected != "")
						selected = selected.substring(0, selected.length()-2);
					mTextContactRole.setText(selected);
					expanded = true;
				}
				else{
					mTextContactRole.setText(selected);
					expanded = false;	
				}
			}});
	}


	/**
	 * Rebuilds the stored form by looking up each checked item's key in contactRoles and appending
	 * its value followed by a caret, so checked values 3 and 7 give "^3^7^".
	 */
	public static String getSelectedItemsBindString() {
		String selectedContactRoles = "^";
		for (int i = 0; i < checkSelected.length; i++) {
			if (checkSelected[i]) {
				for (SpinnerKeyValuePair pair : contactRoles) {
					if (items.get(i).equals(pair.spinnerKey))
						selectedContactRoles += pair.spinnerValue + "^";
				}
			}
		}
		// With nothing checked only the opening caret remains, and the empty string is returned
		// instead.
		if (selectedContactRoles.length() < 2) selectedContactRoles = "";
		return selectedContactRoles;
	}
	
	private static PopupWindow popupWindow;
	/**
	 * Builds a new focusable popup on each call, 700 pixels wide and as tall as its content, and
	 * anchors it below the role TextView.
	 */
	private static void initiatePopUp(ContactUpdate contactContextCopy, ArrayList<String> items, TextView tv){		
		LayoutInflater inflater = (LayoutInflater) contactContextCopy.getSystemService(ContactUpdate.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.contact_role_list, (ViewGroup)contactContextCopy.findViewById(R.id.PopUpView));
		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(700);
		//easy close support
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside the popup closes it and is consumed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				    popupWindow.dismiss();
				    return true;
				}
				return false;
			}
		});
		//end of easy close support
		popupWindow.setContentView(layout);
		popupWindow.showAsDropDown(mTextContactRole);
		ListView list = (ListView) layout.findViewById(R.id.contact_role_dropdown_list);
		// The adapter reads and writes ContactRole.checkSelected directly and gets tv so it can
		// update the shown text as boxes change.
		ContactRoleListAdapter adapter = new ContactRoleListAdapter(contactContextCopy, items, tv);
		list.setAdapter(adapter);
	}	
}
