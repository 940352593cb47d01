/*
 * Runs the screen that attaches a local file to a business object as a new document, or as a new
 * revision of an existing one, and inserts a mobile_document_revision row for it. The intent
 * extras and activity keys pick the mode: setFieldVisibilityAndTitle sets addNewRevision, and
 * defaultValues, validateAndSave and setFileTypeForChosenFile then branch on it. A file comes from
 * one of two sources. The system picker returns a content URI, which the getRealPath family turns
 * into a filesystem path; the camera writes to a path placed in txtFilePath before it is launched.
 * Choosing a file sets its type from edm_application, defaults the title and shows a preview. On
 * accept, validateAndSave fills generated keys, copies the file into the upload folder, saves the
 * form through MetrixUpdateManager and flags the document for upload.
 */
package com.draterio.crm.doc_man;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.crm.R;
import com.draterio.crm.crmcompanion.CrmCompanionUtils;
import com.draterio.crm.crmcompanion.CrmObjectUpdate;
import com.draterio.fndmob.android.designer.DesignerEditField;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.services.InnerTranslatableCodeRefException;
import com.draterio.fndmob.android.system.Lookup;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixLookupFormat;
import com.dorravo.architecture.constants.MetrixRelationOperands;
import com.dorravo.architecture.constants.MetrixSaveResult;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixLookupColumnDef;
import com.dorravo.architecture.metadata.MetrixLookupDef;
import com.dorravo.architecture.metadata.MetrixLookupFilterDef;
import com.dorravo.architecture.metadata.MetrixRelationDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * This class defines the activity for new document attach in Mobile.
 */
public class AttachDocument extends CrmObjectUpdate {

    /**
     * Path segments recognised by getDocumentId: a document URI has the form document/<id> and a
     * tree URI has the form tree/<tree id>/document/<id>.
     */
    private static final String PATH_DOCUMENT = "document";
    private static final String PATH_TREE = "tree";

    /**
     * Request codes that onActivityResult routes to the picker and camera handlers; any other
     * request code falls through to the superclass.
     */
    private static final int ACTION_PICKFILE = 10;
    private static final int ACTION_TAKEPICTURE = 11;
    private static final String KEY_PREFIX = "C_";
    private static final String F1_KEY_REF = "f1_key_ref";

    /**
     * Same key string as the platform's Intent.EXTRA_LOCAL_ONLY; launchAttachFileOption sets it to
     * true so the picker offers only content already on the device.
     */
    public static final String EXTRA_LOCAL_ONLY = "android.intent.extra.LOCAL_ONLY";

    /**
     * Bundle keys that onCreate reads back from savedInstanceState; because the checks are
     * chained, only the first key found is restored, tested in the order class, title, path.
     */
    private static final String KEY_INSTANCE_FILEPATH = "ATT_DOC_PATH";
    private static final String KEY_INSTANCE_DOCCLASS = "ATT_DOC_CLASS";
    private static final String KEY_INSTANCE_DOCTITLE = "ATT_DOC_TITLE";
	
    /**
     * Intent extra keys. onCreate reads the LU name, key ref, revision, title, translatable LU
     * text and target page from them, and a target page of ATTACH_NEW_REV switches the screen to
     * new-revision mode.
     */
    public final static String EXTRA_LU_NAME = "EXTRA_LU_NAME";
	public final static String EXTRA_KEY_REF = "EXTRA_KEY_REF";
	public final static String EXTRA_DOC_CLASS = "EXTRA_DOC_CLASS";
	public final static String EXTRA_DOC_NO = "EXTRA_DOC_NO";
	public final static String EXTRA_DOC_SHEET = "EXTRA_DOC_SHEET";
	public final static String EXTRA_DOC_REV = "EXTRA_DOC_REV";
	public final static String EXTRA_LU_TRANSLATABLE = "EXTRA_LU_TRANSLATABLE";
	public final static String EXTRA_TARGET_PAGE = "EXTRA_TARGET_PAGE";
	public final static String EXTRA_DOC_TITLE = "EXTRA_DOC_TITLE";
	
    private TextView txtFilePath;
    /**
     * True while the general section is shown; onExpanderClick collapses or expands according to
     * the current value and then flips it.
     */
    Boolean attachdocumentRowExpanded = true;
	private DesignerEditField editTextTitle;
	private ImageView imageFilePreview;
	private TextView txtLuName;
	private TextView txtKeyRef;
	private TextView txtDocClass;
	private TextView txtDocNo;
	private TextView txtDocSheet;
	private TextView txtDocRev;
	private TextView txtDocRevText;
	private TextView txtFileNo;
	private TextView txtF1KeyRef;
	private TextView mTitle;
	private ViewGroup mNewRevLayout;
	private ViewGroup mRevTextLayout;
	private ViewGroup mOldRevLayout;
	private TextView txtOldDocRev;

    /**
     * luName and keyRef identify the object the document is attached to. When the intent lacks
     * either of them, onCreate falls back to the values kept by MetrixCurrentKeysHelper.
     */
    private String luName ="";
    private String keyRef ="";
    private String docClass="";
    private String docNo = "";
    private String docSheet= "";
    /**
     * Filled from the activity keys. When oldDocNo is empty, validateAndSave writes docNo and
     * docSheet into the old_doc_no and old_doc_sheet columns instead.
     */
    private String oldDocNo = "";
    private String oldDocSheet ="";
    
    /**
     * Revision of the document being replaced in new-revision mode; setDefaultsNewDocRev derives
     * the suggested next revision from it.
     */
    private String docRev ="";
    private String luDescription="";
    private String targetPage = "";
    /**
     * Mode flag that holds the text TRUE or FALSE once setFieldVisibilityAndTitle has run; until
     * then it is empty.
     */
    private String addNewRevision = "";
    private String docTitle = "";
    
    private boolean modifyRecord =false;
    /**
     * Path shown before the camera was launched, kept so that a cancelled capture can put it back.
     */
    private String previousFilePath = null;
    
