/*
 * Backs the role popup list: each row shows a role name and a checkbox whose state is read from
 * and written to ContactRole.checkSelected. A click toggles that flag and adjusts the static
 * selectedCount, which ContactRole.initialize resets. It then rewrites the target TextView with
 * the checked names joined by "; ". The last text written is also kept in the static selected
 * field and read through getSelected.
 */
package com.draterio.crm.contact_role;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draterio.crm.R;

import java.util.ArrayList;

public class ContactRoleListAdapter extends BaseAdapter{
	
	private ArrayList<String> mListItems = new ArrayList<String>();
	
	private TextView mSelectedItems;

	private LayoutInflater mInflater;

	/**
	 * Count of true entries in ContactRole.checkSelected; setText uses it to choose between empty,
	 * single-name and joined text.
	 */
	public static int selectedCount=0;
	private static String firstSelected = "";
	private static String selected="";
	public static String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		ContactRoleListAdapter.selected = selected;
	}
	private ViewHolder holder;

	public ContactRoleListAdapter(Context context, ArrayList<String> items,TextView tv){
		// Names are copied, so positions line up with ContactRole.checkSelected only while both
		// come from the same items list.
		mListItems.addAll(items);

		mInflater = LayoutInflater.from(context);
		mSelectedItems = tv;
	}	
	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.contact_role_list_item, null);
			
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.contact_role_text_box);
			holder.chkbox = (CheckBox) convertView.findViewById(R.id.contact_role_check_box);
			convertView.setTag(holder);
		}
		else{
			// Get the ViewHolder back to get fast access to the TextView
			// and the CheckBox.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		holder.tv.setText(mListItems.get(position));
		// The listener is set again on every bind so that a recycled row toggles the position it
		// now shows.
		holder.chkbox.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setText(position);			
			}
		});
		
		// Recycled rows keep their old checked state, so it is set from the shared flags on every
		// bind.
		if(ContactRole.checkSelected[position]) holder.chkbox.setChecked(true);
		else holder.chkbox.setChecked(false);
		
		return convertView;
	}

	/**
	 * Toggles the flag at position and then picks the text by count: with A, B and C listed and
	 * only A and C checked, the count is 2 and the text becomes "A; C", while with only B checked
	 * it is "B".
	 */
	private void setText(int position){
		if (!ContactRole.checkSelected[position]){
			ContactRole.checkSelected[position] = true;
			selectedCount++;
		}
		else{
			ContactRole.checkSelected[position] = false;
			selectedCount--;
		}
		if(selectedCount==0) {
			mSelectedItems.setText("");
			setSelected("");
		}
		else if(selectedCount==1) {
			for(int i=0;i<ContactRole.checkSelected.length;i++){
				if(ContactRole.checkSelected[i]){
					firstSelected=mListItems.get(i);
					break;
				}
			}
			mSelectedItems.setText(firstSelected);
			setSelected(firstSelected);
		}
		else if(selectedCount>1){
			for(int i=0;i<ContactRole.checkSelected.length;i++){
				if(ContactRole.checkSelected[i]){
					firstSelected=mListItems.get(i);
					break;
				}
			}
			selected = "";
			for (int i = 0; i < ContactRole.checkSelected.length; i++){
				if (ContactRole.checkSelected[i]) {				
					selected += mListItems.get(i);
					selected += "; ";
				}
			}
			// Removes the final "; " separator.
			if (selected != "")
				selected = selected.substring(0, selected.length()-2);
			mSelectedItems.setText(selected);
			setSelected(selected);
		}
	}

	private class ViewHolder{
		TextView tv;
		CheckBox chkbox;
	}
}
