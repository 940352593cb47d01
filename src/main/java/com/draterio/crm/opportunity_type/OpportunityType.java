/*
 * Drives a multi-select of opportunity types on a BusinessOpportunityUpdate screen, keeping all
 * state in static fields shared with OpportunityTypeListAdapter. initialize must run first: it
 * stores the screen, the target TextView and the key/value pairs, rebuilds items and checkSelected
 * from a caret-delimited value string, and shows the chosen keys joined by "; ". Tapping the
 * TextView opens a dropdown whose adapter flips checkSelected and selectedCount directly and
 * rewrites the TextView. getSelectedItemsBindString turns the checked positions back into a
 * caret-delimited value string, and throws NullPointerException if called before initialize, while
 * checkSelected is still null.
 */
package com.draterio.crm.opportunity_type;

import android.content.Context;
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
import com.draterio.crm.crmcompanion.BusinessOpportunityUpdate;
import com.draterio.crm.crmcompanion.CrmCompanionUtils;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;

public class OpportunityType {

    /**
     * Holds the display keys in the same order as opportunityTypes, so index i here, in
     * checkSelected and in opportunityTypes names the same option.
     */
    final static ArrayList<String> items = new ArrayList<String>();

    /**
     * Public so the adapter can read and flip entries by row position as checkboxes are tapped;
     * its length always equals items.size() after initialize.
     */
    public static boolean[] checkSelected;
    static ArrayList<SpinnerKeyValuePair> opportunityTypes;
    static BusinessOpportunityUpdate mBusinessOpportunityContext;
    private static TextView mTextOpportunityType;
    private static PopupWindow pw;
    private static boolean expanded;

    public static void initialize(final BusinessOpportunityUpdate businessOppContext, int textViewId, ArrayList<SpinnerKeyValuePair> opportunityTypes_, String selectedValues) {

        if (selectedValues == null) {
            selectedValues = "";
        }
        final BusinessOpportunityUpdate businessOppContext_ = businessOppContext;
        mBusinessOpportunityContext = businessOppContext;
        mTextOpportunityType = (TextView) businessOppContext.findViewById(textViewId);
        opportunityTypes = opportunityTypes_;

        // items is static and is rebuilt on every call, so it always holds this list's keys.
        items.clear();
        for (SpinnerKeyValuePair pair : opportunityTypes) {
            items.add(pair.spinnerKey);
        } //for loop ends
        checkSelected = new boolean[items.size()];
        // The selection count is rebuilt from the preselected values below
        OpportunityTypeListAdapter.selectedCount = 0;
        for (int i = 0; i < checkSelected.length; i++) {
            checkSelected[i] = false;
            // Values are matched with their surrounding carets, so for selectedValues "^3^17^" the
            // value 7 searches for "^7^" and stays unselected, while 17 is found.
            if (selectedValues.indexOf("^" + opportunityTypes.get(i).spinnerValue + "^") != -1) {
                checkSelected[i] = true;
                //Initial setting the value increasing the number in the adapter
                OpportunityTypeListAdapter.selectedCount++;
            }
        }
        //Assigning the preselected items to the TextView
        String selected = "";
        for (int i = 0; i < items.size(); i++) {
            if (checkSelected[i]) {
                selected += items.get(i);
                selected += "; ";
            }
        }
        if (selected != "") {
            // Drops the trailing separator, e.g. "Small; Large; " becomes "Small; Large".
            selected = selected.substring(0, selected.length() - 2);
        }
        mTextOpportunityType.setText(selected);

        mTextOpportunityType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String selected = "";
                boolean flag = false;
                expanded = false;
                new CrmCompanionUtils();
                CrmCompanionUtils.hideSoftKeyboard(mBusinessOpportunityContext);
                // showAsDropDown returns at once, so the text built below reflects the selection
                // as the popup opens; later toggles update the TextView through the adapter.
                initiatePopUp(businessOppContext_, items, mTextOpportunityType);
                if (!expanded) {
                    for (int i = 0; i < items.size(); i++) {
                        if (checkSelected[i]) {
                            selected += items.get(i);
                            selected += "; ";
                            flag = true;
                        }
                    }
                    if (flag == true && selected != "") {
                        selected = selected.substring(0, selected.length() - 2);
                    }
                    mTextOpportunityType.setText(selected);
                    expanded = true;
                } else {
                    mTextOpportunityType.setText(selected);
                    expanded = false;
                }
            }
        });
    }

    /**
     * @return the values of the selected options, each enclosed by '^', or an empty string if none is selected
     */
    public static String getSelectedItemsBindString() {
        // Starts with the leading caret, and each matched value appends itself and a closing
        // caret, e.g. values 4 and 9 give "^4^9^".
        String itemsString = "^";
        for (int i = 0; i < checkSelected.length; i++) {
            if (checkSelected[i]) {
                // Maps the key back to its value by scanning all pairs, so a key shared by several
                // pairs appends each of their values.
                for (SpinnerKeyValuePair pair : opportunityTypes) {
                    if (items.get(i).equals(pair.spinnerKey)) {
                        itemsString += pair.spinnerValue + "^";
                    }
                }
            }
        }
        // Only the lone starting caret has a length below 2, so this catches the case where
        // nothing is selected.
        if (itemsString.length() < 2) {
            itemsString = "";
        }
        return itemsString;
    }

    private static void initiatePopUp(BusinessOpportunityUpdate businessOppContext, ArrayList<String> items, TextView tv) {

        // initialize pop up window
        LayoutInflater inflater = (LayoutInflater) businessOppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.opportunity_type_list,
                (ViewGroup) businessOppContext.findViewById(R.id.PopUpView));

        pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setTouchable(true);
        pw.setOutsideTouchable(true);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setWidth(700);
        // A touch outside the popup dismisses it and consumes the event; other touches pass on to
        // the list.
        pw.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });

        pw.setContentView(layout);
        // Anchors below the static TextView stored by initialize rather than the tv argument; both
        // are the same view when called from the click listener.
        pw.showAsDropDown(mTextOpportunityType);

        ListView list = (ListView) layout.findViewById(R.id.oppportunity_type_dropdown_list);

        // The adapter copies items and sets each row's checkbox from checkSelected. Tapping a box
        // updates checkSelected, selectedCount and the TextView passed here.
        final OpportunityTypeListAdapter adapter = new OpportunityTypeListAdapter(businessOppContext, items, tv);
        list.setAdapter(adapter);

    }

}