	//Called when an activity is first instantiated
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Only these values come from the extras; the document class, number and sheet below come
		// from mActivityDef.Keys instead.
		luName = getIntent().getStringExtra(EXTRA_LU_NAME);
		keyRef = getIntent().getStringExtra(EXTRA_KEY_REF);
		docRev = getIntent().getStringExtra(EXTRA_DOC_REV);
		docTitle = getIntent().getStringExtra(EXTRA_DOC_TITLE);
		
		// Records this class in the static DocAttachmentList.lastActivity, which is shared with
		// that class.
		DocAttachmentList.lastActivity = this.getClass();
		
		if (mActivityDef != null && mActivityDef.Keys != null)
		{
			docClass = mActivityDef.Keys.get("doc_class");
			docNo = mActivityDef.Keys.get("doc_no");
			docSheet = mActivityDef.Keys.get("doc_sheet");
			oldDocNo = mActivityDef.Keys.get("old_doc_no");
			oldDocSheet = mActivityDef.Keys.get("old_doc_sheet");
		}
		
		// Runs before the current-keys fallback. When a doc_no key is present and a stored
		// revision row has that number, that row's lu_name replaces the one from the intent.
		setLuNameForNewRec(luName, docNo);

		luDescription = getIntent().getStringExtra(EXTRA_LU_TRANSLATABLE);
		targetPage = getIntent().getStringExtra(EXTRA_TARGET_PAGE);
		
