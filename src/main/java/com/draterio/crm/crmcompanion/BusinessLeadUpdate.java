/*
 * Drives the create-and-edit screen for a business lead and its main address, backed by the local
 * business_lead and business_lead_address tables. defineForm decides between editing (activity
 * keys present) and creating. When editing, it picks the lead's default address, or else its first
 * address by address_id, and builds one table definition per table. The flags it sets, isNew and
 * isAddressAvailable, then steer the layout, title, country spinners and address section. When no
 * address exists, the address section is collapsed on start and joins the save only if the user
 * expands it, which onAcceptAction checks before rebuilding the form definition and calling the
 * update manager. After a successful save or a cancel, the screen finishes and opens either the
 * lead list or the lead's preview.
 */
package com.draterio.crm.crmcompanion;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.fndmob.android.designer.DesignerSpinnerField;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.draterio.fndmob.android.system.Lookup;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixLookupFormat;
import com.dorravo.architecture.constants.MetrixSaveResult;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixLookupColumnDef;
import com.dorravo.architecture.metadata.MetrixLookupDef;
import com.dorravo.architecture.metadata.MetrixLookupFilterDef;
import com.dorravo.architecture.metadata.MetrixOrderByDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;
import com.dorravo.architecture.utilities.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang.math.NumberUtils;

