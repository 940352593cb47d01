/*
 * Shows one business lead read-only, with its general fields, its main address when one exists,
 * and counts of its documents, contacts and activities. It also routes the user to the edit,
 * delete, map, document, contact and activity screens. defineForm binds two table definitions to
 * the layout, reads the lead id from the activity keys into mLeadId, and picks the address row
 * through getAddressId. onStart then uses mLeadId for three count queries, so defineForm must
 * already have run. Leaving the screen mostly finishes it and passes the lead id on as an intent
 * extra, a cached item or a current key. onBackPressed uses the static zoom state to return to
 * whichever preview opened this one.
 */
package com.draterio.crm.crmcompanion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.draterio.crm.R;
import com.draterio.crm.doc_man.DocAttachmentList;
import com.draterio.fndmob.android.system.IfsEnumeration;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixUpdateMessage;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Activity class for LeadPreview page (overview page). <br>
 * <br>
 * Here user can view following details of Business Lead, <br>
 * Overview details <br>
 * Name <br>
 * Address <br>
 * Main Representative <br>
 * Related objects <br>
 * Activities <br>
 * Contacts <br>
 * Documents <br>
 *  <br>
 * Here new business activities and contacts can be added. <br>
 * 
 * @see BusinessLeadContactPreview <br>
 *      BusinessActivityPreview <br>
 *      <br>
 */
public class BusinessLeadPreview extends CrmObjectPreview implements View.OnClickListener
{
   // UI Controls
   TextView mTextViewLeadId;
   /**
    * The representative id view is bound to main_representative_id in defineForm, and
    * defaultValues reads it to fill the name view.
    */
   private TextView mTextViewMainRepId, mTextViewMainRepName;
   /**
    * Hold the bracketed counts written in onStart, for example "(3)" for three contacts.
    */
   private TextView mTextViewActivityCount, mTextViewContactCount;

   // String variables
   private String mLeadId, mLeadName;

   /**
    * Set in defineForm to true only when getAddressId found an address id. If true, the address
    * table is bound; if false, the address layout is hidden.
    */
   Boolean isAddressAvailable = false;
   /**
    * Both sections start expanded. onExpanderClick flips each flag right after collapsing or
    * expanding its section, so the flag matches what is on screen.
    */
   Boolean businessLeadGeneralRowExpanded = true;
   Boolean businessLeadAddressRowExpanded = true;

   /**
    * Define Form Layout to pick Layout XML
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.business_lead_preview);

      // Initialize layout
      initializeLayout();
   }

   /**
    * Initialize Layout
    */
   @SuppressLint("ParserError")
   @Override
   protected void initializeLayout()
   {
      super.initializeLayout();

      // setContentView in onCreate runs before this method, so findViewById can reach these views
      // in business_lead_preview.
      mTextViewLeadId = (TextView) findViewById(R.id.business_lead__lead_id);
      mTextViewMainRepId = (TextView) findViewById(R.id.business_lead__main_representative_id);
      mTextViewMainRepName = (TextView) findViewById(R.id.business_lead__main_rep_name);
      mTextViewActivityCount = (TextView) findViewById(R.id.textView_activities_count);
      mTextViewContactCount = (TextView) findViewById(R.id.textView_contacts_count);


      final FloatingActionsMenu menu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);

      final FloatingActionButton actionAddActivity = (FloatingActionButton) findViewById(R.id.action_add_activity);
      // Both add buttons cache the displayed lead id under "lead_id" and also pass it as the
      // "customer_id" key, so the started update screen gets the lead id both ways.
      actionAddActivity.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            MetrixPublicCache.instance.addItem("lead_id", mTextViewLeadId.getText().toString());
            //add loose keys into activity
            MetrixActivityHelper.startNewActivity(BusinessLeadPreview.this, BusinessActivityUpdate.class, "customer_id", mTextViewLeadId.getText().toString());            
            
