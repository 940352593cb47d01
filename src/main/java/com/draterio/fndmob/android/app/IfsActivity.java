package com.draterio.fndmob.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.designer.DesignerDateTimeField;
import com.draterio.fndmob.android.designer.DesignerField;
import com.draterio.fndmob.android.designer.DesignerReadonlyField;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.services.SyncManager;
import com.draterio.fndmob.android.system.About;
import com.draterio.fndmob.android.system.ApplicationSettings;
import com.draterio.fndmob.android.system.DatabaseViewer;
import com.draterio.fndmob.android.system.FullTextEdit;
import com.draterio.fndmob.android.system.IfsBarcodeBarUtil;
import com.draterio.fndmob.android.system.IfsLocationProvider;
import com.draterio.fndmob.android.system.IfsMobileSecurityList;
import com.draterio.fndmob.android.system.Login;
import com.draterio.fndmob.android.system.Query;
import com.draterio.fndmob.android.system.ReAuthenticate;
import com.draterio.fndmob.android.system.ReinitializeDevice;
import com.draterio.fndmob.android.system.SyncServiceMonitor;
import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.draterio.fndmob.android.touchapps.utilities.IfsHelper;
import com.draterio.fndmob.android.widget.LargeEditText;
import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.assistants.MetrixBarcodeAssistant;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.assistants.MetrixMessageAssistant;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.managers.MetrixFormManager;
import com.dorravo.architecture.metadata.MetrixActivityDef;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.superclasses.MetrixBaseActivity;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixActivityHelper;
import com.dorravo.architecture.utilities.MetrixBarcodeScanResult;
import com.dorravo.architecture.utilities.MetrixDisplayHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.MetrixUIHelper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Main superclass for forms. Setup, commands, helpers etc.
 * 
 */
public class IfsActivity extends MetrixBaseActivity implements View.OnClickListener, View.OnFocusChangeListener, SyncManager.OnSyncListener {

	private static final String TAG = IfsActivity.class.getSimpleName();

	/**
	 * Key to save/restore list view position in onPause()
	 */
	final static public String LIST_VIEW_ITEM_INDEX = "LIST_VIEW_ITEM_INDEX";

	/**
	 * Key to save/restore list view position in onPause() (relative pixel offset TOP)
	 */
	final static public String LIST_VIEW_ITEM_INDEX_TOP = "LIST_VIEW_ITEM_INDEX_TOP";

	/**
	 * Key to save/restore the id of the view focused when the Barcode button was pressed
	 */
	final static public String METRIX_VIEW_BARCODE_BUTTON_PRESSED = "METRIX_VIEW_BARCODE_BUTTON_PRESSED";

	/**
	 * Key to save/restore the id of the view displaying the context menu
	 */
	final static public String METRIX_VIEW_DISPLAYING_CONTEXT_MENU = "METRIX_VIEW_DISPLAYING_CONTEXT_MENU";

	/**
	 * Button style where both 'SaveNext' and 'SaveBack' commands are available
	 */
	protected static final int BUTTON_STYLE_ADD_NEXT = 1;
	/**
	 * 'SaveNext' style button
	 */
	protected static final int BUTTON_STYLE_SAVE_NEXT = 2;
	/**
	 * 'UpdateNext' style button
	 */
	protected static final int BUTTON_STYLE_UPDATE_NEXT = 3;
	/**
	 * 'Update' style button
	 */
	protected static final int BUTTON_STYLE_UPDATE = 4;
	/**
	 * 'Add' style button
	 */
	protected static final int BUTTON_STYLE_ADD = 5;
	/**
	 * 'Next' style button
	 */
	protected static final int BUTTON_STYLE_NEXT = 6;
	/**
	 * 'Save' style button
	 */
	protected static final int BUTTON_STYLE_SAVE = 7;

	/**
	 * Barcode scan button presses will be saved to cache with this key to identify for context menu and other UI item
	 * Click events which invoke the barcode scanner
	 */
	public static final String BARCODE_SCAN_SELECTED = "BARCODE_SCAN_SELECTED";

	protected MetrixUIHelper mUIHelper = new MetrixUIHelper(this);
	private Bundle mListViewStates;
	protected ViewGroup mLayout;
	protected MetrixFormDef mFormDef;
	protected Activity mCurrentActivity = null;
	private boolean mJustCreated = true;
	protected MetrixActivityDef mActivityDef = null;
	protected View mBarcodeButtonLayout; // the view which includes the 'Lookup Barcode' button, we are showing/hiding
											// on screen according to keyboard state
	private boolean mBarcodeLayoutAdded = false; // adds the layout only once.
	private ViewGroup mRootLayout = null; // root content layout, used for detecting the visible drawing area

	private SyncManager.OnSyncReceiver syncStatusReceiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before anything else in onCreate. When it triggers, the process exits and
		// nothing below runs.
		checkOpenConnectionToDatabase();

		// remove any previous multi-lookup results
		MetrixPublicCache.instance.removeItem("multiLookupDefResults");