		// When both values arrive, they are stored as the current keys of
		// mobile_document_revision. Otherwise both are read back from that store, so a screen
		// opened again without extras still knows its object.
		if (!(MetrixStringHelper.isNullOrEmpty(luName))
				&& !(MetrixStringHelper.isNullOrEmpty(keyRef))) {
			MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision",
					"lu_name", luName);
			MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision",
					"key_ref", keyRef);
		} else {

			luName = MetrixCurrentKeysHelper.getKeyValue(
					"mobile_document_revision", "lu_name");
			keyRef = MetrixCurrentKeysHelper.getKeyValue(
					"mobile_document_revision", "key_ref");
		}

		// Saved fields are restored and the mode is set up only when both values are known.
		// Without them addNewRevision stays empty and a toast says that both must be defined.
		if (!(MetrixStringHelper.isNullOrEmpty(luName))
				&& !(MetrixStringHelper.isNullOrEmpty(keyRef))) {

			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey(KEY_INSTANCE_DOCCLASS)) {
					txtDocClass.setText(savedInstanceState
							.getString(KEY_INSTANCE_DOCCLASS));
				} else if (savedInstanceState.containsKey(KEY_INSTANCE_DOCTITLE)) {
					editTextTitle
							.setText(savedInstanceState.getString(KEY_INSTANCE_DOCTITLE));
				} else if (savedInstanceState.containsKey(KEY_INSTANCE_FILEPATH)) {
					txtFilePath.setText(savedInstanceState
							.getString(KEY_INSTANCE_FILEPATH));
				}
			}
			// Must run before anything that reads addNewRevision, because it is the only place
			// that sets that flag.
			setFieldVisibilityAndTitle();
		} else {
			Toast.makeText(this, R.string.luname_and_keyref_mustbe_defined,
					Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    protected int getLayoutResourceId() {
        return (R.layout.attach_document);
    }
    
    @Override
    protected void initializeLayout() {

		// mLayout is the root view in which MetrixControlAssistant and the form save look up field
		// values by id.
		mLayout = (ViewGroup) this.findViewById(R.id.table_layout);
		DocumentSyncService.formatKeyRefByCommaSeparation( keyRef);
		
        txtFilePath = (TextView) findViewById(R.id.attach_document__file_path);
        editTextTitle = (DesignerEditField) findViewById(R.id.attach_document__doc_title);

        txtLuName = (TextView) findViewById(R.id.attach_document__lu_name);
        txtKeyRef = (TextView) findViewById(R.id.attach_document__key_ref);
        txtDocClass = (TextView) findViewById(R.id.attach_document__doc_class);
        // The doc class field opens the class lookup when clicked, as the two attach buttons open
        // their sources; onClick routes all three by view id.
        txtDocClass.setOnClickListener(this);
        txtDocNo = (TextView) findViewById(R.id.attach_document__doc_no);
        txtDocRev = (TextView) findViewById(R.id.attach_document__doc_rev);
        txtDocRevText = (TextView) findViewById(R.id.attach_document__doc_rev_text);
        txtF1KeyRef = (TextView) findViewById(R.id.attach_document_f1KeyRef);
        mTitle= (TextView) findViewById(R.id.attach_document_f1KeyRef);
        txtOldDocRev = (TextView) findViewById(R.id.attach_document__old_doc_rev);
        txtDocSheet = (TextView) findViewById(R.id.attach_document__doc_sheet);
        txtFileNo = (TextView) findViewById(R.id.attach_document__file_no);
        imageFilePreview = (ImageView)findViewById(R.id.file_preview);
        Button btnAttachFile = (Button) this.findViewById(R.id.attach_document_btn_file);
        Button btnTakePhoto = (Button) this.findViewById(R.id.attach_document_btn_camera);
        
        btnAttachFile.setOnClickListener(this);
        btnTakePhoto.setOnClickListener(this);
        
    }

    @Override
    public void onStart() {

    	super.onStart();
		CrmCompanionUtils.hideSoftKeyboard(this);
   
    }

    @Override
    protected void defaultValues() {
    	
    	super.defaultValues();
    	Cursor cursor = null;
		StringBuilder rawSqlBuilder = new StringBuilder("");

    	Boolean defDocClassFound = false;
    	
    	// New-revision mode copies the old document's class, revision and title, clears the path
    	// and the revision text, and suggests the next revision number.
    	if (!(MetrixStringHelper.isNullOrEmpty(addNewRevision)) && addNewRevision.equals("TRUE"))
    	{
    		setTitle(R.string.AttachDocumentRevision);
    		
    		try
    		{
    			if (!(MetrixStringHelper
						.isNullOrEmpty(docClass))) {
					txtDocClass
							.setText(docClass);
				}
    			if (!(MetrixStringHelper
						.isNullOrEmpty(docRev))) {
					txtOldDocRev
							.setText(docRev);
				}
    			txtFilePath.setText("");
        		setDefaultsNewDocRev();
        		
        		if (!(MetrixStringHelper
						.isNullOrEmpty(docTitle))) {
        			editTextTitle
                    .setText(docTitle);
				}
        		
        		txtDocRevText.setText("");
        		
    			// Fetches the class name so the doc_name field is filled. escapeSql doubles single
    			// quotes, so a class O'X is searched for as 'O''X'.
    			String sql = rawSqlBuilder.append("select ").append("doc_class").append(", ").append("doc_name").append(" from ").append("mobile_doc_class").append(" where ").append("doc_class").append("= ").append("'" + escapeSql(this.docClass) + "'").toString();
        		cursor = MetrixDatabaseManager.rawQuery(sql, null);
        		
        		if(cursor != null && cursor.moveToFirst()){
    					String defDocName = cursor.getString(cursor.getColumnIndex("doc_name"));
    	    			if (defDocName != null) MetrixControlAssistant.setValue(findViewById(R.id.attach_document__doc_name), defDocName);
    				}
        	}
        	catch (Exception ex) {
    			
    			ex.printStackTrace();
    			LogManager.getInstance().error(ex);
    		}
        	finally
        	{
        		if (cursor != null) cursor.close();
        	}
	
    	}
		else
		{
			// New-document mode pre-selects the class flagged both new_in_mobile and
			// mobile_default; if several classes match, the first row returned is used.
			setTitle(R.string.AttachNewDocument);
			
	    	try
	    	{
				rawSqlBuilder.append("select ").append("doc_class").append(", ").append("doc_name");
				rawSqlBuilder.append(" from ").append("mobile_doc_class").append(" where ").append("new_in_mobile").append(" = ").append("'TRUE'").append(" AND ").append("mobile_default");
				rawSqlBuilder.append(" = ").append("'TRUE'");
	    		
	    		cursor = MetrixDatabaseManager.rawQuery(rawSqlBuilder.toString(), null);
		
				if(cursor != null && cursor.moveToFirst()){
					
					String defDocClass = cursor.getString(cursor.getColumnIndex("doc_class"));
					String defDocName = cursor.getString(cursor.getColumnIndex("doc_name"));
				
					if(defDocClass != null){
						defDocClassFound = true;
						MetrixControlAssistant.setValue(txtDocClass, defDocClass);
						MetrixControlAssistant.setValue(findViewById(R.id.attach_document__doc_name), defDocName);
					}
				}
	    	}
	    	catch (Exception ex) {
	    		
	    		ex.printStackTrace();
	    		LogManager.getInstance().error(ex);
	    	}
			finally
			{
				// Clears the class field when the query returned a cursor but no usable default.
				// When the query itself returned null, the field is left as it was.
				try {

					if(cursor != null) 
					{
						if(!defDocClassFound)
						{
							MetrixControlAssistant.setValue(txtDocClass, null);
							
						}
						cursor.close();
					}
				} catch (Exception e) {
					LogManager.getInstance().error(e);
				}
			}
		}
    }
    
    @Override
    protected void defineForm() {
    	
        ArrayList<MetrixTableDef> tableDefs = new ArrayList<MetrixTableDef>();
    	
    	// The revision row is inserted from the mapped views; each column takes its value from the
    	// view with the given id inside mLayout.
    	MetrixTableDef mobileDocumentRevisionDef = new MetrixTableDef("mobile_document_revision", MetrixTransactionTypes.INSERT );
    	
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__obj_id, "obj_id", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__obj_version, "obj_version", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__lu_name, "lu_name", true, String.class, true, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__key_ref, "key_ref", true, String.class, true, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__doc_class, "doc_class", true, String.class, true, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__doc_no, "doc_no", true, String.class, true, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__doc_sheet, "doc_sheet", true, String.class, true, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__doc_rev, "doc_rev", true, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__doc_title, "title", true, String.class, false, ""));
    	
    	// file_name is bound to the path view; validateAndSave cuts that view down to the bare
    	// file name just before the save.
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__file_path, "file_name", true, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__file_type, "file_type", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__file_no, "file_no", false, Double.class, false, ""));
    	
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__old_doc_rev, "old_doc_rev", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__doc_rev_text, "doc_rev_text", true, String.class, getDisplayText(R.string.DocRevisionText) ));

    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document_txtClientUniqueId, "cli_uni_id", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document_f1KeyRef, "f1_key_ref", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__old_doc_no, "old_doc_no", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__old_doc_sheet, "old_doc_sheet", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__old_doc_rev_rec, "old_doc_rev_rec", false, String.class, false, ""));
    	mobileDocumentRevisionDef.columns.add(new MetrixColumnDef(R.id.attach_document__new_doc_rev_added, "new_doc_rev_added", false, String.class, false, ""));
    	
    	// Read-only joins: edm_application is joined on file_type to show its description, and
    	// mobile_doc_class is left-outer-joined on doc_class to show the class name.
    	MetrixTableDef edmTab = new MetrixTableDef("edm_application", MetrixTransactionTypes.SELECT );
    	edmTab.columns.add(new MetrixColumnDef(R.id.attach_document__file_type, "description", false, String.class, false, ""));
    	MetrixRelationDef edmRelationDef = new MetrixRelationDef("mobile_document_revision", "mobile_document_revision.file_type", "edm_application.file_type", MetrixRelationOperands.EQUALS);
    	edmTab.relations.add(edmRelationDef);
    	
    	MetrixTableDef docClassTab = new MetrixTableDef("mobile_doc_class", MetrixTransactionTypes.SELECT );
    	docClassTab.columns.add(new MetrixColumnDef(R.id.attach_document__doc_name, "doc_name", false, String.class, false, ""));
    	MetrixRelationDef docClassRelationDef = new MetrixRelationDef("mobile_document_revision", "doc_class", "doc_class", MetrixRelationOperands.LEFT_OUTER);
    	docClassTab.relations.add(docClassRelationDef);
    	
    	tableDefs.add(mobileDocumentRevisionDef);
    	tableDefs.add(edmTab);
    	tableDefs.add(docClassTab);
    	
    	mFormDef = new MetrixFormDef(tableDefs);
    	
    }
   
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        
	        case R.id.attach_document_btn_file:
	        	launchAttachFileOption();
	            break;
	            
	        case R.id.attach_document_btn_camera:
	        	launchAttachFromCameraOption();
	            break;
	            
	        case R.id.attach_document__doc_class:
	            lookupDocClass();
	            break;   	
	            
	        // Any other clicked view is passed on to the superclass.
	        default:
	        	super.onClick(v);
	        	break;
        }
    }
    
    @Override
    protected void onAcceptAction() {

    	// The screen closes only when validation, the file copy and the save all succeed;
    	// otherwise it stays open with the full path restored.
    	if(validateAndSave()){			
			finish();
		}
    }
    
    @Override
	protected void onCancelAction(){
		
		finish();
    	overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
	}
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	switch(requestCode)
        {        	
            case ACTION_PICKFILE:
                
            	// A cancelled pick still reaches the handler, which does nothing unless the result
            	// is OK.
            	boolean hasAttachedFile = resultCode == RESULT_OK;
            	handleFilePickerResult(data, hasAttachedFile);
            	break;
            	
            	
            case ACTION_TAKEPICTURE:
            	
            	// The camera result carries no path; the handler uses the path written into
            	// txtFilePath before the camera was launched.
            	boolean hasTakenPhoto = resultCode == RESULT_OK;
            	handleCameraCaptureResult(data, hasTakenPhoto);
            	break;
            	
            	
            	default:
            		
            		// Request codes other than the two above, including
            		// MobileGlobal.GET_LOOKUP_RESULT used by lookupDocClass, go to the superclass.
            		super.onActivityResult(requestCode, resultCode, data);
                break;    
                
        }
        
    }

    private void setFieldVisibilityAndTitle() {
    	
		mNewRevLayout = (ViewGroup) this.findViewById(R.id.attach_document_newdocrev_layout);
		mRevTextLayout = (ViewGroup) this.findViewById(R.id.attach_document_newrevtext_layout);
		mOldRevLayout = (ViewGroup) this.findViewById(R.id.attach_document_olddocrev_layout);

		String oldRev = docRev;
		// ATTACH_NEW_REV shows the new-revision and revision-text rows. It also makes the title,
		// old revision and class non-focusable, so they keep the values of the document being
		// revised.
		if (!(MetrixStringHelper.isNullOrEmpty(targetPage))
				&& targetPage.equals("ATTACH_NEW_REV")) {
			mNewRevLayout.setVisibility(View.VISIBLE);
			mRevTextLayout.setVisibility(View.VISIBLE);
			
			editTextTitle.setFocusable(false);
			txtOldDocRev.setFocusable(false);
			txtDocClass.setFocusable(false);

			addNewRevision = "TRUE";
			// Revisions that start with a dash have the form of the temporary keys that
			// generatePartialKeys creates when a class has no first revision, for example
			// -7890123. The old-revision row is hidden for them.
			if (!(MetrixStringHelper.isNullOrEmpty(oldRev))
					&& oldRev.startsWith("-")) {
				mOldRevLayout.setVisibility(View.GONE);
			}
		} else {
			mNewRevLayout.setVisibility(View.GONE);
			mRevTextLayout.setVisibility(View.GONE);
			mOldRevLayout.setVisibility(View.GONE);

			addNewRevision = "FALSE";
		}
	}
    
    private void lookupDocClass() {
    	
    	MetrixLookupDef lookupDef = new MetrixLookupDef("mobile_doc_class");
    	// Writes the chosen row's doc_class and doc_name back into the views with these two ids.
    	lookupDef.columnNames.add(new MetrixLookupColumnDef("mobile_doc_class.doc_class", R.id.attach_document__doc_class));		
    	lookupDef.columnNames.add(new MetrixLookupColumnDef("mobile_doc_class.doc_name", R.id.attach_document__doc_name));
    	lookupDef.title = MetrixStringHelper.formatLookupTitle(this, R.string.LookupHelpA, R.string.DocumentClass);	
    	lookupDef.format = MetrixLookupFormat.OneColumnTwoRows;
    	
    	// Offers only classes flagged new_in_mobile, the same flag the default class in
    	// defaultValues must have.
    	lookupDef.filters.add(new MetrixLookupFilterDef("new_in_mobile", "=", "TRUE"));
    	
    	Intent i = MetrixActivityHelper.createActivityIntent(this, Lookup.class);
    	// The Lookup activity gets its definition and target layout through MetrixPublicCache
    	// rather than through the intent, so both items are added before it starts.
    	MetrixPublicCache.instance.addItem("lookupDef", lookupDef);
    	MetrixPublicCache.instance.addItem("lookupParentLayout", mLayout);
    	
    	startActivityForResult(i, MobileGlobal.GET_LOOKUP_RESULT);
   }
    
    private boolean validateAndSave() {
    	
    	boolean success = true;
        // A single client id fills the cli_uni_id column and also names the upload copy of the
        // file, which links the row to its file.
        String clId = generateClientUniqueId();
        try {
			MetrixControlAssistant.setValue(txtLuName, luName);
			MetrixControlAssistant.setValue(txtKeyRef, keyRef);
			// Fills doc_no, doc_sheet and file_no, and doc_rev for new documents. It reads the
			// class from the form, so it must run after a class has been chosen.
			generatePartialKeys();
			MetrixControlAssistant.setValue(R.id.attach_document_txtClientUniqueId, mLayout, clId);
			MetrixControlAssistant.setValue(R.id.attach_document__file_no, mLayout, "0");
			
			// For a first revision, the old document number and sheet are the same as the current
			// ones.
			if (MetrixStringHelper.isNullOrEmpty(oldDocNo)) {
				MetrixControlAssistant.setValue(R.id.attach_document__old_doc_no, mLayout, docNo);
				MetrixControlAssistant.setValue(R.id.attach_document__old_doc_sheet, mLayout, docSheet);

			} else {
				MetrixControlAssistant.setValue(R.id.attach_document__old_doc_no, mLayout, oldDocNo);
				MetrixControlAssistant.setValue(R.id.attach_document__old_doc_sheet, mLayout, oldDocSheet);
			}
			MetrixControlAssistant.setValue(R.id.attach_document__old_doc_rev_rec, mLayout, "FALSE");
			// f1_key_ref joins the LU name and the key ref with a colon; for example, A and B give
			// A:B.
			MetrixControlAssistant.setValue(txtF1KeyRef, luName + ":" + keyRef);
			
			if (addNewRevision.equals("FALSE")) {
				MetrixControlAssistant.setValue(txtDocRevText, " ");
				MetrixControlAssistant.setValue(R.id.attach_document__new_doc_rev_added, mLayout, "FALSE");
			} else {
				MetrixControlAssistant.setValue(R.id.attach_document__new_doc_rev_added, mLayout, "TRUE");
			}
		} catch (Exception ex) {
			success = false;
			Toast.makeText(this, getString(R.string.FailedToLoadDefaultValues), Toast.LENGTH_LONG).show();
			LogManager.getInstance().error(ex);
		}
    	
    	if (success) {
    		
	    	// filePath keeps the full path for the copy and for restoring the view. The view
	    	// itself is cut to the text after the last separator, so /sdcard/Download/a.pdf
	    	// becomes a.pdf, because file_name is saved from that view.
	    	String filePath = txtFilePath.getText().toString();  
	    		
	    	if (MetrixStringHelper.isNullOrEmpty(filePath)) {
				Toast.makeText(this, R.string.NoFileError, Toast.LENGTH_LONG).show();
				success = false;
			}
			
	    	try {
				int indexpath = filePath.lastIndexOf(File.separatorChar);
				MetrixControlAssistant.setValue(txtFilePath, filePath.substring(indexpath + 1));
			} catch (Exception e) {
				txtFilePath.setText("");
			}

			// A new revision must differ from the old one; with an old revision A3 and a new
			// revision A3, the save is refused.
			if (addNewRevision.equals("TRUE") && txtOldDocRev.getText().toString().equals(txtDocRev.getText().toString())) {
				Toast.makeText(this, R.string.DocRevisionError, Toast.LENGTH_LONG).show();
				success = false;
			}
			
			if (txtDocClass.length() > 0) {

				// New documents may not use a class whose number generator is ADVANCED; revisions
				// skip this check.
				if (addNewRevision.equals("FALSE")) {

					String numberGen = MetrixDatabaseManager.getFieldStringValue("mobile_doc_class", "number_generator", "doc_class" + " ='" + escapeSql(txtDocClass.getText().toString()) + "'");

					if (!MetrixStringHelper.isNullOrEmpty(numberGen)) {

						if (numberGen.equals("ADVANCED")) {
							Toast.makeText(this, R.string.DocNumberGenError, Toast.LENGTH_LONG).show();
							success = false;
						}
					}
				}

				if(success){
					
					File f = null;
					try
					{
						// The upload path is derived from the client id. DocumentSyncService may
						// throw a translatable exception, whose localized message is then shown as
						// a toast.
						f = new File(DocumentSyncService.getUploadFileSavePath(clId));
					}
					catch(InnerTranslatableCodeRefException codeRefEx)
					{
						Toast.makeText(this, codeRefEx.getMessage(this), Toast.LENGTH_LONG).show();
						success = false;
					}
					catch(Exception ex)
					{
						Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
						success = false;
					}
									
					if (success) {
						try {
							// The file is copied before the row is saved, so a failed copy leaves
							// no row behind.
							DocumentSyncService.copyFileToDesinationFolder(filePath, f.getPath());
						} catch (IOException e) {
							Toast.makeText(this, getString(R.string.FailedCopyAttachmentError), Toast.LENGTH_LONG).show();
							LogManager.getInstance().error(e);
							e.printStackTrace();
							success = false;
						}
					}
				}

			} else {
				Toast.makeText(this, getString(R.string.DocumentClassMustBeSpecified), Toast.LENGTH_LONG).show();
				success = false;
			}
			

			if (success) {
				
				// The save goes ahead only when checkRequiredFields returns false.
				boolean isRequiredLeft = checkRequiredFields(mFormDef, mLayout);
				
				if (!isRequiredLeft) {
					MetrixSaveResult result = MetrixUpdateManager.update(this, mLayout, mFormDef,
							new MetrixTransaction(), false, null, false, "Mobile Document Revision");
					
					if (result == MetrixSaveResult.SUCCESSFUL) {
					// After a successful insert, the document is marked for upload. It is
					// identified by the class, number, sheet and revision read back from the form.
					DocumentSyncService.setUploadRequired(
							this, 
							MetrixControlAssistant.getValue(R.id.attach_document__doc_class, mLayout),
							MetrixControlAssistant.getValue(R.id.attach_document__doc_no, mLayout),
							MetrixControlAssistant.getValue(R.id.attach_document__doc_sheet, mLayout),
							MetrixControlAssistant.getValue(R.id.attach_document__doc_rev, mLayout));
					
					if (addNewRevision.equals("TRUE"))
					{
					// In revision mode the old revision is updated as well. It is identified by
					// the original docNo and docSheet, not by the generated values in the form.
					DocumentSyncService.updateOldRevision(this,
							MetrixControlAssistant.getValue(
									R.id.attach_document__doc_class, mLayout),
							docNo, docSheet, txtOldDocRev.getText().toString());
					}
					}
					
					if (result == MetrixSaveResult.SUCCESSFUL) 
					{
						success = true;
					} 
					else {
						success = false;
					}
				} 
				else {
					success = false;
				}
			}

			// On any failure the full path is put back into the view, so a retry copies the same
			// file.
			if (!success) {
				try {
					MetrixControlAssistant.setValue(txtFilePath, filePath);
				} 
				catch (Exception ex) {
					LogManager.getInstance().error(ex);
				}
			}
    	}
		return success;
    }
	
	private void launchAttachFileOption() {
		
		Intent intent = new Intent();
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(EXTRA_LOCAL_ONLY, true);		
		intent.setAction(Intent.ACTION_GET_CONTENT);
		
		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.PickFileFromSystem)), ACTION_PICKFILE);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, getString(R.string.ErrorLaunchingPickApp), Toast.LENGTH_LONG).show();
		}
	}

	private void launchAttachFromCameraOption() {
		
		try {

    		// Photos go to an IFSDocs folder under the public Pictures directory, which is created
    		// on first use; a failed mkdirs aborts the launch and shows the toast below.
    		File f = new File( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "IFSDocs");
    		if( !f.exists() ) {
    		    
    			if( !f.mkdirs() )
    				throw new Exception(getString(R.string.FailedCreatingDirectoryStorePics));
    		
    		}
    		
    		File imageFile = new File(f.getPath() + File.separator + "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
    		
    		// FileProvider turns the file into a content URI that the camera app may write to. The
    		// authority must match a provider declared for the app, or getUriForFile throws and
    		// the toast is shown.
    		Uri outputFileUri = FileProvider.getUriForFile(this, "com.draterio.crm.crmcompanion.camerafileprovider", imageFile);
    		
			Intent i =  new Intent("android.media.action.IMAGE_CAPTURE");
			i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri); 		
			
			// The target path is shown before the camera starts because the capture result carries
			// no path; the old path is kept so that a cancel can restore it.
			previousFilePath = txtFilePath.getText().toString();
			MetrixControlAssistant.setValue(txtFilePath, imageFile.getPath());
			startActivityForResult(Intent.createChooser(i, getString(R.string.TakePicture)), ACTION_TAKEPICTURE );
    	
		} catch (Exception ex) {
			Toast.makeText(this, getString(R.string.CouldNotLaunchCamera), Toast.LENGTH_LONG).show();
			LogManager.getInstance().error(ex.getMessage());
		}
	}

	private void setLuNameForNewRec(String inLuName, String docNo) {

		if (!(MetrixStringHelper.isNullOrEmpty(docNo))) {

			// Looks up the LU name stored with this document number; for example, a doc_no 100
			// stored under lu X makes luName X. When no row matches, luName keeps its value.
			String oldRecordLu = MetrixDatabaseManager.getFieldStringValue(
					"mobile_document_revision", "lu_name", "doc_no" + " ='"
							+ escapeSql(docNo) + "'");
			if (!MetrixStringHelper.isNullOrEmpty(oldRecordLu)) {
				luName = oldRecordLu;

			}
		}

	}
    
	private void handleFilePickerResult(Intent data, boolean isResultOk) {
		
		if(isResultOk)
		{
			//The returned intent will be the uri for the content that was chosen by user.
			Uri selectedFile = data.getData();
			// fPath stays null when the URI is missing, when resolving it throws (the error is
			// logged) or when no path is found, and each of these cases ends in the same toast.
			String fPath = null;
			boolean success = true;
			if(selectedFile == null)
			{
				success = false;
			}
			else
			{/*chose uri ok*/
				try
				{
					fPath = getRealPath(selectedFile);
				}
				catch (Exception e) 
				{
					LogManager.getInstance().error(e);				
				}
			}
			if(fPath == null)
			{
				success = false;
			}
			else
			{
				//all is well and good.
				txtFilePath.setText(fPath);
			}
			if(!success)
			{
				Toast.makeText(this, "Was not able to successfully attach chosen file. Error details logged.", Toast.LENGTH_LONG).show();
			}
			else
			{/*all went well;*/
				// Resolving succeeded, so the file type, default title and preview are set from
				// the path.
				setFileTypeForChosenFile(txtFilePath.getText().toString());
			}
		}
	}
	
	public String getRealPath(Uri fileUri) {
		
		// Chooses the resolver by platform level. Below 19 the URI is queried directly for its
		// DATA column; from 19 on, document provider URIs are also handled.
		String realPath;
		// SDK < API11
		if (Build.VERSION.SDK_INT < 11)
			realPath = getRealPathFromURI_API11to18(fileUri);

		// SDK >= 11 && SDK < 19
		else if (Build.VERSION.SDK_INT < 19)
			realPath = getRealPathFromURI_API11to18(fileUri);

		// SDK >= 19 (Android 4.4)
		else
			realPath = getRealPathFromURI_API19(fileUri);

		return realPath;
	}
	
	@SuppressLint("NewApi")
	public String getRealPathFromURI_API11to18(Uri contentUri) {
		
		// Queries the provider for the DATA column of the URI and returns the first row's value,
		// or null when no cursor comes back. A provider without that column makes
		// getColumnIndexOrThrow throw, and the picker handler logs the error.
		String[] proj = { MediaStore.Files.FileColumns.DATA };
		String result = null;

		CursorLoader cursorLoader = new CursorLoader(this, contentUri, proj,
				null, null, null);
		Cursor cursor = cursorLoader.loadInBackground();

		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
			cursor.close();
		}
		return result;
	}
	
	@SuppressLint("NewApi")
	private String getRealPathFromURI_API19(Uri uri) {
		
		String pathToReturn = null;
        boolean isKitKat = Build.VERSION.SDK_INT >= 19;

        // Document provider URIs are resolved by their provider authority. Other content URIs fall
        // back to the DATA column, and file URIs use their path directly.
        if (isKitKat && DocumentsContract.isDocumentUri(this, uri)) {

        	if ("file".equals(uri.getScheme().toLowerCase())) {
	            return uri.getPath();
	        } else {
	            // not file but content
	            String authority=uri.getAuthority();
	            // External storage ids have the form volume:relative path. For example,
	            // primary:Documents/a.pdf resolves to Documents/a.pdf under the external storage
	            // directory.
	            if ("com.android.externalstorage.documents".equals(authority)) {
	            	
	            	// ExternalStorageProvider
	                String docId = getDocumentId(uri);
	                    // This is for checking Main Memory
	                    if (docId != null) {
	                    	int colon = docId.indexOf(':');
	                        String type = docId.substring(0, colon);
	                        if ("primary".equalsIgnoreCase(type)) {
	                            pathToReturn = Environment.getExternalStorageDirectory() + File.separator + docId.substring(colon + 1);
	                        } else {
	                            // Non-primary volumes (e.g. SD card) are not resolved
	                        }
	                    }
	                } else if("com.android.providers.downloads.documents".equals(authority)) {
	                	// DownloadsProvider  
	                	
	                	//Check attaching file from downloads folder
	                	String fileName= getFilePath(uri);
	                	// When the provider reports a display name and a file of that name exists
	                	// in the public Download folder, that path is used.
	                	if (fileName!=null){
	                		String downloadPath = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
	                		if (new File(downloadPath).exists()) {
	                			return downloadPath;
	                		}
	                	}
	                	
	                	// Otherwise the document id is either raw: followed by an absolute path,
	                	// or a numeric id looked up in the public downloads provider. A
	                	// non-numeric id makes Long.valueOf throw, and the picker handler logs it.
	                	final String id = DocumentsContract.getDocumentId(uri);
	                	
	                	// Checking if this is "raw:", choosing file in recent activity
	                	if(id.startsWith("raw:")){
	                		final String fullPath = id.replaceFirst("raw:", "");
	                		File file = new File(fullPath);
	                		if(file.exists()){
	                			return fullPath;
	                		}   
	                	}
	                	String path;
	                	Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
	                	path = getDataColumn(contentUri, null, null);
	                	pathToReturn = path;
	                } else if ("com.android.providers.media.documents".equals(authority)) {
	                	
	                    // MediaProvider
	                    String docId = getDocumentId(uri);
                        // Media ids have the form type:row id; for example, image:42 queries the
                        // images table for _id 42. Types other than image, video and audio resolve
                        // to null.
                        if (docId != null) {
                        	int colon = docId.indexOf(':');
                            String type = docId.substring(0, colon);
                            Uri contentUri=null;
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            if (contentUri!=null) {
                                String[] args = new String[]{ docId.substring(colon+1) }; 
                                pathToReturn = getDataColumn(contentUri, "_id=?", args);
                            }
                        }
	                } else { 
	                	// Any other document provider is asked for its DATA column directly.
	                	pathToReturn = getDataColumn(uri, null, null);
	                }
	            } 
           } else if ("content".equalsIgnoreCase(uri.getScheme())) {
        	   pathToReturn = getDataColumn(uri, null, null);
           } else if ("file".equalsIgnoreCase(uri.getScheme())) {
        	   pathToReturn = uri.getPath();
           }
        	
        return pathToReturn;
           
	}
	    	
	/**
	 * Returns the DATA column of the first row the query matches, or null when there is no row;
	 * the cursor is closed even if the query throws.
	 */
	public String getDataColumn(Uri uri, String selection, String[] selectionArgs ) {
			
		final String column = MediaStore.Files.FileColumns.DATA;
		Cursor cursor = null;
		final String[] projection = { column };
		String path = null;
		try {
			cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if(cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndexOrThrow(column);
                path= cursor.getString(index);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return path;
	}
			
	/**
	 * Returns the display name the provider reports for the URI, such as a.pdf, or null when no
	 * row is found. The downloads branch joins this name to the Download folder.
	 */
	public String getFilePath(Uri uri) {
	    String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };
	    
	    String path=null;
	    Cursor cursor = null;
	    try {
	        cursor = getContentResolver().query(uri, projection, null, null, null);
	        if(cursor != null && cursor.moveToFirst()) {
	           int index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
	           path= cursor.getString(index);
	        }
	    } finally {
	        if (cursor != null)
	            cursor.close();
	    }
	    return path;
	}

	/**
	 * Takes the document id from the URI path segments: /document/primary:a.pdf gives
	 * primary:a.pdf, and /tree/x/document/image:42 gives image:42. Any other shape throws
	 * IllegalArgumentException, which reaches handleFilePickerResult and is logged there.
	 */
	private static String getDocumentId(Uri documentUri) {
	    final List<String> paths = documentUri.getPathSegments();
	    if (paths.size() >= 2 && PATH_DOCUMENT.equals(paths.get(0))) {
	        // Document URI
	        return paths.get(1);
	    }
	    if (paths.size() >= 4 && PATH_TREE.equals(paths.get(0))
	            && PATH_DOCUMENT.equals(paths.get(2))) {
	        // Tree URI
	        return paths.get(3);
	    }
	    throw new IllegalArgumentException("Invalid URI: " + documentUri);
	}
	
	private void handleCameraCaptureResult(Intent data, boolean isResultOk) {
		
		// On success, the path stored before launch is checked like a picked file. On cancel or
		// failure, the earlier path, if there is one, is put back.
		if(isResultOk)
		{
			if(txtFilePath == null)
			{
				Toast.makeText(this, getString(R.string.FilePathNotAccessibleImageFromCamera), Toast.LENGTH_LONG).show();
			}
			else
			{
				setFileTypeForChosenFile(txtFilePath.getText().toString());
			}
		}
		else if (txtFilePath != null && previousFilePath != null)
		{
			txtFilePath.setText(previousFilePath);
		}
	}

	private void setFileTypeForChosenFile(String filePath) {
		
		if(filePath != null)
		{
			// Paths without a dot are ignored. The text after the last dot, uppercased, is matched
			// against file_extention, so report.pdf looks up PDF.
			int extIndex = filePath.lastIndexOf('.');
			if(extIndex != -1)
			{
				Cursor cursor = null;
				String ext = filePath.substring(extIndex + 1).toUpperCase();
				try
				{
					cursor = MetrixDatabaseManager.getRow("edm_application", new String[]{"description","file_type" }, "file_extention = '" + escapeSql(ext) + "'");
					boolean isValidType = true;
					if(cursor != null)
					{
						if (cursor.moveToFirst()) {
							try {
								MetrixControlAssistant.setValue(R.id.attach_document__file_type, mLayout, cursor.getString(cursor.getColumnIndex("file_type")));

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else
						{
							isValidType = false;
						}
					}
					else {
						isValidType = false;
					}
					// Unknown extensions are refused and the path is cleared, so validateAndSave
					// will then report that no file was chosen.
					if(!isValidType)
					{
						Toast.makeText(this, getString(R.string.FileTypeIsNotSupportedAttach), Toast.LENGTH_LONG).show();
						txtFilePath.setText("");
					}
					else
					{
						File f = new File(filePath);
					
						// The title default and the preview are applied only when the file exists
						// on disk.
						if(f.exists())
						{
							//chosen file name is valid and exists
	        				String absFileName = f.getName();
	        				// The title defaults to the file name minus its last extension, so
	        				// report.v2.pdf gives report.v2. This applies only to new documents
	        				// whose title is still empty.
	        				int extIndex1 = absFileName.lastIndexOf('.');
	        				if(extIndex1 != -1)
	        				{
	        					absFileName = absFileName.substring(0, extIndex1);
	        				}

							if (addNewRevision.equals("FALSE")) {
								String docTitle = editTextTitle.getText().toString();
								if (MetrixStringHelper.isNullOrEmpty(docTitle)) {
									MetrixControlAssistant.setValue(R.id.attach_document__doc_title, mLayout, absFileName);
								}
							}
	        				setPreview(f);
						}
					}				
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{				
					if(cursor != null) cursor.close();    				
				}
			}
		}
	}

	private void setPreview(File file) {
		
		String filepath = file.getPath();
		// Images are cut to a centred 112 by 112 thumbnail. Files that do not decode as images
		// give no bitmap and so no thumbnail, and an icon chosen by file extension is shown
		// instead.
		Bitmap bitmap = BitmapFactory.decodeFile(filepath);
		Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmap, 112, 112);
		imageFilePreview.setImageBitmap(thumbImage);

		if (thumbImage == null) {

			String fileType = DocumentSyncService.getFileExtension(file.getName());
			Drawable appIcon = DocumentSyncService.getDrawableForExtension(fileType, this);
			imageFilePreview.setImageDrawable(appIcon);
		}
	}
	
	// Increments the number in the old doc_rev by 1 to default the new revision
	private void setDefaultsNewDocRev()
	{
		try{
			
			String checkStr = docRev;
			String oldDocRev = docRev;
			// Keeps only digits, dashes and question marks, adds one to that number and puts the
			// result back in its place: A3 gives 3, then 4, then A4. A revision with no digits,
			// such as A, makes Integer.valueOf throw and leaves the field empty, as does a null
			// revision.
			checkStr = checkStr.replaceAll("[^-?0-9]+", "");
			Integer revNo = Integer.valueOf(checkStr);
			String newRev = Integer.valueOf(revNo + 1).toString();
			oldDocRev = oldDocRev.replace(checkStr, newRev);
			
			// A result equal to the old revision also leaves the field empty, so the user has to
			// type the revision.
			if(oldDocRev.equals(docRev))
			{
				txtDocRev.setText("");
			}
			else
			{
				txtDocRev.setText(oldDocRev);
			}
		}
		catch(Exception ex)
		{
			txtDocRev.setText("");
		}
	}
	
   private String generateClientUniqueId(){
    	
        Date timestamp = new Date();
        // Seeds Random with the current time and appends that time after the random long, giving
        // C, then the signed random number, then the milliseconds. A value longer than 100
        // characters keeps only its first 99.
        Random rand = new Random(timestamp.getTime());
        StringBuilder sb = new StringBuilder();
        sb.append("C").append(rand.nextLong()).append(timestamp.getTime());        
        String ret = sb.toString();
        
        if(ret.length() > 100){
        	ret = ret.substring(0, 99);
        }
        return ret;        
    }
    
   private void generatePartialKeys() throws Exception{
    	    	
    	// Builds a temporary key from the clock: C_ plus the milliseconds, then a dash plus the
    	// last seven characters of that. For example, 1234567890123 gives C_1234567890123 and then
    	// -7890123. The same value is used as both document number and sheet.
    	String genString = "C_" + new java.util.Date().getTime();
    	String newDocClass  = MetrixControlAssistant.getValue(R.id.attach_document__doc_class, mLayout);
    	
    	if (genString.length() > 8) {
    		
			genString = "-" + genString.substring(genString.length() - 7);
		
    	}
		MetrixControlAssistant.setValue(txtDocNo, genString);
		MetrixControlAssistant.setValue(txtDocSheet, genString);
		MetrixControlAssistant.setValue(txtFileNo, "0");
	
		// New documents take the class's first_revision when one is defined, and otherwise the
		// temporary key. In revision mode doc_rev keeps the value entered by the user or suggested
		// by setDefaultsNewDocRev.
		if (addNewRevision.equals("FALSE")) {
			
			if (!MetrixStringHelper.isNullOrEmpty(newDocClass)) {
				String firstRivision = MetrixDatabaseManager.getFieldStringValue("mobile_doc_class", "first_revision", "doc_class" + " ='" + escapeSql(newDocClass) + "'");

				if (!MetrixStringHelper.isNullOrEmpty(firstRivision)) {
					MetrixControlAssistant.setValue(txtDocRev, firstRivision);
				} else {
					MetrixControlAssistant.setValue(txtDocRev, genString);
				}
			}

			else {
				MetrixControlAssistant.setValue(txtDocRev, genString);
			}
		}
    }

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null value stays null; O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}
    
	/**
	 * Handles clicks on the general row header: it hides or shows the input area, the button area
	 * and the separator, and swaps the expander icon to match.
	 */
	public void onExpanderClick(View view) {

		ImageView expanderIconActivity;

		expanderIconActivity = (ImageView) findViewById(R.id.expander_attach_document_general);

		switch (view.getId()) {

		case R.id.attach_document_general_row:
			if (attachdocumentRowExpanded){
				collapse(findViewById(R.id.attach_document_input_area));
				collapse(findViewById(R.id.attach_document_btn_area));
				collapse(findViewById(R.id.tbl_row_separator1));
				expanderIconActivity.setImageResource(R.drawable.ic_action_expand);
			}
			else{
				expand(findViewById(R.id.attach_document_input_area));
				expand(findViewById(R.id.attach_document_btn_area));
				expand(findViewById(R.id.tbl_row_separator1));
				expanderIconActivity.setImageResource(R.drawable.ic_action_collapse);
			}
			
			attachdocumentRowExpanded = ! attachdocumentRowExpanded;
			break;
		}
	}  
}
