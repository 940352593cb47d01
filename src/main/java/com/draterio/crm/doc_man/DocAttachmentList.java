/*
 * Shows the document revisions attached to one record, identified by an lu name and key ref, and
 * lets the user view, download, re-upload or revise each document. onCreate takes the lu name and
 * key ref from intent extras, or from stored current keys when either extra is missing. The nested
 * adapter selects mobile_document_revision rows joined to edm_application and binds each row's
 * thumbnail, status text and buttons. A broadcast receiver is registered while the activity is
 * resumed and reloads or redraws the list on download messages. The static index, top and
 * lastActivity fields carry a scroll position that onDataLoaded restores.
 */
package com.draterio.crm.doc_man;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.crm.crmcompanion.CrmCompanionUtils;
import com.draterio.fndmob.android.app.CustomizableActivity;
import com.draterio.fndmob.android.app.CustomizableListAdapter;
import com.draterio.fndmob.android.services.InnerTranslatableCodeRefException;
import com.draterio.fndmob.android.services.MobileDocumentRevisionInfo;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
import com.dorravo.architecture.constants.MetrixConstraintOperands;
import com.dorravo.architecture.constants.MetrixRelationOperands;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixConstraintDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixRelationDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixCurrentKeysHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DocAttachmentList extends CustomizableActivity
{
	/**
	 * Intent extra keys read in onCreate and passed on to AttachDocument for both new documents
	 * and new revisions.
	 */
	public static final String	EXTRA_LU_NAME			= "EXTRA_LU_NAME";
	public static final String	EXTRA_KEY_REF			= "EXTRA_KEY_REF";
	public static final String	EXTRA_LU_TRANSLATABLE	= "EXTRA_LU_TRANSLATABLE";
	/**
	 * When non-null, onDataLoaded scrolls the list to index and top, then sets this back to null
	 * so the restore happens once.
	 */
	public static Class<?>		lastActivity			= null;
	/**
	 * First visible list position, captured by setLastScrolledPosition before a new revision is
	 * started.
	 */
	public static int			index					= 0;
	/**
	 * Pixel offset of the first visible child from the list's top padding, or 0 when the list has
	 * no child. setSelectionFromTop uses it to restore the exact position.
	 */
	public static int			top						= 0;

	private final static String	PACKAGENAME_ANDROID	= "android";
	/**
	 * Action names stored on the row's action button under tag_doc_line_action. The click listener
	 * compares against them with equals, so the values only need to differ from each other.
	 */
	private static String		ACTION_VIEW			= "VIEW";
	private static String		ACTION_DOWNLOAD		= "DOWNLOAD";
	private static String		ACTION_UPLOAD		= "UPLOAD";
	private static String		ACTION_CANCEL		= "CANCEL";
	private static String		F1_KEY_REF			= "f1_key_ref";
	private static String		KEY_REF				= "key_ref";
	/**
	 * The first child view seen by the last setLastScrolledPosition call. It is static, so it is
	 * shared by every instance.
	 */
	public static View			v					= null;
	public TextView				textViewNoItemsFound;
	public ImageView			imageViewNoItemsFound;

	/**
	 * Set to true once onDataLoaded has restored the saved scroll position.
	 */
	private boolean				alreadyScrolled;
	BroadcastReceiver			docManServiceMessageReciever;
	private String				luName				= "";
	private String				keyRef				= "";
	private String				luDescription		= "";
	/**
	 * When true, customBindView disables the new-revision button on every row, whatever the
	 * document access.
	 */
	private boolean				hideAddDocRev		= false;
	private MenuItem			menuNewItem;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_previous_item);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.doc_attachment_list);
		setTitle(getResources().getString(R.string.DocumentAttachmentsHeader));

		// If either extra is null or empty, both values are read back from the current keys for
		// mobile_document_revision. Otherwise both are saved there, and defineForm later reads
		// key_ref from them. luDescription is not restored this way and may stay null.
		luName = getIntent().getStringExtra(EXTRA_LU_NAME);
		keyRef = getIntent().getStringExtra(EXTRA_KEY_REF);
		luDescription = getIntent().getStringExtra(EXTRA_LU_TRANSLATABLE);
		if (MetrixStringHelper.isNullOrEmpty(luName) || MetrixStringHelper.isNullOrEmpty(keyRef))
		{
			luName = MetrixCurrentKeysHelper.getKeyValue("mobile_document_revision", "lu_name");
			keyRef = MetrixCurrentKeysHelper.getKeyValue("mobile_document_revision", "key_ref");
		}
		else
		{
			MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision", "lu_name", luName);
			MetrixCurrentKeysHelper.setKeyValue("mobile_document_revision", "key_ref", keyRef);
		}
		// The list's form reads luName and the current key_ref, so it is made once they are known.
		setListAdapter(new DocAttchmentListAdapter(this));
		setListeners();
		findViews();
		// The receiver is only built here. It is registered in onResume and unregistered in
		// onPause, so messages sent while paused are missed, and the requery in onResume picks up
		// their effects.
		docManServiceMessageReciever = new BroadcastReceiver()
		{
			public void onReceive(Context context, final Intent intent)
			{
				// Adapter updates are posted with runOnUiThread so they run on the UI thread. The
				// MSG extra decides between a full reload and a redraw.
				if (intent.getAction().equals("com.draterio.fndmob.android.services.IfsDocumentService.DOWNLOAD_MSG"))
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// "DONE" and "ERROR" reload the cursor so the new line states are read
							// from the database. Any other message only redraws rows from the
							// current cursor.
							if ("DONE".equals(intent.getStringExtra("MSG")) || "ERROR".equals(intent.getStringExtra("MSG")))
							{
								((DocAttchmentListAdapter) getListAdapter()).reQuery();
							}
							else
							{
								((DocAttchmentListAdapter) getListAdapter()).notifyDataSetChanged();
							}
						}
					});
				}
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		getMenuInflater().inflate(R.menu.menu_new_item, menu);
		menuNewItem = menu.findItem(R.id.action_new);

		// The Add item is shown only when the security check for AllowAddNewDocument passes. This
		// runs each time the options menu is created.
		if (IfsMobileSecurity.getInstance().isActivityAuthorized("AllowAddNewDocument"))
		{
			menuNewItem.setVisible(true);
		}
		else
			menuNewItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// completed stays true for the Home and New items. Any other item is passed to the
		// superclass, and its answer is returned.
		boolean completed = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_new:
				onAddAction();
				break;
			default:
				completed = super.onOptionsItemSelected(item);
				break;
		}
		return completed;
	}

	/**
	 * Opens AttachDocument with target page ATTACH_NEW_DOC and the same lu name, key ref and
	 * description extras, using the forward transition animation.
	 */
	private void onAddAction()
	{
		Intent i = new Intent(this, AttachDocument.class);
		i.putExtra(EXTRA_LU_NAME, luName);
		i.putExtra(EXTRA_KEY_REF, keyRef);
		i.putExtra(EXTRA_LU_TRANSLATABLE, luDescription);
		i.putExtra("EXTRA_TARGET_PAGE", "ATTACH_NEW_DOC");
		startActivity(i);
		overridePendingTransition(R.anim.animation_front_enter, R.anim.animation_front_leave);
	}

	protected void findViews()
	{
		textViewNoItemsFound = (TextView) findViewById(R.id.no_items_found);
		imageViewNoItemsFound = (ImageView) findViewById(R.id.no_items_found_image);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		((DocAttchmentListAdapter) getListAdapter()).reQuery();

		IntentFilter receiverFilter = new IntentFilter("com.draterio.fndmob.android.services.IfsDocumentService.DOWNLOAD_MSG");
		registerReceiver(docManServiceMessageReciever, receiverFilter);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume. A pause without a prior resume would make this
		// call throw.
		unregisterReceiver(docManServiceMessageReciever);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		new CrmCompanionUtils();
		// Each start hides the soft keyboard and sends a startService intent for
		// DocumentSyncService.
		CrmCompanionUtils.hideSoftKeyboard(this);

		Intent localIntent = new Intent(this, DocumentSyncService.class);
		startService(localIntent);
	}

	@Override
	public void onBackPressed()
	{
		// The back transition animation is applied after finishing, so leaving uses the back
		// animations instead of the default ones.
		this.finish();
		super.onBackPressed();
		this.overridePendingTransition(R.anim.animation_back_enter, R.anim.animation_back_leave);
	}

	/**
	 * List adapter over doc_attachment_list_item rows. The colNameFor* fields are cursor column
	 * aliases of the form table__column, read by customBindView through getColumnIndex.
	 */
	class DocAttchmentListAdapter extends CustomizableListAdapter
	{
		private HashMap<String, Drawable>	extDrawableMap				= new HashMap<String, Drawable>();
		private String						colNameForFileName			= "mobile_document_revision__file_name";
		private String						colNameForDocClass			= "mobile_document_revision__doc_class";
		private String						colNameForDocNo				= "mobile_document_revision__doc_no";
		private String						colNameForDocRev			= "mobile_document_revision__doc_rev";
		private String						colNameForDocSheet			= "mobile_document_revision__doc_sheet";
		private String						colNameForFileNo			= "mobile_document_revision__file_no";
		private String						colNameForCliUniId			= "mobile_document_revision__cli_uni_id";
		private String						colNameForDocLineState		= "mobile_document_revision__doc_line_state";

		public DocAttchmentListAdapter(CustomizableActivity activity)
		{
			super(activity, R.layout.doc_attachment_list_item);
		}

		@Override
		protected MetrixFormDef defineForm()
		{
			ArrayList<MetrixTableDef> tabs = new ArrayList<MetrixTableDef>();

			// Only title is bound to a view directly. The other columns have view id 0, so they
			// are only loaded into the cursor for customBindView. file_no is declared Double and
			// read with getDouble.
			MetrixTableDef tabDef = new MetrixTableDef("mobile_document_revision", MetrixTransactionTypes.SELECT);
			tabDef.columns.add(new MetrixColumnDef(R.id.document_att_list_item_header, "title", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "file_name", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "file_type", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "doc_class", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "doc_no", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "doc_rev", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "doc_sheet", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "cli_uni_id", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "doc_line_state", false, String.class, false, ""));
			tabDef.columns.add(new MetrixColumnDef(0, "file_no", false, Double.class, false, ""));
			// The key ref filter joins the lu name and the stored key_ref with a colon, so lu name
			// A and key ref K match f1_key_ref "A:K". It reads key_ref from the current keys,
			// which onCreate has already set or read into keyRef.
			tabDef.constraints.add(new MetrixConstraintDef(F1_KEY_REF, MetrixConstraintOperands.EQUALS, luName + ":" + MetrixCurrentKeysHelper.getKeyValue("mobile_document_revision", "key_ref"), String.class));
			// Keeps only rows whose old_doc_rev_rec is the text FALSE. getCustomWhere returns the
			// same condition as a where clause.
			tabDef.constraints.add(new MetrixConstraintDef("old_doc_rev_rec", MetrixConstraintOperands.EQUALS, "FALSE", String.class));

			// edm_application supplies the file type text shown on each row. The relation below
			// joins it to mobile_document_revision on equal file_type.
			MetrixTableDef edmTab = new MetrixTableDef("edm_application", MetrixTransactionTypes.SELECT);
			edmTab.columns.add(new MetrixColumnDef(R.id.document_att_list_item_file_type, "file_type", false, String.class, false, ""));

			MetrixRelationDef relationDef = new MetrixRelationDef("mobile_document_revision", "mobile_document_revision.file_type", "edm_application.file_type", MetrixRelationOperands.EQUALS);
			tabDef.relations.add(relationDef);
			tabs.add(tabDef);
			tabs.add(edmTab);
			return new MetrixFormDef(tabs);
		}

		/**
		 * Called on every row bind, so the security check for AllowAddNewDocumentRevision runs
		 * once per bound row.
		 */
		public boolean isAddNewDocumentRevisionAuthorized()
		{
			return IfsMobileSecurity.getInstance().isActivityAuthorized("AllowAddNewDocumentRevision");
		}

		/**
		 * Stores into the activity's static fields. For example, a first child at top -30 with
		 * padding 0 gives top -30, which setSelectionFromTop(index, -30) restores to the same
		 * partly scrolled row.
		 */
		private void setLastScrolledPosition()
		{
			index = getListView().getFirstVisiblePosition();
			v = getListView().getChildAt(0);
			top = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());
		}

		// Doubles single quotes so a value can be placed inside a quoted SQL literal.
		private String escapeSqlValue(String value)
		{
			// For example, O'Brien becomes O''Brien inside the quoted value. A null value is
			// returned as null.
			return value == null ? null : value.replace("'", "''");
		}

		@Override
		protected void customBindView(View view, SparseArray<View> fieldMap, Context context, Cursor cursor)
		{
			ImageView iv = (ImageView) fieldMap.get(R.id.document_att_list_item_file_image);
			Button btActionButton = (Button) fieldMap.get(R.id.document_att_list_item_actionbutton);
			Button btAddNewRevButton = (Button) fieldMap.get(R.id.document_att_list_item_new_rev_button);
			TextView txtStatus = (TextView) fieldMap.get(R.id.document_att_list_item_status_text);
			ProgressBar prgBar = (ProgressBar) fieldMap.get(R.id.document_att_list_item_progbar);

			// An empty cli_uni_id is turned into null, so revinfo holds null for both a missing
			// and an empty client id.
			String cliId = cursor.getString(cursor.getColumnIndex(colNameForCliUniId));
			if (cliId != null)
			{
				if (cliId.length() <= 0)
					cliId = null;
			}

			// revinfo is stored as a tag on the button because the cursor moves to other rows as
			// they bind. The click listener reads this tag to act on the row this view shows now.
			final MobileDocumentRevisionInfo revinfo = new MobileDocumentRevisionInfo(cursor.getString(cursor.getColumnIndex(colNameForDocClass)), cursor.getString(cursor.getColumnIndex(colNameForDocNo)), cursor.getString(cursor.getColumnIndex(colNameForDocRev)), cursor.getString(cursor.getColumnIndex(colNameForDocSheet)), cursor.getDouble(cursor.getColumnIndex(colNameForFileNo)), cursor.getString(cursor.getColumnIndex(colNameForFileName)), cliId, cursor.getString(cursor.getColumnIndex(colNameForDocLineState)));
			btActionButton.setTag(R.id.tag_doc_info, revinfo);

			// A thumbnail is tried only for files held locally. Upload states read from the upload
			// folder of the client id. DOWNLOADED reads from the storage folder keyed by class,
			// number, revision and sheet. Any other state, or a failed decode, falls back to an
			// icon for the file extension.
			if (DocumentSyncService.isFileAvailableLocally(revinfo))
			{
				Bitmap thumbImage = null;
				// If the File is newly added to the list for upload and if it can be viewed in mobile.
				if ("REQUIRES_UPLOAD".equals(revinfo.getDocLineState()) || "UPLOAD_FAILED".equals(revinfo.getDocLineState()) || "UPLOADED".equals(revinfo.getDocLineState()) || "UPLOADING".equals(revinfo.getDocLineState()))
				{
					try
					{
						// If the upload path lookup throws, the error is logged and thumbImage
						// stays null, so the extension icon is used below.
						thumbImage = getThumbNail(DocumentSyncService.getUploadFileSavePath(revinfo.getClientUniqueId()) + "/" + revinfo.getFileName());
						iv.setImageBitmap(thumbImage);
					}
					catch (InnerTranslatableCodeRefException e)
					{
						LogManager.getInstance().error(e);
					}
				}
				else if ("DOWNLOADED".equals(revinfo.getDocLineState()))
				{
					// When the file cannot be decoded, decodeFile returns null and
					// extractThumbnail returns null as well. The icon fallback then applies.
					thumbImage = getThumbNail(DocumentSyncService.getDocumentStorageLocation(revinfo.getDocClass(), revinfo.getDocNo(), revinfo.getDocRev(), revinfo.getDocSheet()) + "/" + revinfo.getFileName());
					iv.setImageBitmap(thumbImage);
				}

				if (thumbImage == null)
				{
					Drawable appIcon = DocumentSyncService.getDrawableForExtension(DocumentSyncService.getFileExtension(cursor.getString(cursor.getColumnIndex(colNameForFileName))), context);
					iv.setImageDrawable(appIcon);
				}
			}
			else
			{
				Drawable appIcon = DocumentSyncService.getDrawableForExtension(DocumentSyncService.getFileExtension(cursor.getString(cursor.getColumnIndex(colNameForFileName))), context);
				iv.setImageDrawable(appIcon);
			}

			// Document access check..
			String docAccess = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "document_access", "doc_class ='" + escapeSqlValue(revinfo.getDocClass()) + "' and doc_no ='" + escapeSqlValue(revinfo.getDocNo()) + "' and doc_sheet ='" + escapeSqlValue(revinfo.getDocSheet()) + "' and doc_rev ='" + escapeSqlValue(revinfo.getDocRev()) + "'");
			if (MetrixStringHelper.isNullOrEmpty(docAccess) == true)
			{
				docAccess = "EDIT";
			}

			// Change of revisions..
			if (isAddNewDocumentRevisionAuthorized() == true)
			{
				btAddNewRevButton.setVisibility(android.view.View.VISIBLE);

				if (docAccess.equals("VIEW") || hideAddDocRev == true)
				{
					btAddNewRevButton.setEnabled(false);
				}
				else
				{
					btAddNewRevButton.setEnabled(true);
				}
			}
			else
			{
				btAddNewRevButton.setVisibility(android.view.View.GONE);
			}
			btAddNewRevButton.setTag(R.id.tag_doc_info, revinfo);

			// Button Actions Set From Here..
			if (!MetrixStringHelper.isNullOrEmpty(revinfo.getClientUniqueId()) && DocumentSyncService.isFileAvailableLocally(revinfo))
			{
				btActionButton.setText(getString(R.string.View));
				btActionButton.setEnabled(true);
				btActionButton.setVisibility(android.view.View.VISIBLE);
				btActionButton.setTag(R.id.tag_doc_line_action, ACTION_VIEW);
				txtStatus.setText("");

				// A file_no of 0 or less, or the REQUIRES_UPLOAD state, shows the pending upload
				// text while View stays available.
				if (revinfo.getFileNo() <= 0 || "REQUIRES_UPLOAD".equals(revinfo.getDocLineState()))
				{
					txtStatus.setText(getString(R.string.PendingUpload));
				}

				// Checked after the pending upload text, so UPLOAD_FAILED replaces that text and
				// turns the button into an Upload action.
				if ("UPLOAD_FAILED".equals(revinfo.getDocLineState()))
				{
					btActionButton.setText(R.string.Upload);
					btActionButton.setTag(R.id.tag_doc_line_action, ACTION_UPLOAD);
					txtStatus.setText(getString(R.string.UploadFailed));
				}
				prgBar.setVisibility(android.view.View.GONE);
			}
			else if ("DOWNLOADING".equals(revinfo.getDocLineState()))
			{
				// In this branch the button is GONE and disabled, so its earlier action tag cannot
				// fire while the progress bar shows.
				btActionButton.setText(getString(R.string.FilePendingDownload));
				btActionButton.setEnabled(false);
				btActionButton.setVisibility(android.view.View.GONE);
				txtStatus.setText(R.string.FilePendingDownload);
				prgBar.setVisibility(android.view.View.VISIBLE);
			}
			else if ("DOWNLOAD_FAILED".equals(revinfo.getDocLineState()))
			{
				btActionButton.setText(getString(R.string.Download));
				btActionButton.setEnabled(true);
				btActionButton.setVisibility(android.view.View.VISIBLE);
				txtStatus.setText(R.string.DownloadFailed);
				btActionButton.setTag(R.id.tag_doc_line_action, ACTION_DOWNLOAD);
				prgBar.setVisibility(android.view.View.GONE);
			}
			else if (DocumentSyncService.documentIsDownloaded(revinfo.getDocClass(), revinfo.getDocNo(), revinfo.getDocRev(), revinfo.getDocSheet()))
			{
				btActionButton.setText(getString(R.string.View));
				btActionButton.setEnabled(true);
				btActionButton.setVisibility(android.view.View.VISIBLE);
				btActionButton.setTag(R.id.tag_doc_line_action, ACTION_VIEW);
				txtStatus.setText(R.string.DownloadedFile);
				prgBar.setVisibility(android.view.View.GONE);
			}
			else
			{
				btActionButton.setText(getString(R.string.Download));
				btActionButton.setVisibility(android.view.View.VISIBLE);
				btActionButton.setEnabled(true);
				btActionButton.setTag(R.id.tag_doc_line_action, ACTION_DOWNLOAD);
				txtStatus.setText("");
				prgBar.setVisibility(android.view.View.GONE);
			}

			// A new listener is set on each bind. It reads the row info and action from the view's
			// tags, never from the cursor.
			btActionButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					MobileDocumentRevisionInfo docInfo = (MobileDocumentRevisionInfo) view.getTag(R.id.tag_doc_info);

					String action = (String) view.getTag(R.id.tag_doc_line_action);
					if (ACTION_DOWNLOAD.equals(action))
					{
						// Marks the revision REQUIRES_DOWNLOAD and triggers a sync. updateStatus
						// takes sheet before rev, unlike getDocumentStorageLocation.
						// notifyDataSetChanged only redraws the rows; the receiver reloads them on
						// DONE or ERROR.
						DocumentSyncService.updateStatus(docInfo.getDocClass(), docInfo.getDocNo(), docInfo.getDocSheet(), docInfo.getDocRev(), "REQUIRES_DOWNLOAD");
						DocumentSyncService.triggerSync(context, docInfo.getDocNo(), false);
						notifyDataSetChanged();
					}
					else if (ACTION_UPLOAD.equals(action))
					{
						// Marks the revision for upload and triggers a sync with true in place of
						// the false used for downloads.
						DocumentSyncService.setUploadRequired(context, docInfo.getDocClass(), docInfo.getDocNo(), docInfo.getDocSheet(), docInfo.getDocRev());
						DocumentSyncService.triggerSync(context, docInfo.getDocNo(), true);
						notifyDataSetChanged();
					}
					else if (ACTION_VIEW.equals(action))
					{
						// launchFile is an instance method, so a DocumentSyncService object is
						// created just for this call.
						DocumentSyncService dummyDocSvc = new DocumentSyncService();
						dummyDocSvc.launchFile(context, docInfo);
					}
				}
			});

			// The new-revision action saves the scroll position and looks up title, old_doc_no and
			// old_doc_sheet by the row's four keys. It then opens AttachDocument in UPDATE mode
			// with target page ATTACH_NEW_REV. doc_rev is passed as EXTRA_DOC_REV instead of in
			// the key map.
			btAddNewRevButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Remember the scroll position so the list can be restored on return..
					setLastScrolledPosition();

					MobileDocumentRevisionInfo docInfo = (MobileDocumentRevisionInfo) view.getTag(R.id.tag_doc_info);
					String docTitle = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "title", "doc_class ='" + escapeSqlValue(docInfo.getDocClass()) + "' and doc_no ='" + escapeSqlValue(docInfo.getDocNo()) + "' and doc_sheet ='" + escapeSqlValue(docInfo.getDocSheet()) + "' and doc_rev ='" + escapeSqlValue(docInfo.getDocRev()) + "'");
					String oldDocNo = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "old_doc_no", "doc_class ='" + escapeSqlValue(docInfo.getDocClass()) + "' and doc_no ='" + escapeSqlValue(docInfo.getDocNo()) + "' and doc_sheet ='" + escapeSqlValue(docInfo.getDocSheet()) + "' and doc_rev ='" + escapeSqlValue(docInfo.getDocRev()) + "'");
					String oldDocSheet = MetrixDatabaseManager.getFieldStringValue("mobile_document_revision", "old_doc_sheet", "doc_class ='" + escapeSqlValue(docInfo.getDocClass()) + "' and doc_no ='" + escapeSqlValue(docInfo.getDocNo()) + "' and doc_sheet ='" + escapeSqlValue(docInfo.getDocSheet()) + "' and doc_rev ='" + escapeSqlValue(docInfo.getDocRev()) + "'");

					HashMap<String, String> keys = new HashMap<String, String>();
					keys.put("doc_class", docInfo.getDocClass());
					keys.put("doc_no", docInfo.getDocNo());
					keys.put("doc_sheet", docInfo.getDocSheet());
					keys.put("old_doc_no", oldDocNo);
					keys.put("old_doc_sheet", oldDocSheet);

					Intent intent = MetrixActivityHelper.createActivityIntent(DocAttachmentList.this, AttachDocument.class, MetrixTransactionTypes.UPDATE, keys);

					intent.putExtra(EXTRA_LU_NAME, luName);
					intent.putExtra(EXTRA_KEY_REF, keyRef);
					intent.putExtra("EXTRA_DOC_TITLE", docTitle);
					intent.putExtra("EXTRA_DOC_REV", docInfo.getDocRev());
					intent.putExtra(EXTRA_LU_TRANSLATABLE, luDescription);
					intent.putExtra("EXTRA_TARGET_PAGE", "ATTACH_NEW_REV");
					MetrixActivityHelper.startNewActivity(DocAttachmentList.this, intent);
				}
			});

		}

		/**
		 * The first decode only reads outWidth and outHeight without loading pixels. The second
		 * decodes at the computed sample size, and extractThumbnail scales and center-crops the
		 * result to 112 by 112.
		 */
		private Bitmap getThumbNail(String pathName)
		{
			Bitmap thumbIMg = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, options);
			int width = 112;
			int height = 112;
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
			thumbIMg = ThumbnailUtils.extractThumbnail(bitmap, width, height);
			return thumbIMg;
		}

		/**
		 * Returns the largest power-of-two divisor for use in downscaling a bitmap that will not result in the scaling past the desired dimensions.
		 * 
		 * @param options
		 *            Options retrieved by decoding a bitmap with the inJustDecodeBounds field set to true.
		 * @param reqWidth
		 *            The desired width of the resulting bitmap.
		 * @param reqHeight
		 *            The desired height of the resulting bitmap.
		 * @return Largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
		{
			// Raw height and width of image.
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			// Images no larger than the request in either side keep a sample size of 1. The loop
			// doubles only while both halved sides, divided by the size, still exceed the request.
			if (height > reqHeight || width > reqWidth)
			{
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// For example, 4000 by 3000 with 112 by 112 gives halves of 2000 and 1500. The
				// size goes 1, 2, 4, 8, 16, and then 1500/16 = 93 stops the loop. The image
				// decodes at 16, about 250 by 187.
				while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
				{
					inSampleSize *= 2;
				}
			}
			return inSampleSize;
		}

		/**
		 * Runs after each load. It restores a pending scroll position, updates the record count
		 * and switches the empty-list views.
		 */
		@Override
		protected void onDataLoaded()
		{
			// On data loaded, scroll back to the last selected list index
			if (lastActivity != null)
			{
				getListView().setSelectionFromTop(index, top);
				lastActivity = null;
				alreadyScrolled = true;
			}

			try
			{
				TextView rowCountView = (TextView) findViewById(R.id.row_count);
				if (rowCountView != null)
				{
					// RecordsFound is used as a format string with the adapter's row count.
					rowCountView.setText(String.format(getString(R.string.RecordsFound), getCount()));
				}
			}
			catch (Exception e)
			{
				traceError(e);
			}

			// A count of 0 shows the no-items text and image. Any rows hide them again, so they do
			// not stay shown after an empty load.
			if (getCount() <= 0)
			{
				textViewNoItemsFound.setVisibility(View.VISIBLE);
				imageViewNoItemsFound.setVisibility(View.VISIBLE);
			}
			else
			{
				textViewNoItemsFound.setVisibility(View.GONE);
				imageViewNoItemsFound.setVisibility(View.GONE);
			}
		}

		/**
		 * Builds mobile_document_revision.old_doc_rev_rec = 'FALSE', the same filter that
		 * defineForm adds as a constraint.
		 */
		@Override
		protected String getCustomWhere()
		{
			StringBuilder query = new StringBuilder();
			query.append("mobile_document_revision").append(".");
			query.append("old_doc_rev_rec").append(" = '").append("FALSE").append("'");
			return query.toString();
		}
	}
}