		// get metrix activity definition from intent
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("MetrixActivityDef")) {
			mActivityDef = (MetrixActivityDef) getIntent().getExtras().get("MetrixActivityDef");
		}

		mCurrentActivity = this;

		// receiver for notification of sync status changes
		syncStatusReceiver = new SyncManager.OnSyncReceiver(this);

	}

	public void onStart() {
		super.onStart();

		showHideErrorBarOnStart();

		mLayout = (ViewGroup) findViewById(R.id.table_layout);

		// This runs on every start, not only the first.
		registerFieldsForContextMenu(mLayout);

		// Form setup runs once per instance. Returning from another activity calls onStart again
		// but must not redefine the form or reapply defaults.
		if (mJustCreated) {
			mJustCreated = false;

			// defineForm must fill mFormDef before setupForm, the context-menu code and the
			// full-text handlers read it.
			callDefineForm();

			Button button = (Button) findViewById(R.id.save); // already specified in XML but for sanity setting again.
			Button next = (Button) findViewById(R.id.next);

			if (button != null)
				button.setVisibility(View.VISIBLE);
			if (next != null)
				next.setVisibility(View.VISIBLE);
			MetrixFormManager.setupForm(this, mLayout, mFormDef);

			// Defaults are applied before the start values are cached, so defaulted values do not
			// count as user changes.
			defaultColumnValues();
			defaultValues();

			try {
				setListeners();
			} catch (Exception ex) {
				traceError(ex);
			}
			// This is captured last, after defaults and listeners, so anyOnStartValuesChanged sees
			// only later edits.
			cacheOnStartValues();
		}
	}

	public void setContentView(@LayoutRes int layoutResID) {
		super.setContentView(layoutResID);

		// Get root layout of each activity and caches it, it will be used for detecting visible content view;
		mRootLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

		// Create barcode button layout if barcode scanning is enabled
		final String paramValue = MobileApplication.getParameterReader().getStringParamValue("ENABLE_BARCODE_SCANNING");
		// Only "Y", in any case, enables the barcode bar. A null, empty or other value leaves it
		// off.
		if (!MetrixStringHelper.isNullOrEmpty(paramValue) && paramValue.compareToIgnoreCase("Y") == 0) {
			// Helps to make sure barcode button container is shown at correct place on the screen
			// whenever focus is on text editor and soft keyboard comes into view.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// create layout
			createBarcodeBarLayout();
		}
	}

	private void showHideErrorBarOnStart() {
		TextView errorTextView = (TextView) findViewById(R.id.action_bar_error);
		if (errorTextView != null) {

			ImageView warningImage = (ImageView) findViewById(R.id.image_warning);
			RelativeLayout customSplitActionBar = (RelativeLayout) findViewById(R.id.custom_split_action_bar);

			// Precedence of the bar: a cached init error first, then authentication, then required
			// initialization, then sync error messages. Demo builds skip the authentication step.
			if (MetrixPublicCache.instance.containsKey("INIT_ERROR")) {
				OnClickListener errorClickListener = new OnClickListener() {
					public void onClick(View v) {
						Intent i = MetrixActivityHelper.createActivityIntent(IfsActivity.this, SyncServiceMonitor.class);
						MetrixActivityHelper.startNewActivity(IfsActivity.this, i);
					}
				};
				showErrorBar(MetrixPublicCache.instance.getItem("INIT_ERROR").toString(), errorClickListener);
			} else if (!MobileGlobal.isDemoBuild(this)
					&& (IfsServices.getSession() == null || (IfsServices.getSession() != null && !IfsServices.getSession().isAuthenticated()))) {
				if (IfsServices.getSession() != null && IfsServices.getSession().reAuthRequired()) {
					// if current session requires reauthentication, prompt user for credentials
					Intent i = new Intent(this, ReAuthenticate.class);
					i.putExtra("ERROR", IfsServices.getSession().getAuthContainerError());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					// Finishing keeps this screen from remaining beneath the credentials prompt.
					finish();
				} else if (IfsServices.getSession() != null && IfsServices.getSession().getAuthContainerError() != null) {
					// show the authentication error on the activity screen
					showSecurityError(IfsServices.getSession().getAuthContainerError(), null);
				} else {
					// if we're currently not authenticated, show login activity again
					Intent i = new Intent(this, Login.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					finish();
				}
			} else if (IsInitRequired()) {
				onInitializationRequired();
			} else if (MetrixMessageAssistant.errorMessagesExist()) {
				OnClickListener errorClickListener = new OnClickListener() {
					public void onClick(View v) {
						Intent i = MetrixActivityHelper.createActivityIntent(IfsActivity.this, SyncServiceMonitor.class);
						i.putExtra("default_tab", 3);
						MetrixActivityHelper.startNewActivity(IfsActivity.this, i);
					}
				};
				showErrorBar(getString(R.string.SyncProcessFailed), errorClickListener);

			} else {
				// The warning image and the split action bar are assumed to exist whenever the
				// error text view does.
				errorTextView.setVisibility(View.GONE);
				warningImage.setVisibility(View.GONE);
				customSplitActionBar.setVisibility(View.GONE);
			}
		}

	}

	private boolean IsInitRequired() {
		try {
			String initRequired = MobileApplication.getParameterReader().getStringParamValue("APP_INIT_REQUIRED");
			// Only the text "true", in any case, counts. A read failure is logged and treated as
			// false.
			return !MetrixStringHelper.isNullOrEmpty(initRequired) && initRequired.compareToIgnoreCase(Boolean.TRUE.toString()) == 0;
		} catch (Exception e) {
			Log.e(IfsActivity.class.getSimpleName(), "Failed to get AppParam APP_INIT_REQUIRED", e);
		}
		return false;
	}

	private void registerFieldsForContextMenu(ViewGroup parent) {
		if (parent != null) {
			// Method getChildCount() doesn't include nested views
			int childCount = parent.getChildCount();
			// A DesignerField is registered but not searched further. Any other ViewGroup is
			// searched recursively.
			for (int i = 0; i < childCount; i++) {
				// Method getChildAt() only returns direct children
				View child = parent.getChildAt(i);
				// Recursively handle nested layouts
				if (child instanceof DesignerField) {
					registerForContextMenu(child);
				} else if (child instanceof ViewGroup) {
					registerFieldsForContextMenu((ViewGroup) child);
				}
			}
		}
	}

	protected void onPause() {
		// Location goes passive while the screen is not in the foreground. onResume sets it back
		// to ACTIVE.
		IfsLocationProvider.setAppState(IfsLocationProvider.AppState.PASSIVE);
		if (mLayout != null) {

			// A fresh Bundle on each pause replaces the positions saved on the previous pause.
			mListViewStates = new Bundle();
			saveListViewStates(mLayout, mListViewStates);

		}

		super.onPause();

		// Unregistering here matches the registration in onResume, so sync callbacks reach this
		// screen only while it is resumed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncStatusReceiver);
	}

	/**
	 * Save list view states on pause. Loops through child control hierarchy and recursively saves position of all list
	 * view controls within the ui.
	 * 
	 * @param parent
	 * @param outState
	 */
	private void saveListViewStates(final ViewGroup parent, Bundle outState) {
		if (parent != null) {
			int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);

				if (child instanceof ListView) {

					int id = child.getId();
					// Lists without a positive id are skipped. The id is the key, and findViewById
					// is used to find the list again.
					if (id > 0) {
						int itemIndex = ((ListView) child).getFirstVisiblePosition();
						View itemView = ((ListView) child).getChildAt(0);
						// Offset of the first visible row from the list's top padding. For
						// example, a row top of -35 with padding 8 stores -43, and
						// setSelectionFromTop(index, -43) restores the partly scrolled row.
						int itemTop = itemView == null ? 0 : itemView.getTop() - ((ListView) child).getPaddingTop();

						Bundle myBundle = new Bundle();
						myBundle.putInt(LIST_VIEW_ITEM_INDEX, itemIndex);
						myBundle.putInt(LIST_VIEW_ITEM_INDEX_TOP, itemTop);
						// The key is the view id as a decimal string. restoreListViewStates parses
						// it back.
						outState.putBundle(String.valueOf(id), myBundle);
					}
				} else if (child instanceof ViewGroup) {
					saveListViewStates((ViewGroup) child, outState);
				}
			}
		}
	}

	protected void onResume() {
		super.onResume();

		IfsLocationProvider.setAppState(IfsLocationProvider.AppState.ACTIVE);

		// Before the first pause there are no saved states and nothing is restored.
		restoreListViewStates();

		LocalBroadcastManager.getInstance(this).registerReceiver(syncStatusReceiver, SyncManager.OnSyncReceiver.INTENT_FILTER);

	}

	/**
	 * Restore list view from saved states for onPause(). Recursively looks all ListViews and reselect items with saved
	 * indexes
	 */
	void restoreListViewStates() {
		if (mLayout != null && mListViewStates != null) {
			for (String key : mListViewStates.keySet()) {
				final int id = Integer.parseInt(key);
				View myView = mLayout.findViewById(id);
				if (myView instanceof ListView) {
					Bundle myBundle = mListViewStates.getBundle(key);
					final int index = myBundle.getInt(LIST_VIEW_ITEM_INDEX, 0);
					final int scrollTop = myBundle.getInt(LIST_VIEW_ITEM_INDEX_TOP);
					final View view = myView;

					// Posted so the selection is applied after onResume returns rather than during
					// it.
					myView.post(new Runnable() {
						public void run() {
							((ListView) view).setSelectionFromTop(index, scrollTop);
						}
					});
				}
			}
		}
	}

	protected void setupCommandButtons(int style) {
		// The ADD_NEXT, SAVE_NEXT and UPDATE_NEXT styles show the same buttons and differ only in
		// the save button's text. Styles that set the text require R.id.save to exist in the
		// layout.
		if (style == BUTTON_STYLE_ADD_NEXT) { // 1
			setupCommandButtons(true, true, false);
		} else if (style == BUTTON_STYLE_SAVE_NEXT) { // 2
			setupCommandButtons(true, true, false);
			Button button = (Button) findViewById(R.id.save);
			button.setText(R.string.Save);
		} else if (style == BUTTON_STYLE_UPDATE_NEXT) {// 3
			setupCommandButtons(true, true, false);
			Button button = (Button) findViewById(R.id.save);
			button.setText(R.string.Update);
		} else if (style == BUTTON_STYLE_NEXT) {// 6
			setupCommandButtons(false, true, false);
		} else if (style == BUTTON_STYLE_UPDATE) { // 4
			setupCommandButtons(false, false, true);
		} else if (style == BUTTON_STYLE_ADD) { // 5
			setupCommandButtons(true, false, false);
		} else if (style == BUTTON_STYLE_SAVE) { // 7
			setupCommandButtons(true, false, false);
			Button button = (Button) findViewById(R.id.save);
			button.setText(R.string.Save);
		} else { // default shows save and next buttons
			setupCommandButtons(true, true, false);
		}
	}

	/**
	 * Buttons missing from the layout are ignored.
	 */
	protected void setupCommandButtons(boolean showSave, boolean showNext, boolean showUpdate) {
		Button addButton = (Button) findViewById(R.id.save);
		Button nextButton = (Button) findViewById(R.id.next);
		Button updateButton = (Button) findViewById(R.id.update);

		if (addButton != null) {
			if (showSave) {
				addButton.setVisibility(View.VISIBLE);
			} else {
				addButton.setVisibility(View.GONE);
			}
		}

		if (nextButton != null) {
			if (showNext) {
				nextButton.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.GONE);
			}
		}

		if (updateButton != null) {
			if (showUpdate) {
				updateButton.setVisibility(View.VISIBLE);
			} else {
				updateButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Add 'Clear' and 'ScanBarcode' items to the context menu of editable designer fields
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v instanceof DesignerField && !(v instanceof DesignerReadonlyField)) {

			// The menu is cleared so only the Clear and ScanBarcode items built here are shown.
			menu.clear();
			// A Boolean.TRUE tag under R.string.Clear forces the Clear item even for a column that
			// requires entry.
			boolean showClear = Boolean.TRUE.equals(v.getTag(R.string.Clear));

			if (mFormDef != null) {
				for (MetrixTableDef table : mFormDef.tables) {
					for (MetrixColumnDef column : table.columns) {
						if (column.id.intValue() == v.getId()) {

							// fields which do not require entry can be cleared
							boolean entryAction = !column.isEntryRequired();
							if (entryAction) {
								showClear = true;
								// This break leaves only the column loop. showClear stays true for
								// the rest of the search.
								break;
							}
						}
					}
				}
			}

			if (showClear) {
				// The view id is used as the item id. onContextItemSelected hands it to
				// onViewCleared.
				menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.Clear));
			}

			if (v instanceof EditText && !(v instanceof DesignerDateTimeField)) {

				Drawable[] compoundDrawables = ((EditText) v).getCompoundDrawables();
				// A right-hand compound drawable (index 2 of left, top, right, bottom) is taken as
				// the field's own barcode button, so no menu item is added.
				boolean hasBarcodeLookUp = compoundDrawables != null && compoundDrawables[2] != null;

				// if we have a barcode button on the text view then dont add a option menu item
				if (!hasBarcodeLookUp) {
					String enableBarcodeScanning = MobileApplication.getParameterReader().getStringParamValue("ENABLE_BARCODE_SCANNING");
					if (!MetrixStringHelper.isNullOrEmpty(enableBarcodeScanning) && enableBarcodeScanning.compareToIgnoreCase("Y") == 0) {
						menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.ScanBarcode));
					}
				}
			}

			// Save current focused view which has context menu displayed. This will be used to populate textview when
			// user returns from bar code scanner activity
			MetrixPublicCache.instance.addItem(METRIX_VIEW_DISPLAYING_CONTEXT_MENU, v.getId());

		}

	}

	/**
	 * Handle scan barcode and clear options from long press context menu.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// Titles are compared instead of item ids because both Clear and ScanBarcode use the
		// field's view id as their item id. ScanBarcode is matched with contains, Clear with
		// equals.
		if (item.getTitle().toString().contains(getString(R.string.ScanBarcode))) {
			MetrixPublicCache.instance.addItem(BARCODE_SCAN_SELECTED, true);
			MetrixBarcodeAssistant barcodeHelper = new MetrixBarcodeAssistant(this);
			barcodeHelper.initiateScan();
		} else if (item.getTitle().toString().equals(getString(R.string.Clear))) {
			// The result is not used. onViewCleared always returns true.
			if (onViewCleared(item.getItemId())) {
			}
		}
		return true;
	}

	protected boolean onViewCleared(int columnId) {
		try {
			View view = findViewById(columnId);
			if (view instanceof DesignerDateTimeField) {
				// had to handle DatePicker as special case since clearing this
				// needs different approach
				((DesignerDateTimeField) view).setSelection(null);
			} else {
				// An empty string clears ordinary controls. Date-time fields need
				// setSelection(null) instead.
				MetrixControlAssistant.setValue(Integer.valueOf(columnId), mLayout, "");
			}
		} catch (Exception ex) {
			traceError(ex);
		}
		// Returns true even when clearing threw.
		return true;
	}

	/**
	 * Creates barcode button layout and register with global layout listener, Listener will be notified whenever keyboard
	 * display state changes and will be used for showing or hiding barcode button layout on screen. Barcode button will
	 * be added to the row count bar if it is already present on screen otherwise custom barcode button layout will
	 * be used.
	 * 
	 */
	protected void createBarcodeBarLayout() {

		// Row count bar layout view, may be missing from the layout
		RelativeLayout rowCountBarLayout = (RelativeLayout) findViewById(R.id.row_count_bar);
		// Barcode button layout view
		View barcodeButtonLayout = null;
		if (rowCountBarLayout == null) {
			// no row count bar in the layout, create a separate barcode bar layout
			barcodeButtonLayout = IfsBarcodeBarUtil.createNewBarcodeBarLayout(this, mRootLayout);

		} else {
			// rowCountBar layout is present, So add the Barcode image button in it. Programmatically adding this to the
			// UI.
			barcodeButtonLayout = addBarcodeButtonToRowCountBar(rowCountBarLayout);
		}
		// Cache layout which includes 'Lookup Barcode' button
		if (barcodeButtonLayout != null)
			mBarcodeButtonLayout = barcodeButtonLayout;

		// addBarcodeButtonToRowCountBar returns null once a button exists. A repeated call
		// therefore registers no second listener.
		if (mRootLayout != null && barcodeButtonLayout != null) {
			// Register for global layout changes to know when visible drawing space changes, We use this listener to
			// show or hide the barcode layout and the row count bar as needed
			mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				// Used for detecting soft keyboard when shown
				float keyboardDetectionHeight = MetrixDisplayHelper.dpToPx(mCurrentActivity, 200.0F);

				@Override
				public void onGlobalLayout() {
					// Calculate the visible interface drawable area
					int heightDiff = mRootLayout.getRootView().getHeight() - mRootLayout.getHeight();

					if (heightDiff > keyboardDetectionHeight) {

						// The focused view may ask to hide the barcode layout button and the row count bar,
						// so we need to check the hide_barcode_button and hide_row_count_bar tags
						// and behave accordingly.
						View focusedView = getCurrentFocus();
						// The focused view's tags must hold Integer visibility constants, because
						// they are cast directly. Any value other than View.VISIBLE hides the bar.
						int visibleRowCountBar = (focusedView != null && focusedView.getTag(R.id.tag_hide_row_count_bar) != null) ? (Integer) focusedView
								.getTag(R.id.tag_hide_row_count_bar) : View.VISIBLE;

						// When the row count bar exists, the barcode button was added inside it.
						// Hiding the bar therefore hides the button too, and this branch leaves
						// the button's own visibility untouched.
						if (rowCountBarLayout != null && visibleRowCountBar != View.VISIBLE) {
							// hide the row count bar
							rowCountBarLayout.setVisibility(View.GONE);
						} else {
							// soft keyboard has come into view so this means its time to show the barcode button
							// unless the focused view hides it

							int visibleBarcodeButton = (focusedView != null && focusedView.getTag(R.id.tag_hide_barcode_toolbar) != null) ? (Integer) focusedView
									.getTag(R.id.tag_hide_barcode_toolbar) : View.VISIBLE;

							// If visible barcode toolbar disabled then hide
							visibleBarcodeButton = visibleBarcodeButton == View.VISIBLE ? View.VISIBLE : View.GONE;

							// Request focus again on the focused text editor
							if (focusedView != null && focusedView instanceof EditText) {
								focusedView.requestFocus();
							}

							// This is the same non-null layout that was checked before the
							// listener was registered.
							mBarcodeButtonLayout.setVisibility(visibleBarcodeButton);

						}
					} else {
						// soft keyboard is not in view, make sure we hide the barcode layout button
						mBarcodeButtonLayout.setVisibility(View.GONE);

						if (rowCountBarLayout != null) {
							// soft keyboard not in view, make sure we show the row count bar
							rowCountBarLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}

	}

	/**
	 * Adds the barcoding button layout to the row count bar
	 * 
	 * @param rowCountBarLayout
	 * @return the added barcode button, or null if it was already added
	 */
	protected View addBarcodeButtonToRowCountBar(ViewGroup rowCountBarLayout) {
		ImageButton barcodeButton = null;
		// At most one barcode button is added per activity. Later calls return null.
		if (!mBarcodeLayoutAdded) {
			// create new image button, Include this UI into the RowCountBar.
			barcodeButton = IfsBarcodeBarUtil.createBarcodeImageButton(this);
			rowCountBarLayout.addView(barcodeButton);
			// The button starts hidden. The global layout listener shows it only while the
			// keyboard is detected.
			barcodeButton.setVisibility(View.GONE);
			RelativeLayout.LayoutParams barcodeButtonLayout = (RelativeLayout.LayoutParams) barcodeButton.getLayoutParams();
			// The layout params are read after addView, so they are the ones belonging to the row
			// count bar.
			barcodeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
			// this is first time added. so we did it.
			mBarcodeLayoutAdded = true;
		}
		return barcodeButton;
	}

	private void cacheOnStartValues() {
		if (mFormDef != null && mFormDef.tables.size() > 0) {
			Hashtable<Integer, String> onStartValues = new Hashtable<Integer, String>();
			for (MetrixTableDef table : mFormDef.tables) {
				for (MetrixColumnDef column : table.columns) {
					// Keyed by column id. The values are compared with compareTo in
					// anyOnStartValuesChanged.
					onStartValues.put(column.id, MetrixControlAssistant.getValue(column.id, mLayout));
				}
			}
			MetrixPublicCache.instance.addItem("MetrixOnStartValues", onStartValues);
		}
	}

	@SuppressWarnings("unchecked")
	protected boolean anyOnStartValuesChanged() {
		if (mFormDef != null && mFormDef.tables.size() > 0) {
			// This reads the map written by cacheOnStartValues at first start.
			Hashtable<Integer, String> onStartValues = (Hashtable<Integer, String>) MetrixPublicCache.instance.getItem("MetrixOnStartValues");
			Enumeration<Integer> columnIds = onStartValues.keys();
			while (columnIds.hasMoreElements()) {
				Integer columnId = columnIds.nextElement();
				// Any single differing column reports a change.
				if (onStartValues.get(columnId).compareTo(MetrixControlAssistant.getValue(columnId, mLayout)) != 0) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Display an ignore changes dialog when backing out of updates
	 */
	public void showIgnoreErrorDialog(String message, final Class nextActivity, final boolean finishCurrentActivity) {

		// ensure that we have a period at the end of the current message
		// before we add the question text
		if (message.endsWith(".") == false) {
			message += ".";
		}
		message += " " + "Continue without saving?";

		final android.content.Context activity = this;

		// The dialog is not cancelable, so the back key cannot dismiss it and the user must
		// choose.
		new AlertDialog.Builder(this).setCancelable(false).setMessage(message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// With a null nextActivity, Yes only closes the dialog and this screen
						// stays.
						if (nextActivity != null) {
							if (finishCurrentActivity) {
								final Intent i = MetrixActivityHelper.createActivityIntent((Activity) activity, nextActivity);
								MetrixActivityHelper.startNewActivityAndFinish((Activity) activity, i);
							} else {
								final Intent i = MetrixActivityHelper.createActivityIntent((Activity) activity, nextActivity);
								MetrixActivityHelper.startNewActivity((Activity) activity, i);
							}
						}
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.system, menu);

		Resources res = getResources();
		// The developer-options flag shows all three optional items regardless of their feature
		// flags.
		boolean debug = res.getBoolean(R.bool.DEBUG_DeveloperOptions);

		// handle hiding/showing specific menu items
		if (debug || res.getBoolean(R.bool.FEATURE_DatabaseViewer))
			menu.findItem(R.id.system_menu_dbviewer).setVisible(true);

		if (debug || res.getBoolean(R.bool.FEATURE_ListMobileSecurity))
			menu.findItem(R.id.system_menu_security).setVisible(true);

		if (debug || res.getBoolean(R.bool.FEATURE_Query))
			menu.findItem(R.id.system_menu_query).setVisible(true);

		// The help item appears only when helpText is non-empty.
		if (!TextUtils.isEmpty(helpText))
			menu.findItem(R.id.system_menu_help).setVisible(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();

		if (itemId == R.id.system_menu_admin) {
			MetrixActivityHelper.startNewActivity(this, MetrixActivityHelper.createActivityIntent(this, ApplicationSettings.class));
		} else if (itemId == R.id.system_menu_sync) {
			MetrixActivityHelper.startNewActivity(this, MetrixActivityHelper.createActivityIntent(this, SyncServiceMonitor.class));
		} else if (itemId == R.id.system_menu_security) {
			MetrixActivityHelper.startNewActivity(this, MetrixActivityHelper.createActivityIntent(this, IfsMobileSecurityList.class));
		} else if (itemId == R.id.system_menu_dbviewer) {
			MetrixActivityHelper.startNewActivity(this, MetrixActivityHelper.createActivityIntent(this, DatabaseViewer.class));
		} else if (itemId == R.id.system_menu_dbcopy) {
			// no action for database copy
		} else if (itemId == R.id.system_menu_query) {
			MetrixActivityHelper.startNewActivity(this, MetrixActivityHelper.createActivityIntent(this, Query.class));
		} else if (itemId == R.id.system_menu_about) {
			About f = About.newInstance();
			f.setRetainInstance(false);
			f.show(getSupportFragmentManager(), "about_dialog");
		} else if (itemId == R.id.system_menu_help) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Ifs_Dialog);
			builder.setMessage(helpText);
			builder.setPositiveButton(R.string.Close, null);
			builder.show();
		} else if (itemId == R.id.system_menu_log_off) {
			Intent i = MetrixActivityHelper.createActivityIntent(this, Login.class);
			i.putExtra("SIGN_OUT", true);
			MetrixActivityHelper.startNewActivityAndFinish(this, i);
		} else if (item.getItemId() == R.id.item_lookup_barcode) {
			View currentFocusedView = mCurrentActivity.getCurrentFocus();
			// Caches the focused field's id so onActivityResult can write the scan into it.
			MetrixPublicCache.instance.addItem(METRIX_VIEW_BARCODE_BUTTON_PRESSED, currentFocusedView.getId());
			MetrixPublicCache.instance.removeItem(METRIX_VIEW_DISPLAYING_CONTEXT_MENU);
			MetrixPublicCache.instance.addItem(BARCODE_SCAN_SELECTED, true);
			MetrixBarcodeAssistant barcodeHelper = new MetrixBarcodeAssistant(this);
			barcodeHelper.initiateScan();
		}

		// handle extended items for each child activity here
		return super.onOptionsItemSelected(item);
	}

	protected void checkOpenConnectionToDatabase() {
		// Only builds whose manifest meta flag EncryptDatabase is true are checked. Unencrypted
		// builds never restart here.
		if (MetrixApplicationAssistant.getMetaBooleanValue(this, "EncryptDatabase") && !MobileApplication.DatabaseLoaded) {
			LogManager.getInstance(this).info("We have no open connection to the encrypted database, restarting app");
			Intent i = new Intent(this, Login.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			// System.exit does not return. This ends the process straight after the Login activity
			// is requested.
			System.exit(1);
		}
	}

	/**
	 * Called when a view has been clicked. Opens the full text editor for the clicked designer field.
	 * 
	 * @param v
	 *            The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		// Look for DesignerField control in the form definition so that we have
		// the column, table, and constraint information.
		if (mFormDef != null) {
			for (MetrixTableDef table : mFormDef.tables) {
				for (MetrixColumnDef column : table.columns) {
					if (column.id.intValue() == v.getId()) {
						// Do not allow editing for read-only fields
						if (!(v instanceof DesignerReadonlyField)) {
							Intent i = new Intent(this, FullTextEdit.class);

							// Setup information so the full text edit activity
							// can load the appropriate data.
							i.putExtra("table_name", table.tableName);
							i.putExtra("column_name", column.columnName);
							i.putExtra("column_value", MetrixControlAssistant.getValue(column, mLayout));
							// The column's own limit wins. The LargeEditText limit and barcode
							// flag are sent only when the column has no positive maximum.
							int maxLength = column.maximumCharacters;
							if (maxLength > 0) {
								i.putExtra("max_length", maxLength);
							} else if (LargeEditText.class.isInstance(v)) {
								LargeEditText largeEdit = (LargeEditText) v;
								i.putExtra("max_length", largeEdit.getMaxLength());
								i.putExtra("SHOW_BARCODE_LAYOUT", largeEdit.getShowBarcodeToolbar());
							}

							if (MetrixStringHelper.isNullOrEmpty(column.friendlyName)) {
								// An empty string is sent instead of null, so FullTextEdit always
								// receives the extra.
								i.putExtra("friendly_name", "");
							} else {
								i.putExtra("friendly_name", column.friendlyName);
							}
							// Start a sub activity to allow the user to edit
							// with a larger text window.
							startActivityForResult(i, EDIT_FULLTEXT);
							// Once we have found the column do not process any
							// other columns
							break;
						}
					}
				}
			}
		}
	}

	public void hideKeyboardOnCurrentActivity() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// This relies on mRootLayout, which only setContentView(int) sets.
		imm.hideSoftInputFromWindow(mRootLayout.getWindowToken(), 0);
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Unlike onClick, this assumes mFormDef is already set.
			for (MetrixTableDef table : mFormDef.tables) {
				for (MetrixColumnDef column : table.columns) {
					if (column.id.intValue() == v.getId()) {
						// Do not allow editing for read-only fields
						if (!(v instanceof DesignerReadonlyField)) {
							Intent i = new Intent(this, FullTextEdit.class);

							// Setup information so the full text edit activity
							// can load the appropriate data.
							i.putExtra("table_name", table.tableName);
							i.putExtra("column_name", column.columnName);
							i.putExtra("column_value", MetrixControlAssistant.getValue(column, mLayout));
							// Here the LargeEditText limit is always sent, and the column's
							// maximumCharacters is not consulted.
							if (LargeEditText.class.isInstance(v)) {
								LargeEditText largeEdit = (LargeEditText) v;
								i.putExtra("max_length", largeEdit.getMaxLength());
								i.putExtra("SHOW_BARCODE_LAYOUT", largeEdit.getShowBarcodeToolbar());
							}

							if (MetrixStringHelper.isNullOrEmpty(column.friendlyName)) {
								i.putExtra("friendly_name", "");
							} else {
								i.putExtra("friendly_name", column.friendlyName);
							}
							// Start a sub activity to allow the user to edit
							// with a larger text window.
							startActivityForResult(i, EDIT_FULLTEXT);
							// Once we have found the column do not process any
							// other columns
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Request code shared by onClick and onFocusChange. onActivityResult matches on it.
	 */
	public static final int EDIT_FULLTEXT = 100;

	/**
	 * Called when an activity returns to set the column value we are currently editing.
	 * 
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case EDIT_FULLTEXT:
				if (resultCode == RESULT_OK) {
					// Table and column are matched case-insensitively against the names
					// FullTextEdit returns. Every matching column is set.
					String tableName = data.getStringExtra("table_name");
					String columnName = data.getStringExtra("column_name");
					String columnValue = data.getStringExtra("column_value");

					// This assumes mFormDef is set when a full-text edit returns.
					for (MetrixTableDef table : mFormDef.tables) {
						if (table.tableName.compareToIgnoreCase(tableName) == 0) {
							for (MetrixColumnDef column : table.columns) {
								if (column.columnName.compareToIgnoreCase(columnName) == 0) {
									try {
										MetrixControlAssistant.setValue(column, mLayout, columnValue);
									} catch (Exception e) {
										LogManager.getInstance().error(e.getMessage());
									}
								}
							}
						}

					}
				}
				break;

			case 49374: // barcode scanner request code

				final MetrixBarcodeScanResult scanResult = MetrixBarcodeAssistant.parseActivityResult(requestCode, resultCode, data);

				if (scanResult != null) {
					try {
						// There are two scenarios here.
						// 1. User has invoked barcode scanning by clicking barcode image button from bar code toolbar.
						// 2. User has invoked barcode scanning from context menu.
						// To make this working we need to understand which textview is issuing scan operation.
						int currentFocusedViewId = -1;

						// The context-menu origin is checked first. The id cached by the barcode
						// button is read only when no context-menu id is cached.
						Object mContextMenuView = MetrixPublicCache.instance.getItem(METRIX_VIEW_DISPLAYING_CONTEXT_MENU);
						if (mContextMenuView != null) {
							// the scan was started from the context menu of this view
							currentFocusedViewId = ((Number) mContextMenuView).intValue();
						}
						if (currentFocusedViewId < 0) {
							// Context menu wasn't used, so the user has pressed the barcode image button.
							mContextMenuView = MetrixPublicCache.instance.getItem(METRIX_VIEW_BARCODE_BUTTON_PRESSED);
							currentFocusedViewId = ((Number) mContextMenuView).intValue();
						}

						ViewGroup currentContentView = null;
						if (mLayout != null) {
							// mLayout represents the currently set content view.
							currentContentView = mLayout;
						} else {
							// Otherwise get hold of currently set content view.
							currentContentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
						}

						MetrixControlAssistant.setValue(Integer.valueOf(currentFocusedViewId), currentContentView, scanResult.getContents());
						MetrixControlAssistant.setFocus(currentFocusedViewId, currentContentView);

						// remove cache entries which were added to identify the origin of the barcode scan request
						MetrixPublicCache.instance.removeItem(METRIX_VIEW_DISPLAYING_CONTEXT_MENU);
						MetrixPublicCache.instance.removeItem(METRIX_VIEW_BARCODE_BUTTON_PRESSED);
						MetrixPublicCache.instance.removeItem(BARCODE_SCAN_SELECTED);

						// Close the keyboard when a barcode value was scanned, otherwise focus the view again.
						if (scanResult.getContents() != null && !scanResult.getContents().isEmpty()) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mRootLayout.getWindowToken(), 0);
						} else {
							if (currentFocusedViewId > 0) {
								mRootLayout.findViewById(currentFocusedViewId).requestFocus();
							}
						}

					} catch (Exception ex) {
						Log.e(TAG, "onActivityResult(): " + ex.getMessage(), ex);
					}
				}
				break;
		}
	}

	/**
	 * Generic way to start a new activity passing the class type.
	 * 
	 * @param precondActivity
	 */
	protected void startNewActivity(Class<?> precondActivity) {

		final Intent i = MetrixActivityHelper.createActivityIntent(this, precondActivity);
		MetrixActivityHelper.startNewActivity(this, i);
	}

	/**
	 * Generic way to start a new activity for result passing the class type.
	 * 
	 * @param precondActivity
	 * @param request
	 */
	protected void startNewActivityForResult(Class<?> precondActivity, int request) {
		final Intent i = MetrixActivityHelper.createActivityIntent(this, precondActivity);
		startActivityForResult(i, request);
	}

	protected String getDisplayText(int resource) {
		return getResources().getString(resource);

	}

	/**
	 * Calls the defineForm method to set up the form def
	 */
	protected void callDefineForm() {
		// onStart calls this hook rather than defineForm directly, so a subclass can wrap form
		// definition.
		defineForm();
	}

	//
	// Methods that are intended to be overridden.
	//
	protected void defineForm() {
	}

	protected void defaultColumnValues() {
	}

	protected void defaultValues() {
	}

	protected void setListeners() {
	}

	protected void displayPreviousCount() {
	}

	protected void beforeStartForError() {
	}

	protected void beforeUpdateForError() {
	}

	//
	// Log and trace methods
	//

	protected void addLogLine(String tag, String message) {
		LogManager.getInstance(this).debug(tag + ": " + message);
	}

	/**
	 * Writes an error to the error log
	 * 
	 * @param e
	 *            the exception to log
	 */
	protected void traceError(Exception e) {
		LogManager.getInstance(this).error(e);
	}

	private void showSecurityError(String errorMessage, final String detailedMessage) {
		try {
			OnClickListener onClickListener = new OnClickListener() {
				public void onClick(View v) {
					Intent i = MetrixActivityHelper.createActivityIntent(IfsActivity.this, ReAuthenticate.class);
					// The detailed message is forwarded only when given. For a re-authentication
					// sync error it is the sync message.
					if (detailedMessage != null) {
						i.putExtra("ERROR", detailedMessage);
					}
					MetrixActivityHelper.startNewActivity(IfsActivity.this, i);
				}
			};
			// The message "Offline" shows no bar at all.
			if (!"Offline".equals(errorMessage)) {
				String formattedErrorMessage = IfsHelper.formatError(errorMessage);
				showErrorBar(formattedErrorMessage, onClickListener);
			}
		} catch (Exception ex) {
			traceError(ex);
		}
	}

	private void showErrorBar(String errorMessage, OnClickListener onClickListener) {
		TextView errorTextView = (TextView) findViewById(R.id.action_bar_error);

		if (errorTextView != null) {

			ImageView warningImage = (ImageView) findViewById(R.id.image_warning);
			RelativeLayout customSplitActionBar = (RelativeLayout) findViewById(R.id.custom_split_action_bar);
			// The text, warning image and split bar are always shown together.
			errorTextView.setVisibility(View.VISIBLE);
			warningImage.setVisibility(View.VISIBLE);
			customSplitActionBar.setVisibility(View.VISIBLE);
			// A null listener keeps the previously set listener.
			if (onClickListener != null)
				errorTextView.setOnClickListener(onClickListener);
			// A null message keeps the previously shown text.
			if (errorMessage != null)
				errorTextView.setText(errorMessage);
		}

	}

	/*
	 * OnSyncListener
	 */
	/**
	 * Override this method to customize behavior of the activity when sync status changes to maintain consistent look'n'
	 * feel across all screens.
	 */
	@CallSuper
	public void onSyncStarted() {

	}

	/**
	 * Override this method to customize behavior of the activity when sync status change is finished to maintain
	 * consistent look'n' feel across all screens.
	 */
	@CallSuper
	public void onSyncFinished() {

	}

	/**
	 * Override this method to customize behavior of the activity when sync status change is finished with error to
	 * maintain consistent look'n' feel across all screens.
	 */
	@CallSuper
	public void onSyncError(int errorStatus, String message) {
		if (errorStatus == 21) {
			// initialization needed, prompt the user to reinitialize
			View.OnClickListener onClickListener = new OnClickListener() {
				public void onClick(View v) {
					Intent i = MetrixActivityHelper.createActivityIntent(IfsActivity.this, ApplicationSettings.class);
					MetrixActivityHelper.startNewActivity(IfsActivity.this, i);
				}
			};

			// Don't show this dialog if the reinitialize dialog is already visible
			Fragment existingDialogFragment = getSupportFragmentManager().findFragmentByTag(ReinitializeDevice.getTAG());
			// No second dialog is shown while one with this tag exists or while initialization is
			// running.
			if (existingDialogFragment == null && !SyncServiceMonitor.getIsInitializing()) {
				ReinitializeDevice f = ReinitializeDevice.newInstance();
				f.show(getSupportFragmentManager(), ReinitializeDevice.getTAG());
			}

		} else if (errorStatus == 10) {
			// A fixed prompt is shown, and the sync message is passed on to ReAuthenticate when
			// the bar is tapped.
			showSecurityError(getString(R.string.ReauthenticateRequired), message);
		} else {
			showSecurityError(message, null);
		}

	}

	/**
	 * Give means to user to navigate to the initialization views when app init is required
	 */
	@CallSuper
	@Override
	public void onInitializationRequired() {
		OnClickListener onClickListener = new OnClickListener() {
			public void onClick(View v) {
				// navigate to the settings view so that the app can be initialized again
				Intent i = MetrixActivityHelper.createActivityIntent(IfsActivity.this, ApplicationSettings.class);
				MetrixActivityHelper.startNewActivity(IfsActivity.this, i);
			}
		};
		// Tapping the bar opens ApplicationSettings, where the app can be initialized again.
		showErrorBar(getString(R.string.InitializationRequired), onClickListener);
	}

}