public class BusinessLeadUpdate extends CrmObjectUpdate implements
        View.OnClickListener, View.OnFocusChangeListener {

    TextView mTextViewMainRepresentativeId;
    TextView mTextViewLeadId;
    TextView mTextViewUserLeadId;
    TextView mTextViewAddressId;
    TextView mTextViewStateCode;
    private DesignerSpinnerField mSpinnerLanguage;
    private DesignerSpinnerField mSpinnerCountry;
    private DesignerSpinnerField mSpinnerVisitAddressCountry;
    /**
     * Table definitions handed to MetrixFormDef: the business_lead definition first, then the
     * address definition; onAcceptAction may remove the address definition or move it back to the
     * end.
     */
    ArrayList<MetrixTableDef> tableDefs;

    ImageView expanderIconGeneral;
    ImageView expanderIconAddress;

    /**
     * Static, so the value is shared by every instance of this screen and outlives any one of
     * them; defineForm sets it, and a successful save resets it to false.
     */
    public static boolean isNew=false;
    /**
     * True when defineForm found an address row for the lead; it decides whether the address
     * section edits that row or offers an optional new one.
     */
    Boolean isAddressAvailable = false;
    MetrixTableDef businessLeadTableDef = null;
    MetrixTableDef mainAddressTableDef = null;
    /**
     * Expanded state of the general section; onExpanderClick flips it on each click.
     */
    Boolean businessLeadGeneralRowExpanded = true;
    /**
     * Starts true; onStart flips it to false when it collapses the empty address section, so the
     * next expander click expands.
     */
    Boolean businessLeadAddressRowExpanded = true;
    /**
     * Country stored on the existing address, compared with the visit-address spinner so the state
     * is cleared only when the user actually picks another country.
     */
    String CountryInAddressAvailable = "";
    /**
     * lead_id key taken from the activity definition; empty or null keys still reach SQL through
     * sqlLiteral as a quoted string.
     */
    private String mLeadId;
    /**
     * Guards the one-time collapse of the empty address section in onStart, so later onStart calls
     * do not collapse it again or wipe what the user typed.
     */
    private boolean isClosed = true;
    /**
     * Set when the user expands the address section while no address exists, meaning a new address
     * row should be inserted with the lead.
     */
    private boolean isNewAddressAvailable = false;
    /**
     * True once onAcceptAction has bound the new address row's lead_id column to the address
     * table that defineForm last built.
     */
    private boolean isAddressLeadIdColumnAdded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen update() is told to open after a save.
        this.nextActivity = BusinessLeadPreview.class;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.business_lead_update;
    }

    @Override
    protected void initializeLayout() {
        mLayout = (ViewGroup) this.findViewById(R.id.table_layout);
        mTextViewMainRepresentativeId = (TextView) findViewById(R.id.business_lead__main_representative_id);
        mTextViewMainRepresentativeId.setOnClickListener(this);
        mTextViewLeadId = (TextView) findViewById(R.id.business_lead__lead_id);
        // Lead ids are forced to upper case as they are typed, so stored ids stay upper case.
        mTextViewLeadId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        mTextViewUserLeadId = (TextView) findViewById(R.id.business_lead_user_lead_id);
        mSpinnerLanguage = (DesignerSpinnerField) findViewById(R.id.business_lead__default_language);
        mSpinnerCountry = (DesignerSpinnerField) findViewById(R.id.business_lead__country);
        mSpinnerVisitAddressCountry = (DesignerSpinnerField) findViewById(R.id.business_lead_address__country);
        // While creating, choosing the lead's country also preselects the visit-address country.
        // Both spinners are built from the same country list, so one position names the same
        // country in each.
        mSpinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view,
                                       int position, long id) {
                if (isNew) {
                    mSpinnerVisitAddressCountry.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        mTextViewAddressId = (TextView) findViewById(R.id.business_lead_address__address_id);
        mTextViewAddressId.setFilters(new InputFilter[]{
                new InputFilter.AllCaps()});
        // Reads whatever isNew and isAddressAvailable hold at this point. An existing lead's id
        // and main representative are locked, and the address id is locked only when it names an
        // existing row.
        if (isNew) {
            mTextViewLeadId.setEnabled(true);
            mTextViewAddressId.setEnabled(true);
            mTextViewMainRepresentativeId.setEnabled(true);
        } else {
            mTextViewLeadId.setEnabled(false);
            if (isAddressAvailable) {
                mTextViewAddressId.setEnabled(false);
            }
            mTextViewMainRepresentativeId.setEnabled(false);
            // The right-hand drawable is swapped to the disabled lookup icon so the locked field
            // no longer looks clickable.
            mTextViewMainRepresentativeId.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_action_lov_disabled, 0);
        }

        expanderIconGeneral = (ImageView) findViewById(R.id.expanderBusinessLeadGeneral);
        expanderIconAddress = (ImageView) findViewById(R.id.expanderAddress);

        mTextViewStateCode = (TextView) findViewById(R.id.business_lead_address__state);
        mTextViewStateCode.setOnClickListener(this);

        // Clears the state when the visit-address country changes, since a state code belongs to
        // one country. With no stored address, every selection clears it. With a stored address,
        // the state is cleared only when the new selection differs from CountryInAddressAvailable,
        // so the spinner's initial selection keeps the loaded state.
        mSpinnerVisitAddressCountry
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        if (!isAddressAvailable) {
                            mTextViewStateCode.setText("");
                        } else {
                            if (!MetrixStringHelper.isNullOrEmpty(CountryInAddressAvailable) && !CountryInAddressAvailable.equalsIgnoreCase(((SpinnerKeyValuePair) mSpinnerVisitAddressCountry.getSelectedItem()).spinnerValue)) {
                                mTextViewStateCode.setText("");
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }

                });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        CrmCompanionUtils.hideSoftKeyboard(BusinessLeadUpdate.this);

        if(isNew)
        {
            this.setTitle(R.string.business_lead_new);
        }
        else
        {
            // Editing screens are titled with the lead id as currently shown in the field.
            this.setTitle(mTextViewLeadId.getText().toString());
        }

        // A lead without an address starts with its address section closed and emptied, and the
        // expander shows the "new" icon to offer adding one. isClosed limits this to the first
        // onStart.
        if(isAddressAvailable==false)
        {
            if (isClosed)
            {
                collapse(findViewById(R.id.business_lead_detail__section_2));
                collapse(findViewById(R.id.tblrowSeperator3));
                expanderIconAddress.setImageResource(R.drawable.ic_button_new);
                // Flips the flag from its initial true to false so that the next expander click on
                // the address row takes the expand branch.
                businessLeadAddressRowExpanded = businessLeadAddressRowExpanded == true ? false
                        : true;
                setFieldsNull(R.id.business_lead_detail__section_2);
                isClosed=false;
            }
        }
    }

    @Override
    protected void defaultValues() {
        super.defaultValues();
        // Only for new leads: the main representative is prefilled with the user's person_id, but
        // only if that id exists as a representative_id in business_representative. For example, a
        // count of 0 leaves the field empty.
        if (isNew) {
            User user = User.getUser();
            if (user != null) {
                String personId = user.get("person_id") ;
                int count = MetrixDatabaseManager
                        .getCount("business_representative",
                                "representative_id"
                                        + "=" + sqlLiteral(personId));

                EditText editMainRepId = (EditText) findViewById(R.id.business_lead__main_representative_id);
                if (count != 0) {
                    editMainRepId.setText(user
                            .get("person_id"));
                }
            }
        }
    }

    /**
     * Turns a value into a quoted SQL string literal with embedded quotes doubled, so O'Neil
     * becomes 'O''Neil'. A null value first becomes the text null and is then quoted.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns the address id of the lead's default address (default_address_db matched
     * case-insensitively against TRUE), or an empty string when the lead has no address rows.
     */
    private String getAddressId(String leadId) {
        String whereClause = "lead_id" + " = " + sqlLiteral(leadId);
        ArrayList<Hashtable<String, String>> resultAddress = MetrixDatabaseManager.getFieldStringValuesList(
                "SELECT " + "address_id" + " FROM " + "business_lead_address"
                        + " WHERE " + whereClause + " AND UPPER(" + "default_address_db" + ") = 'TRUE'");

        // Fall back to the first address when no default address is set
        if (resultAddress == null || resultAddress.size() == 0) {
            // Ordering by address_id makes the fallback choice repeatable: for ids A1 and B2, A1
            // is used.
            resultAddress = MetrixDatabaseManager.getFieldStringValuesList("SELECT "
                    + "address_id" + " FROM "
                    + "business_lead_address" + " WHERE " + whereClause + " ORDER BY " + "address_id");
        }

        if (resultAddress != null && resultAddress.size() > 0)
            return resultAddress.get(0).get("address_id");
        else {
            return "";
        }
    }

    @Override
    protected void defineForm() {
        // Each call starts from fresh definitions, so the lead_id column that onAcceptAction may
        // add to the address definition must be added again, hence the flag reset.
        tableDefs = new ArrayList<MetrixTableDef>();
        isAddressLeadIdColumnAdded = false;
        // A present activity definition means an existing lead is opened by its lead_id key;
        // otherwise both tables are set up for insert and the screen is treated as new.
        if (mActivityDef != null) {
            mLeadId = mActivityDef.Keys.get("lead_id");
            isNew=false;
            String addressId = getAddressId(mLeadId);
            isAddressAvailable = !MetrixStringHelper.isNullOrEmpty(addressId);
            businessLeadTableDef = new MetrixTableDef(
                    "business_lead",
                    mActivityDef.TransactionType);
            mainAddressTableDef = new MetrixTableDef(
                    "business_lead_address",
                    mActivityDef.TransactionType);
            businessLeadTableDef.constraints
                    .add(new MetrixConstraintDef("lead_id",
                            MetrixConstraintOperands.EQUALS, String
                            .valueOf(mActivityDef.Keys
                                    .get("lead_id")),
                            String.class));

            // The row id column is bound only when editing an existing lead.
            businessLeadTableDef.columns
                    .add(new MetrixColumnDef(
                            R.id.business_lead__metrix_row_id,
                            "metrix_row_id",
                            false, double.class,
                            getDisplayText(R.string.MetrixRowId)));
            // An existing address is pinned by both lead_id and the chosen address_id, so only
            // that one row is loaded and updated.
            if (isAddressAvailable) {
                mainAddressTableDef.constraints
                        .add(new MetrixConstraintDef(
                                "lead_id",
                                MetrixConstraintOperands.EQUALS, String
                                .valueOf(mActivityDef.Keys
                                        .get("lead_id")),
                                String.class));
                mainAddressTableDef.constraints
                        .add(new MetrixConstraintDef(
                                "address_id",
                                MetrixConstraintOperands.EQUALS,
                                addressId,
                                String.class));

                mainAddressTableDef.columns
                        .add(new MetrixColumnDef(
                                R.id.business_lead_address__metrix_row_id,
                                "metrix_row_id",
                                false, double.class,
                                getDisplayText(R.string.MetrixRowId)));
                // Remembers the stored country so the visit-address spinner listener can tell a
                // real change from the initial load.
                CountryInAddressAvailable = MetrixDatabaseManager.getFieldStringValue(
                        "business_lead_address",
                        "country",
                        "lead_id" + " = " + sqlLiteral(mLeadId) + " and " +
                                "address_id" + " = " + sqlLiteral(addressId));
            } else {
                // The lead is edited with the activity's transaction type, but since it has no
                // address, the address definition is replaced by an insert.
                mainAddressTableDef = new MetrixTableDef(
                        "business_lead_address",
                        MetrixTransactionTypes.INSERT);
            }

        } else {
            businessLeadTableDef = new MetrixTableDef(
                    "business_lead",
                    MetrixTransactionTypes.INSERT);
            mainAddressTableDef = new MetrixTableDef(
                    "business_lead_address",
                    MetrixTransactionTypes.INSERT);
            isNew=true;
        }

        businessLeadTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead__obj_id,
                        "obj_id",
                        false
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.ObjId)));
        businessLeadTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead__obj_version,
                        "obj_version",
                        false
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.ObjVersion)));
        businessLeadTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead__lead_id,
                        "lead_id",
                        true
                        ,
                        String.class // DataType
                        ,
                        true
                        ,
                        getDisplayText(R.string.business_lead_id)));

        businessLeadTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_user_lead_id,
                        "user_lead_id",
                        false,
                        String.class, // DataType
                        false,
                        getDisplayText(R.string.business_lead_id)));

        businessLeadTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead__name,
                        "name",
                        true
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.business_lead_name)));
        // The languages are sorted and a blank entry with a null key goes first, so position 0
        // means no language chosen.
        ArrayList<SpinnerKeyValuePair> isoLanguageList = crmCompanion
                .sortAlphabetical(IfsEnumeration
                        .getSpinnerList("IsoLanguageLookup"));
        isoLanguageList.add(0, new SpinnerKeyValuePair(null, ""));
        businessLeadTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead__default_language,
                        "default_language",
                        false,
                        String.class, // DataType
                        isoLanguageList, // list
                        getDisplayText(R.string.business_lead_default_language)));

        // Also used for the address country column below. The blank first entry is what
        // onClickStateCode relies on when it treats position 0 as no country.
        ArrayList<SpinnerKeyValuePair> isoCountryList = crmCompanion
                .sortAlphabetical(IfsEnumeration.getSpinnerList("IsoCountryLookup"));
        isoCountryList.add(0, new SpinnerKeyValuePair(null, ""));
        businessLeadTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead__country,
                        "country",
                        false
                        ,
                        String.class// DataType
                        ,
                        isoCountryList,
                        getDisplayText(R.string.business_lead_country)));
        businessLeadTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead__main_representative_id,
                        "main_representative_id",
                        false,
                        String.class, // data type
                        getDisplayText(R.string.main_representative)));
        businessLeadTableDef.columns.add(new MetrixColumnDef(
                R.id.business_lead__note,
                "note",
                false
                ,
                String.class // DataType
                ,
                getDisplayText(R.string.Note)));

        mainAddressTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_address__obj_id,
                        "obj_id",
                        false
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.ObjId)));

        // For an existing address, lead_id is read from the same lead id view as business_lead, so
        // both tables share one value. For a new address, onAcceptAction adds this column only
        // when the address is actually saved.
        if (isAddressAvailable) {
            mainAddressTableDef.columns
                    .add(new MetrixColumnDef(
                            R.id.business_lead__lead_id,
                            "lead_id",
                            true, String.class, getDisplayText(R.string.business_lead_id)));
        }

        mainAddressTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_address__obj_version,
                        "obj_version",
                        false
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.ObjVersion)));

        mainAddressTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_address__address_id,
                        "address_id",
                        true
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.address_identity)));
        mainAddressTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_address__address1,
                        "address1",
                        true
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.address1)));
        mainAddressTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_address__address2,
                        "address2",
                        false
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.address2)));
        mainAddressTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_address__city,
                        "city",
                        false
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.city)));
        mainAddressTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_address__state,
                        "state",
                        false
                        ,
                        String.class // DataType
                        ,
                        getDisplayText(R.string.state)));
        mainAddressTableDef.columns.add(new MetrixColumnDef(
                R.id.business_lead_address__zip_code,
                "zip_code",
                false
                , String.class // DataType
                , getDisplayText(R.string.zip_code)));

        mainAddressTableDef.columns
                .add(new MetrixColumnDef(
                        R.id.business_lead_address__country,
                        "country",
                        true
                        ,
                        String.class // DataType
                        ,
                        isoCountryList,
                        getDisplayText(R.string.business_lead_country)));

        // Order matters: business_lead is listed before its address so the lead comes first in the
        // form definition.
        tableDefs.add(businessLeadTableDef);
        tableDefs.add(mainAddressTableDef);
        mFormDef = new MetrixFormDef(tableDefs);
    }

    @Override
    protected void displayPreviousCount() {
        try {
            // An empty where clause counts every business_lead row; the total is shown in the
            // previous-entries bar, and any failure is only traced.
            int count = MetrixDatabaseManager.getCount("business_lead", "");
            MetrixControlAssistant.setValue(R.id.view_previous_entries, (ViewGroup) this.findViewById(R.id.view_previous_entries_bar), "Business Lead List (" + count + ")");
        } catch (Exception e) {
            traceError(e);
        }
    }

    @Override
    protected void onAcceptAction() {
        MetrixSaveResult result = null;
        // Nothing is saved when an existing lead has no changes; the screen just closes through
        // onCancelAction.
        if (anyOnStartValuesChanged() || isNew) {
            // With no stored address, the address definition is kept only if the user opened the
            // new-address section. It is removed and added back so it stays last, and it gains the
            // lead_id column once per defineForm.
            if (isAddressAvailable == false && isNewAddressAvailable) {
                tableDefs.remove(mainAddressTableDef);
                if (!isAddressLeadIdColumnAdded) {
                    mainAddressTableDef
                            .columns
                            .add(new MetrixColumnDef(
                                    R.id.business_lead__lead_id,
                                    "lead_id",
                                    true,
                                    String.class,
                                    getDisplayText(R.string.business_lead_id)));
                    isAddressLeadIdColumnAdded = true;
                }
                tableDefs.add(mainAddressTableDef);
            } else if (!isAddressAvailable && !isNewAddressAvailable) {
                tableDefs.remove(mainAddressTableDef);
            }
            // The form definition is rebuilt because tableDefs may have just changed.
            mFormDef = new MetrixFormDef(tableDefs);
            MetrixTransaction transactionInfo = MetrixTransaction
                    .getTransaction("business_lead",
                            "lead_id");
            // The update runs only when checkRequiredFields returns false; otherwise result stays
            // null and the screen stays open.
            if (this.checkRequiredFields(mFormDef, mLayout) == false) {
                // user_lead_id mirrors the lead id unless it parses as a number not above zero.
                // "123" and "ABC" are copied, while "0" leaves user_lead_id as it was.
                if (NumberUtils.isNumber(mTextViewLeadId.getText().toString())) {
                    if (NumberUtils.createNumber(mTextViewLeadId.getText().toString()).doubleValue() > 0) {
                        mTextViewUserLeadId.setText(mTextViewLeadId.getText().toString());
                    }
                } else {
                    mTextViewUserLeadId.setText(mTextViewLeadId.getText().toString());
                }
                result = MetrixUpdateManager.update(this, mLayout, mFormDef, transactionInfo, false, nextActivity, true, getDisplayText(R.string.business_leads));
            }
            // On success isNew is cleared before onCancelAction, so it opens the saved lead's
            // preview rather than the list.
            if (result == MetrixSaveResult.SUCCESSFUL) {
                Toast.makeText(this, getString(R.string.business_lead_saved), Toast.LENGTH_SHORT).show();
                isNew = false;
                onCancelAction();
            }
        } else {
            onCancelAction();
        }
    }

    @Override
    protected void onCancelAction() {
        // The screen is finished first, then the next screen is started with the back animation.
        this.finish();
        // For a new, unsaved lead there is no record to show, so the lead list opens.
        if (isNew) {
            Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadList.class);
            MetrixActivityHelper.startNewActivity(this, intent);
            overridePendingTransition(R.anim.animation_back_enter,R.anim.animation_back_leave);
        }
        else
        {
            // The preview is opened for the lead id currently in the field, which is also stored
            // as the current business_lead key and as the lead_id filter in the public cache.
            HashMap<String, String> keys = new HashMap<String, String>();
            keys.put("lead_id", mTextViewLeadId.getText().toString());
            MetrixCurrentKeysHelper.setKeyValue("business_lead", "lead_id", mTextViewLeadId.getText().toString());
            MetrixPublicCache.instance.addItem("lead_id_Filter", "lead_id");
            Intent intent = MetrixActivityHelper.createActivityIntent(this,BusinessLeadPreview.class, MetrixTransactionTypes.SELECT, keys);
            MetrixActivityHelper.startNewActivity(this, intent);
            overridePendingTransition(R.anim.animation_back_enter,R.anim.animation_back_leave);
        }

    }


    @Override
    public void onClick(View v)
    {
        // Only the two lookup fields are handled here; every other view goes to the base class.
        switch(v.getId())
        {
            case R.id.business_lead__main_representative_id:

                onClickRepresentative();
                break;

            case R.id.business_lead_address__state:

                onClickStateCode();
                break;

            default:
                super.onClick(v);
        }
    }

    /**
     * Opens a state-code lookup whose chosen state_code is written into the state field. Values
     * not in the list are allowed, so a state can also be typed freely.
     */
    private void onClickStateCode()
    {
        MetrixLookupDef stateCodeLookupDef = new MetrixLookupDef("state_codes");
        stateCodeLookupDef.columnNames.add(new MetrixLookupColumnDef("state_code", R.id.business_lead_address__state));
        stateCodeLookupDef.columnNames.add(new MetrixLookupColumnDef("state_name"));
        stateCodeLookupDef.title = MetrixStringHelper.formatLookupTitle(BusinessLeadUpdate.this, R.string.LookupHelpA, R.string.StateCode);
        stateCodeLookupDef.orderBys.add(new MetrixOrderByDef("state_code", "ASC"));
        stateCodeLookupDef.format= MetrixLookupFormat.OneColumnTwoRows;
        stateCodeLookupDef.allowValueNotInList=true;

        // Restrict state codes to the selected country, if any
        int  mCountryIndex= mSpinnerVisitAddressCountry.getSelectedItemPosition();
        // Position 0 is the blank country entry, so the lookup is limited to a country's states
        // only when a real country is selected.
        if(mCountryIndex>0)
        {
            stateCodeLookupDef.filters.add(new MetrixLookupFilterDef("country_code", "=", ((SpinnerKeyValuePair) mSpinnerVisitAddressCountry.getSelectedItem()).spinnerValue));
        }

        invokeLookup(stateCodeLookupDef);
    }

    /**
     * Opens a lookup over business_representative, and the chosen representative_id fills the main
     * representative field.
     */
    private void onClickRepresentative()
    {
        MetrixLookupDef lookupDef = new MetrixLookupDef("business_representative");
        lookupDef.columnNames.add(new MetrixLookupColumnDef("representative_id", R.id.business_lead__main_representative_id));
        lookupDef.columnNames.add(new MetrixLookupColumnDef("name"));
        lookupDef.title = MetrixStringHelper.formatLookupTitle(BusinessLeadUpdate.this, R.string.LookupHelpA, R.string.BusinessRepresentative);
        invokeLookup(lookupDef);
    }

    /**
     * Passes the lookup definition and the layout to fill through the public cache, then starts
     * the lookup screen. The chosen value comes back as a result with the GET_LOOKUP_RESULT
     * request code.
     */
    private void invokeLookup(MetrixLookupDef lookupDef) {
        Intent intent = MetrixActivityHelper.createActivityIntent(BusinessLeadUpdate.this, Lookup.class);
        MetrixPublicCache.instance.addItem("lookupDef", lookupDef);
        MetrixPublicCache.instance.addItem("lookupParentLayout", mLayout);
        startActivityForResult(intent, MobileGlobal.GET_LOOKUP_RESULT);
    }


    /**
     * Toggles a section between collapsed and expanded and flips its expanded flag.
     */
    public void onExpanderClick(View view) {
        switch (view.getId()) {
            case R.id.businessLeadGeneralRow:
                if (businessLeadGeneralRowExpanded) {
                    collapse(findViewById(R.id.business_lead_detail__section_1));
                    collapse(findViewById(R.id.tblrowSeperator1));
                    expanderIconGeneral.setImageResource(R.drawable.ic_action_expand);

                } else {
                    expand(findViewById(R.id.business_lead_detail__section_1));
                    expand(findViewById(R.id.tblrowSeperator1));
                    expanderIconGeneral.setImageResource(R.drawable.ic_action_collapse);
                }
                businessLeadGeneralRowExpanded = businessLeadGeneralRowExpanded == true ? false
                        : true;
                break;

            // For an existing address this only shows or hides the section. Without one, expanding
            // starts a new address: isNewAddressAvailable is set and the lead's country is copied
            // into it. Collapsing cancels it and clears its fields, so onAcceptAction skips the
            // address.
            case R.id.businessLeadAddressRow:
                if (businessLeadAddressRowExpanded) {
                    collapse(findViewById(R.id.business_lead_detail__section_2));
                    collapse(findViewById(R.id.tblrowSeperator3));
                    if (isAddressAvailable == false) {
                        expanderIconAddress.setImageResource(R.drawable.ic_button_new);
                        isNewAddressAvailable=false;
                        setFieldsNull(R.id.business_lead_detail__section_2);
                    } else {
                        expanderIconAddress.setImageResource(R.drawable.ic_action_expand);
                    }
                } else {
                    expand(findViewById(R.id.business_lead_detail__section_2));
                    expand(findViewById(R.id.tblrowSeperator3));
                    if (isAddressAvailable == false) {

                        expanderIconAddress.setImageResource(R.drawable.ic_button_remove);
                        isNewAddressAvailable=true;
                        mSpinnerVisitAddressCountry.setSelection(mSpinnerCountry.getSelectedItemPosition());
                    } else {
                        expanderIconAddress.setImageResource(R.drawable.ic_action_collapse);
                    }
                }
                businessLeadAddressRowExpanded = businessLeadAddressRowExpanded == true ? false
                        : true;
                break;

            default:
                    break;
        }
    }
}
