package com.draterio.crm.opportunity_type;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draterio.crm.R;

import java.util.ArrayList;

/**
 * Rows of checkboxes that toggle OpportunityType.checkSelected and rewrite the bound TextView.
 * selectedCount and selected are static, so all instances share them.
 */
public class OpportunityTypeListAdapter extends BaseAdapter {

    private ArrayList<String> mListItems;
    private LayoutInflater mInflater;
    /**
     * Must equal the number of true entries in OpportunityType.checkSelected.
     * OpportunityType.initialize resets it.
     */
    public static int selectedCount = 0;
    private TextView mSelectedItems;
    private static String firstSelected = "";
    private static String selected = "";

    public static String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        OpportunityTypeListAdapter.selected = selected;
    }

    private ViewHolder holder;

    // LIST HOLDER
    private class ViewHolder {
        TextView tv;
        CheckBox chkbox;
    }

    public OpportunityTypeListAdapter(Context context, ArrayList<String> items, TextView tv) {
        // The adapter copies the items, so later changes to the static list do not change the rows
        // shown.
        mListItems = new ArrayList<String>();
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.opportunity_type_list_item, null);
            holder = new ViewHolder();
            holder.tv = (TextView) convertView.findViewById(R.id.opportunity_type_text_box);
            holder.chkbox = (CheckBox) convertView.findViewById(R.id.opportunity_type_check_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv.setText(mListItems.get(position));

        final int position1 = position;

        // Rows are recycled, so the listener is reattached on every bind with the current
        // position.
        holder.chkbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setText(position1);
            }
        });

        // The checkbox state is read from the shared array on every bind, so a recycled row never
        // shows another row's state.
        if (OpportunityType.checkSelected[position]) {
            holder.chkbox.setChecked(true);
        } else {
            holder.chkbox.setChecked(false);
        }

        return convertView;
    }

    /**
     * Toggles one option, then rewrites the text. Zero checked clears it, one shows that name, and
     * more are joined with "; ". For example, checking B and then D gives "B; D".
     */
    private void setText(int position1) {

        if (!OpportunityType.checkSelected[position1]) {
            OpportunityType.checkSelected[position1] = true;
            selectedCount++;
        } else {
            OpportunityType.checkSelected[position1] = false;
            selectedCount--;
        }
        //Nothing selected: clearing the TextView
        if (selectedCount == 0) {
            // In this branch selected is cleared as well.
            mSelectedItems.setText("");
            setSelected("");
        }
        //Setting the first selected item to the TextView
        else if (selectedCount == 1) {
            //Found the first selected item in the list of true or false values
            for (int i = 0; i < OpportunityType.checkSelected.length; i++) {
                if (OpportunityType.checkSelected[i]) {
                    firstSelected = mListItems.get(i);
                    break;
                }
            }
            mSelectedItems.setText(firstSelected);
            setSelected(firstSelected);
        }
        //If the selected option is greater than 1 append selected items to the TextView buffer
        else if (selectedCount > 1) {
            //Found the first selected item in the list of true or false values
            for (int i = 0; i < OpportunityType.checkSelected.length; i++) {
                if (OpportunityType.checkSelected[i]) {
                    firstSelected = mListItems.get(i);
                    break;
                }
            }
            //Loop for setting the selected values into TextView
            selected = "";
            for (int i = 0; i < OpportunityType.checkSelected.length; i++) {
                if (OpportunityType.checkSelected[i]) {
                    //Adding the selected values to the String
                    selected += mListItems.get(i);
                    selected += "; ";
                }
            }
            if (selected != "") {
                //Dropping the trailing separator
                selected = selected.substring(0, selected.length() - 2);
            }
            //Setting the final result to the TextView
            mSelectedItems.setText(selected);
            setSelected(selected);
        }
    }
}
