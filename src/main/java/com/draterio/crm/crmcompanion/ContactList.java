/*
 * Lists contacts from customer_info_contact_comm, optionally limited to one customer passed in the
 * "customerId" extra, with a search box narrowing by name. The nested adapter defines the columns,
 * builds a WHERE clause from the customer and the search text, sorts by name, and binds each row:
 * it looks up the customer name and role, shows a call button for phone numbers and shows a letter
 * header at the start of each initial. Tapping a row saves the scroll position, publishes person,
 * customer and guid keys and opens ContactPreview; the new-item action opens ContactUpdate in
 * insert mode. Back returns to CustomerPreview when a customer id was given. The fields index, top
 * and lastActivity link the scroll saving in onItemClick to its restoring in onDataLoaded.
 */
package com.draterio.crm.crmcompanion;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.HashMap;

public class ContactList extends CrmObjectList {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is set before setListeners so the listeners attach to a list that already
        // has its adapter.
        setListAdapter(new ContactListAdapter(this));
        setListeners();
        this.setTitle(mResources.getString(R.string.customer_contacts));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.contact_list;
    }
    
    public void findViews() {
    	// onCreateOptionsMenu reads mDrawerLayout and mDrawerList, so both must be found before
    	// the menu is built.
    	mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_contact_list);
        mDrawerList = (ExpandableListView)mDrawerLayout.findViewById(R.id.navigation_drawer_contact_list);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = true;
    	// While the drawer is open the new-item menu is not inflated and true is returned.
    	boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
    	if (!isDrawerOpen) {
			getMenuInflater().inflate(R.menu.menu_new_item, menu);
    		result = super.onCreateOptionsMenu(menu);
    	}    	
		return result;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
		  return result;
		}
    	
    	switch (item.getItemId()) {
        case R.id.action_new:
            onAddAction();
            break;
        default:
        	result = super.onOptionsItemSelected(item);
            break;
    	}
    	
    	return result;
    }

	private void onAddAction() {
		// The static flag is set before ContactUpdate starts, and this list is finished.
		ContactUpdate.isNew = true;
		MetrixActivityHelper.startNewActivityAndFinish(this, ContactUpdate.class);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}
	
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Saves the first visible position and its top offset inside the padding, e.g. child top
		// 40 with padding 8 gives 32, or 0 when no child is shown; onDataLoaded restores them.
		index = getListView().getFirstVisiblePosition();
		v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();
		
    	// The adapter item is the cursor moved to the tapped row; its columns are named
    	// table__column.
    	Cursor cursor = (Cursor) getListAdapter().getItem(position);
		String person_Id = cursor.getString(cursor.getColumnIndex("customer_info_contact_comm__person_id"));		
		String customerId = cursor.getString(cursor.getColumnIndex("customer_info_contact_comm__customer_id"));
		String guid = cursor.getString(cursor.getColumnIndex("customer_info_contact_comm__guid"));
		
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put("person_id", person_Id);
		keys.put("customer_id", customerId);
		keys.put("guid", guid);
		
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "person_id", person_Id);
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "customer_id", customerId);
		MetrixCurrentKeysHelper.setKeyValue("customer_info_contact_comm", "guid", guid);
		
		MetrixPublicCache.instance.addItem("person_id_Filter", "person_id");
		MetrixPublicCache.instance.addItem("customer_id_Filter", "customer_id");
		MetrixPublicCache.instance.addItem("guid_Filter", "guid");
				
		Intent intent = MetrixActivityHelper.createActivityIntent(this, ContactPreview.class, MetrixTransactionTypes.SELECT, keys);
		// getExtras() must be non-null here; when the list was opened for a customer the id is
		// forwarded and Zoom.lastActivity points back to this class.
		if (!MetrixStringHelper.isNullOrEmpty(getIntent().getExtras().getString("customerId"))) {
			intent.putExtra("customerId", getIntent().getExtras().getString("customerId"));
			Zoom.lastActivity = this.getClass();
		}		
		
		MetrixActivityHelper.startNewActivity(this, intent);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}
    
    public void onBackPressed() {
		if (isInDesignMode()) {
			super.onBackPressed();
		} else {
			String cusId = getIntent().getExtras().getString("customerId");
			if(!MetrixStringHelper.isNullOrEmpty(cusId)) {
				HashMap<String, String> keys = new HashMap<String, String>();
				keys.put("customer_id", cusId);
				// Cleared so the next data load does not restore an old scroll position.
				lastActivity = null;
				Intent intent = MetrixActivityHelper.createActivityIntent(this, CustomerPreview.class, MetrixTransactionTypes.SELECT, keys);
				MetrixActivityHelper.startNewActivity(this, intent);
				overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
			} else
				super.onBackPressed();
		}
    }

    class ContactListAdapter extends CustomizableListAdapter {
        public ContactListAdapter(CustomizableActivity activity) {
            super(activity, R.layout.contact_list_item);
        }

        @Override
        protected MetrixFormDef defineForm() {
            MetrixTableDef tableDef = new MetrixTableDef("customer_info_contact_comm", MetrixTransactionTypes.SELECT);
   
            // Columns are bound to views by id; several ids carry customer_info_contact or
            // comm_method prefixes while the table is customer_info_contact_comm.
            tableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__person_id, "person_id", false, String.class, false, ""));
            tableDef.columns.add(new MetrixColumnDef(R.id.person_info__name, "name", false,	String.class, false, ""));
            tableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__customer_id, "customer_id", false, String.class, false, ""));
            tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__method_id, "method_id", false, String.class, false, ""));
            tableDef.columns.add(new MetrixColumnDef(R.id.comm_method__value, "value", false, String.class, false, ""));
            tableDef.columns.add(new MetrixColumnDef(R.id.customer_info_contact__guid, "guid", false, String.class, false, ""));

            return new MetrixFormDef(tableDef);
        }
        
        protected String getCustomWhere() {
        	// Customer clause: single quotes are doubled, so C'1 gives (customer_id='C''1'); an
        	// empty or missing id adds no clause.
        	String customerID = getIntent().getExtras().getString("customerId");
        	
        	StringBuilder stmt0 = new StringBuilder();
			if(!MetrixStringHelper.isNullOrEmpty(customerID)) {
			    stmt0.append("(");
			    stmt0.append("customer_id")
			    .append("=").append("'").append(customerID.replaceAll("'", "''")).append("'");
			    stmt0.append(")");
			}
			
			String text = mSearchCriteria.getText().toString();
			String[] splited = null;
			 // Splitting happens only when the text contains a space, so one word leaves splited
			 // null.
			 if (text.contains(" ")) {
	             // Split the string to get each word.
	             splited = text.split("\\s+");
	         }   
			
			StringBuilder stmt1 = new StringBuilder();
			if (!TextUtils.isEmpty(text)) {
				text = text.replaceAll("'", "''");
				// A single word matches names starting with it, e.g. "Ann" gives name like 'Ann%'.
				// Each split word is quote-escaped on its own because splited came from the
				// unescaped text.
				if (splited == null) {
					stmt1.append("(");
					stmt1.append("customer_info_contact_comm").append("__").append("name").append(" like " + "'" + text + "%'");
				} else if (splited.length == 1) {
					stmt1.append("(");
					stmt1.append("customer_info_contact_comm").append("__").append("name").append(" like " + "'" + splited[0].replaceAll("'", "''") + "%'");
				} else if (splited.length == 0) {
					stmt1.append("(");
					stmt1.append("customer_info_contact_comm").append("__").append("name").append(" like " + "'" + text + "%'");
				} else {
					stmt1.append("(");
					stmt1.append("customer_info_contact_comm").append("__").append("name").append(" like " + "'" + splited[0].replaceAll("'", "''") + "%"
							+ " " + splited[1].replaceAll("'", "''") + "%'");
				}
				stmt1.append(")");
			}

			// Both clauses are joined with AND; with neither, null is returned.
			if (!TextUtils.isEmpty(stmt0) && !TextUtils.isEmpty(stmt1)) {
				return stmt0.append(" AND ").append(stmt1).toString();
			} else if (!TextUtils.isEmpty(stmt0)) {
				return stmt0.toString();
			} else if (!TextUtils.isEmpty(stmt1)) {
				return stmt1.toString();
			} else {
				return null;
			}
        }
        
        protected String getCustomOrder() {        	
        	// Sorting by name keeps each initial together, which the letter headers in
        	// customBindView depend on.
        	return "customer_info_contact_comm" + "__" + "name";
        }
        
        protected void onDataLoaded() {
    		displayRowCount(getCount());
    		// The scroll position is restored only after a tap recorded one, then lastActivity is
    		// cleared so later loads keep the top.
    		if (lastActivity != null) {
    			getListView().setSelectionFromTop(index, top);
        		lastActivity = null;
        	}
    	}
        
        protected void customBindView(View view, SparseArray<View> fieldMap, Context context, Cursor cursor) {
        	super.customBindView(view, fieldMap, context, cursor);
        	
			String pName = cursor.getString(cursor.getColumnIndex("customer_info_contact_comm__name"));
        	cursor.getString(cursor.getColumnIndex("customer_info_contact_comm__person_id"));
        	cursor.getString(cursor.getColumnIndex("customer_info_contact_comm__method_id"));
        	String guid = cursor.getString(cursor.getColumnIndex("customer_info_contact_comm__guid"));
        	
			final TextView tvCommMethodValue = (TextView) fieldMap.get(R.id.comm_method__value);
        	TextView tvCommMethodId = (TextView) fieldMap.get(R.id.comm_method__method_id);
        	TextView tvCustomerId = (TextView) fieldMap.get(R.id.customer_info_contact__customer_id);
        	TextView tvCustomerName = (TextView) fieldMap.get(R.id.customer_info_contact__customer_name);
        	ImageView tvContactCall = (ImageView) fieldMap.get(R.id.contact__call);      	
        	TextView tvRole = (TextView) fieldMap.get(R.id.customer_info_contact__role);
        	
        	// The customer id is read back from its bound view, so this runs after
        	// super.customBindView has filled it.
        	String custName = MetrixDatabaseManager.getFieldStringValue("customer_info", "name", "customer_id='"+tvCustomerId.getText().toString()+"'");
    		tvCustomerName.setText(custName);
    		
    		String role = MetrixDatabaseManager.getFieldStringValue("customer_info_contact", "role", "guid='" + guid + "'");
    		// The stored role value is converted to its display text by
    		// ContactPreview.getContactRoleClientValue.
    		role = ContactPreview.getContactRoleClientValue(role);
    		tvRole.setText(role);
    		
        	// Only PHONE and MOBILE show the call button and value; FAX and other methods hide
        	// both.
        	if (tvCommMethodId.getText().equals("PHONE") || tvCommMethodId.getText().equals("MOBILE"))
        	{
        		tvContactCall.setVisibility(View.VISIBLE); 
        		tvCommMethodValue.setVisibility(View.VISIBLE);
        		
        		tvContactCall.setOnClickListener(new View.OnClickListener() {
            	    @Override
            	    public void onClick(View v) {
            	    	// Dials the text shown in the value view of this row.
            	    	crmCompanion.openPhoneDialler(tvCommMethodValue.getText().toString(), ContactList.this);
            	    }
            	});
        	}
        	else
        	{
        		tvContactCall.setVisibility(View.GONE);
        		tvCommMethodValue.setVisibility(View.GONE);
        	}
        	        	
			TextView tvHeader = (TextView) fieldMap.get(R.id.tv_header);
			// A header is shown with the upper-cased initial, e.g. "smith" as the first S name
			// shows "S"; other rows hide it.
			if (isFirstAccountOfLetter(pName, cursor) && !MetrixStringHelper.isNullOrEmpty(pName)) {
				String letter = pName.substring(0, 1).toUpperCase();
				tvHeader.setText(letter);
				tvHeader.setVisibility(View.VISIBLE);
			} else {
				tvHeader.setText("");
				tvHeader.setVisibility(View.GONE);
			}

        }
        
		/**
		 * Moves the cursor to the previous row and compares upper-cased initials: no previous row
		 * or different initials gives true, e.g. "adams" before "Baker" gives A versus B, true. If
		 * either name is empty both initials stay empty, so the result is false.
		 */
		private boolean isFirstAccountOfLetter(String items, Cursor cursor) {
			boolean result = false;

			cursor.moveToPrevious();
			if (!cursor.isBeforeFirst()) {
				String previousItems = cursor.getString(cursor.getColumnIndex("customer_info_contact_comm__name"));

				String New = "";
				String Previous = "";				
				if (!MetrixStringHelper.isNullOrEmpty(items) && !MetrixStringHelper.isNullOrEmpty(previousItems)) {
					New = items.substring(0, 1).toUpperCase();
					Previous = previousItems.substring(0, 1).toUpperCase();
				}
				
				if (!New.equals(Previous)) {
					result = true;
				}

			} else {
				result = true;
			}

			return result;
		}
    }
}