            // The new screen grows in from the top right while this one disappears. The
            // add-contact button below uses the same animation.
            overridePendingTransition(R.anim.grow_from_topright_to_bottomleft,R.anim.disappear);
         }
      });

      final FloatingActionButton actionAddContact = (FloatingActionButton) findViewById(R.id.action_add_contact);
      actionAddContact.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            MetrixPublicCache.instance.addItem("lead_id", mTextViewLeadId.getText().toString());
            //add loose keys into contact
            MetrixActivityHelper.startNewActivity(BusinessLeadPreview.this, BusinessLeadContactUpdate.class, "customer_id", mTextViewLeadId.getText().toString());
            
            overridePendingTransition(R.anim.grow_from_topright_to_bottomleft,R.anim.disappear);
         }
      });
   }



   /**
    * On onStart event
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // Get current Lead name
      mLeadName = MetrixCurrentKeysHelper.getKeyValue("business_lead", "name");
      // The title shows the lead id taken from its bound view, not the mLeadName value read just
      // above.
      setTitle(mTextViewLeadId.getText().toString());

      // Get documents count
      StringBuilder where = new StringBuilder();
      where.append("key_ref").append(" like '");
      where.append("%").append("LEAD_ID").append("=").append(mLeadId).append("^");
      where.append("' AND ");
      where.append("old_doc_rev_rec").append(" = '").append("FALSE").append("'");
      int docCount = MetrixDatabaseManager.getCount("mobile_document_revision", where.toString());
      mTextViewDocCount.setText("(" + docCount + ")");

      // Get contacts count
      StringBuilder whereContactCount = new StringBuilder();
      // For lead L100 the filter is lead_id='L100', which counts every contact row of this lead.
      whereContactCount.append("lead_id").append("='").append(mLeadId).append("'");
      int contactCount = MetrixDatabaseManager.getCount("business_lead_contact", whereContactCount.toString());
      mTextViewContactCount.setText("(" + contactCount + ")");

      // Get activities count
      StringBuilder whereActivityCount = new StringBuilder();
      // For L100 this builds connection_id='L100' AND (connection_type='BUSINESS_LEAD').
      // Activities connected to other object types with the same id are not counted.
      // onActivitiesClick passes the same connection type to the list.
      whereActivityCount.append("connection_id").append("='").append(mLeadId).append("'");
      whereActivityCount.append(" AND (");
      whereActivityCount.append("connection_type").append("='").append("BUSINESS_LEAD").append("'");
      whereActivityCount.append(")");
      int activityCount = MetrixDatabaseManager.getCount("business_activity", whereActivityCount.toString());
      mTextViewActivityCount.setText("(" + activityCount + ")");
   }

   /**
    * Load default values of the business Lead
    */
   @Override
   protected void defaultValues()
   {
      super.defaultValues();

      // Looks up the name in business_representative using the id shown in the main representative
      // view. The result of getFieldStringValue goes straight into the name view.
      mTextViewMainRepName.setText(MetrixDatabaseManager.getFieldStringValue("business_representative", "name", "representative_id='"
            + mTextViewMainRepId.getText().toString() + "'"));
   }

   /**
    * Define OnOptionsItemSelected
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Edit opens the update screen, delete asks for confirmation, and home goes to the lead
      // list. Any other item goes to the superclass.
      switch (item.getItemId())
      {
         case R.id.action_edit:
            onEditAction();
            return true;

         case R.id.action_delete:

            // Nothing is removed here. The dialog only asks, and dialogClickListener receives both
            // the OK and the Cancel click.
            new AlertDialog.Builder(this).setMessage(R.string.business_lead_delete)
                  .setPositiveButton(R.string.action_ok_dialog, dialogClickListener)
                  .setNegativeButton(R.string.action_cancel_dialog, dialogClickListener).show();
            return true;

         // Action bar home button returns to the lead list
         case android.R.id.home:
            // The lead list is started without finishing this screen, unlike onBackPressed, which
            // finishes first.
            MetrixActivityHelper.startNewActivity(this, BusinessLeadList.class);
            overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
            return true;

         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Getting Main Address to View the Address of the Business Lead
    * 
    * @param leadID
    *           - Business Lead ID
    * @return - Main Address ID
    */
   private String getAddressId(String leadID)
   {
      // Stays "" when the lead has no address rows, and defineForm treats that as no address.
      String addressId = "";

      // The same lead filter is used by both queries below.
      String filterByLeadId = "lead_id = '" + leadID + "'";
      // Get default address first
      ArrayList<Hashtable<String, String>> resultAddress = MetrixDatabaseManager
            .getFieldStringValuesList("SELECT address_id FROM business_lead_address WHERE " + filterByLeadId
                  + " AND UPPER(default_address_db) = 'TRUE'");

      // With no row flagged default, the lowest address_id is chosen. For example, rows "2" and
      // "1" with no default give "1".
      if (resultAddress == null || resultAddress.size() == 0)
      {
         // Otherwise, order by address_id
         resultAddress = MetrixDatabaseManager.getFieldStringValuesList("SELECT address_id FROM business_lead_address WHERE "
               + filterByLeadId + " ORDER BY address_id");
      }

      // Guards against both null and empty results, so a lead with no addresses keeps the empty
      // string.
      if (resultAddress != null && resultAddress.size() > 0)
      {
         // First one will be the required one
         addressId = resultAddress.get(0).get("address_id");
      }

      return addressId;
   }

   /**
    * Create and add Table Definitions to Form Definitions
    */
   @Override
   protected void defineForm()
   {
      // Order matters: the lead table is always added first, and the address table only after it.
      ArrayList<MetrixTableDef> tableDefs = new ArrayList<MetrixTableDef>();

      // Define Table Definition for Business_Lead
      MetrixTableDef businessLeadTableDef = new MetrixTableDef("business_lead", MetrixTransactionTypes.SELECT);

      // Define Table Definition for Main_Address of the Business_Lead
      MetrixTableDef mainAddressTableDef = new MetrixTableDef("business_lead_address", MetrixTransactionTypes.SELECT);

      // assign all constraints
      businessLeadTableDef.constraints.add(new MetrixConstraintDef("lead_id", MetrixConstraintOperands.EQUALS, String
            .valueOf(mActivityDef.Keys.get("lead_id")), String.class));

      // define Business Lead fields
      businessLeadTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__obj_id, "obj_id", false, String.class, true, getDisplayText(R.string.ObjId)));
      businessLeadTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__obj_version, "obj_version", false, String.class,
            getDisplayText(R.string.ObjVersion)));
      businessLeadTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__lead_id, "lead_id", true, String.class,
            getDisplayText(R.string.business_lead_id)));
      businessLeadTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__name, "name", true, String.class, getDisplayText(R.string.business_lead_name)));
      // Language and country are shown through lookup lists from IfsEnumeration rather than as
      // plain text. The address country below uses the same country lookup.
      businessLeadTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__default_language, "default_language", false, String.class, IfsEnumeration
            .getSpinnerList("IsoLanguageLookup"), getDisplayText(R.string.business_lead_default_language)));
      businessLeadTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__country, "country", false, String.class, IfsEnumeration
            .getSpinnerList("IsoCountryLookup"), getDisplayText(R.string.business_lead_country)));
      businessLeadTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__main_representative_id, "main_representative_id", false, String.class,
            getDisplayText(R.string.main_representative)));
      businessLeadTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__note, "note", false, String.class, getDisplayText(R.string.Note)));

      // get Lead Id for constraint
      mLeadId = mActivityDef.Keys.get("lead_id");

      // Get Main Address ID with the above constraint
      String sMainAddress = getAddressId(mLeadId);
      // True only for a non-null, non-empty id, so the empty string from getAddressId means no
      // address.
      isAddressAvailable = !MetrixStringHelper.isNullOrEmpty(sMainAddress);// checks and returns true if address id present for lead id

      // assign all the constraints
      mainAddressTableDef.constraints.add(new MetrixConstraintDef("lead_id", MetrixConstraintOperands.EQUALS, String.valueOf(mActivityDef.Keys
            .get("lead_id")), String.class));
      // The lead and address_id constraints together pin the address table to the single row
      // chosen by getAddressId.
      mainAddressTableDef.constraints.add(new MetrixConstraintDef("address_id", MetrixConstraintOperands.EQUALS, sMainAddress, String.class));

      // Column name "lead_id" added for constraint value
      // define Address fields
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__obj_id, "obj_id", false, String.class, true,
            getDisplayText(R.string.ObjId)));
      // The address lead_id column uses the same view id as the lead table's lead_id column, so
      // both tables bind to one lead id field.
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead__lead_id, "lead_id", true, String.class,
            getDisplayText(R.string.business_lead_id)));
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__obj_version, "obj_version", false, String.class,
            getDisplayText(R.string.ObjVersion)));
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__address_id, "address_id", true, String.class,
            getDisplayText(R.string.address_identity)));
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__address1, "address1", true, String.class,
            getDisplayText(R.string.address1)));
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__address2, "address2", false, String.class,
            getDisplayText(R.string.address2)));
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__city, "city", false, String.class,
            getDisplayText(R.string.city)));
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__state, "state", false, String.class,
            getDisplayText(R.string.state)));
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__zip_code, "zip_code", true, String.class,
            getDisplayText(R.string.zip_code)));
      mainAddressTableDef.columns.add(new MetrixColumnDef(R.id.business_lead_address__country, "country", true, String.class, IfsEnumeration
            .getSpinnerList("IsoCountryLookup"), getDisplayText(R.string.business_lead_country)));

      // The lead table is always bound. The address table is bound only when an address exists;
      // otherwise its layout is removed from view with GONE.
      tableDefs.add(businessLeadTableDef);

      if (isAddressAvailable)
      {
         tableDefs.add(mainAddressTableDef);
      }
      else
      {
         findViewById(R.id.businessLeadAddressLayout).setVisibility(View.GONE);
      }

      // mFormDef holds only the table definitions chosen above, so the address section is not
      // bound when no address exists.
      mFormDef = new MetrixFormDef(tableDefs);
   }

   /**
    * On business Lead Delete
    */
   @Override
   protected void onDeleteAction()
   {
      // Builds a delete transaction for business_lead, keyed only by the displayed lead_id.
      MetrixUpdateMessage message = new MetrixUpdateMessage("business_lead", "Delete Business Lead",
            MetrixUpdateMessage.MetrixUpdateMessageTransactionType.Delete);
      message.values.put("lead_id", mTextViewLeadId.getText().toString());

      // The message is saved before the local row is deleted, and it is saved whether or not the
      // local delete succeeds.
      message.save(this, BusinessLeadPreview.class);

      // Deletes only the local business_lead row that matches the displayed lead id.
      boolean success = MetrixDatabaseManager.deleteRow("business_lead", "lead_id" + "='"
            + mTextViewLeadId.getText().toString() + "'");

      // On success the user returns to the lead list. On failure they stay on this screen with an
      // error toast.
      if (success)
      {
         Toast.makeText(this, R.string.business_lead_remove_SUCCESS, Toast.LENGTH_LONG).show();

         this.finish();
         // Both this finish() and startNewActivityAndFinish end this screen before the list shows.
         MetrixActivityHelper.startNewActivityAndFinish(this, BusinessLeadList.class);
         overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
      }
      else
      {
         Toast.makeText(this, R.string.business_lead_remove_ERROR, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * On Update Action
    */
   @Override
   protected void onEditAction()
   {
      try
      {
         HashMap<String, String> keys = new HashMap<String, String>();
         // The key is read from the bound lead id control in mLayout, not from mLeadId.
         keys.put("lead_id", MetrixControlAssistant.getValue(R.id.business_lead__lead_id, mLayout));

         // This screen is finished first, so the update screen replaces it instead of stacking on
         // top.
         this.finish();

         // The static flag is set before the intent is built, so BusinessLeadUpdate opens in edit
         // mode with the UPDATE transaction type.
         BusinessLeadUpdate.isNew = false;
         Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadUpdate.class, MetrixTransactionTypes.UPDATE, keys);
         MetrixActivityHelper.startNewActivity(this, intent);
         overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
      }
      catch (Exception e)
      {
         // Any exception while building or starting the intent is only traced; no message is shown
         // to the user.
         traceError(e);
      }
   }

   /**
    * On BackPressed Event
    */
   @Override
   public void onBackPressed()
   {
      // In design mode the default back behaviour applies and no custom routing happens.
      if (isInDesignMode())
      {
         super.onBackPressed();
      }
      else
      {
         this.finish();

         // Records this screen as the list's last activity before choosing where to go back to.
         BusinessLeadList.lastActivity = this.getClass();

         // zoom.lastActivity decides where back leads. null or any class not handled below goes to
         // the lead list; the two preview classes reopen that preview from zoom.keyValues.
         if (BusinessLeadPreview.zoom.lastActivity == null)
         {
            MetrixActivityHelper.startNewActivity(this, BusinessLeadList.class);
            overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
         }
         else if (BusinessLeadPreview.zoom.lastActivity.equals(BusinessActivityPreview.class))
         {
            // zoom activity keys
            HashMap<String, String> keys = new HashMap<String, String>();
            // For an activity preview, keyValues[0] holds the activity_no. It is also stored as
            // the current key and filter so the preview loads that activity.
            keys.put("activity_no", BusinessLeadPreview.zoom.keyValues[0]);

            MetrixCurrentKeysHelper.setKeyValue("business_activity", "activity_no", BusinessLeadPreview.zoom.keyValues[0]);
            MetrixPublicCache.instance.addItem("activity_no" + "_Filter", "activity_no");

            // Clearing the zoom before leaving means a later back from this screen goes to the
            // lead list, not to the same preview again.
            BusinessLeadPreview.zoom.lastActivity = null;

            // The activity preview is opened with the UPDATE transaction type, while the contact
            // preview below is opened with SELECT.
            Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityPreview.class, MetrixTransactionTypes.UPDATE, keys);

            MetrixActivityHelper.startNewActivity(this, intent);
            overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
         }
         else if (BusinessLeadPreview.zoom.lastActivity.equals(BusinessLeadContactPreview.class))
         {
            // zoom activity keys
            HashMap<String, String> keys = new HashMap<String, String>();
            // For a contact preview, keyValues[0] is lead_id and keyValues[1] is contact_id. Both
            // go into the intent keys, the current keys and the filters.
            keys.put("lead_id", BusinessLeadPreview.zoom.keyValues[0]);
            keys.put("contact_id", BusinessLeadPreview.zoom.keyValues[1]);

            MetrixCurrentKeysHelper.setKeyValue("business_lead_contact", "lead_id", BusinessLeadPreview.zoom.keyValues[0]);
            MetrixCurrentKeysHelper.setKeyValue("business_lead_contact", "contact_id", BusinessLeadPreview.zoom.keyValues[1]);

            MetrixPublicCache.instance.addItem( "lead_id" + "_Filter", "lead_id");
            MetrixPublicCache.instance.addItem( "contact_id" + "_Filter", "contact_id");

            BusinessLeadPreview.zoom.lastActivity = null;

            Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadContactPreview.class, MetrixTransactionTypes.SELECT, keys);

            MetrixActivityHelper.startNewActivity(this, intent);
            overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
         }

         else
         {
            // Any other recorded screen falls back to the lead list.
            MetrixActivityHelper.startNewActivity(this, BusinessLeadList.class);
            overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
         }
      }

   }

   /**
    * Open Map Action
    * 
    * @param view
    *           - Control View
    */
   public void loadMaps(View view)
   {
      TextView businessLeadAddressLine1 = (TextView) findViewById(R.id.business_lead_address__address1);
      TextView businessLeadAddressLine2 = (TextView) findViewById(R.id.business_lead_address__address2);
      TextView businessLeadAddressCity = (TextView) findViewById(R.id.business_lead_address__city);
      TextView businessLeadAddressState = (TextView) findViewById(R.id.business_lead_address__state);
      TextView businessLeadAddressZip = (TextView) findViewById(R.id.business_lead_address__zip_code);
      TextView businessLeadAddressCountry = (TextView) findViewById(R.id.business_lead_address__country);

      String address = crmCompanion.formatAddress(businessLeadAddressLine1.getText().toString(), businessLeadAddressLine2.getText().toString(), businessLeadAddressZip
            .getText().toString(), businessLeadAddressCity.getText().toString(), businessLeadAddressCountry.getText().toString());

      // The formatted address and this activity are handed to openMap to show the location.
      crmCompanion.openMap(address, this);

   }

   /**
    * Document Action
    * 
    * @param view
    *           - Control View
    */
   public void onDocumentsClick(View view)
   {
      // Stores the same LEAD_ID=<id>^ key_ref that onStart counts documents by, so the document
      // list shows the same documents that were counted.
      MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision", "key_ref", "LEAD_ID" + "=" + mLeadId + "^");

      Intent intent = MetrixActivityHelper.createActivityIntent(this, DocAttachmentList.class);
      // The LU name, key reference and translated lead label tell DocAttachmentList which object
      // the documents belong to.
      intent.putExtra("EXTRA_LU_NAME", "BusinessLead");
      intent.putExtra("EXTRA_KEY_REF", "LEAD_ID" + "=" + mLeadId + "^");
      intent.putExtra("EXTRA_LU_TRANSLATABLE", getString(R.string.business_lead));

      MetrixActivityHelper.startNewActivity(this, intent);
      overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
   }

   /**
    * Contact Action 
    * 
    * @param view
    *           - Control View 
    */
   public void onContactsClick(View view)
   {
      // Finishes this screen and records its class so the contact list knows where it came from.
      this.finish();
      BusinessLeadContactList.lastActivity = this.getClass();

      Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessLeadContactList.class);
      // The contact list gets the lead id as the "leadId" extra, the same value onStart counted
      // contacts for.
      intent.putExtra("leadId", mLeadId);

      MetrixActivityHelper.startNewActivity(this, intent);
      overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
   }

   /**
    * Activity Action 
    * 
    * @param view
    *           - Control View 
    */
   public void onActivitiesClick(View view)
   {
      // Like onContactsClick, this screen is finished and recorded as the activity list's last
      // activity.
      this.finish();
      BusinessActivityList.lastActivity = this.getClass();

      Intent intent = MetrixActivityHelper.createActivityIntent(this, BusinessActivityList.class);
      intent.putExtra("leadId", mLeadId);
      // The BUSINESS_LEAD connection type matches the filter onStart uses to count activities.
      intent.putExtra("ConnectionType", "BUSINESS_LEAD");

      MetrixActivityHelper.startNewActivity(this, intent);
      overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
   }

   /**
    * Expand or collapse the sections 
    * 1. overview
    * 2. address  
    * 
    * @param view
    *           - Control View
    */
   public void onExpanderClick(View view)
   {
      ImageView expanderIconGeneral = (ImageView) findViewById(R.id.expanderBusinessLeadGeneral);
      ImageView expanderIconAddress = (ImageView) findViewById(R.id.expanderAddress);

      // Only the general and address header rows are handled. Clicks from any other view do
      // nothing.
      switch (view.getId())
      {
         case R.id.businessLeadGeneralRow:
            if (businessLeadGeneralRowExpanded)
            {
               collapse(findViewById(R.id.business_lead_detail__section_1));
               // Each separator row collapses and expands together with its section, so no stray
               // divider is left showing.
               collapse(findViewById(R.id.tblrowSeperator1));
               expanderIconGeneral.setImageResource(R.drawable.ic_action_expand);
            }
            else
            {
               expand(findViewById(R.id.business_lead_detail__section_1));
               expand(findViewById(R.id.tblrowSeperator1));
               expanderIconGeneral.setImageResource(R.drawable.ic_action_collapse);
            }

            // The flag flips after the change, so the next click reverses it.
            businessLeadGeneralRowExpanded = !businessLeadGeneralRowExpanded;
            break;

         case R.id.businessLeadAddressRow:
            if (businessLeadAddressRowExpanded)
            {
               collapse(findViewById(R.id.business_lead_detail__section_2));
               collapse(findViewById(R.id.tblrowSeperator3));
               expanderIconAddress.setImageResource(R.drawable.ic_action_expand);
            }
            else
            {
               expand(findViewById(R.id.business_lead_detail__section_2));
               expand(findViewById(R.id.tblrowSeperator3));
               expanderIconAddress.setImageResource(R.drawable.ic_action_collapse);
            }
            // The address flag flips the same way as the general flag, independently of it.
            businessLeadAddressRowExpanded = !businessLeadAddressRowExpanded;
            break;
      }

   }

   
}
