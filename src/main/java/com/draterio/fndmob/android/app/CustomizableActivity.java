package com.draterio.fndmob.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.fndmob.android.ControlAssistant;
import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.designer.Customizable;
import com.draterio.fndmob.android.designer.DesignTimeLayoutImpl;
import com.draterio.fndmob.android.designer.DesignTimeRowImpl;
import com.draterio.fndmob.android.designer.DesignerClientProfile;
import com.draterio.fndmob.android.designer.DesignerColumnDef;
import com.draterio.fndmob.android.designer.DesignerField;
import com.draterio.fndmob.android.designer.DesignerLayout;
import com.draterio.fndmob.android.designer.DesignerRow;
import com.draterio.fndmob.android.designer.DesignerToolBox;
import com.draterio.fndmob.android.designer.EditorType;
import com.draterio.fndmob.android.designer.FieldImpl;
import com.draterio.fndmob.android.designer.KeyDataField;
import com.draterio.fndmob.android.system.IfsMobileSecurity;
import com.dorravo.architecture.assistants.MetrixControlAssistant;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.metadata.MetrixFormDef;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.metadata.MetrixTableDef;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * BaseActivity with the ability to reorganize the screen in edit mode (design mode).
 * 
 * Layout sub-elements should be based on {@link DesignerLayout} element. 
 */
public class CustomizableActivity extends IfsActivity implements Customizable {

	/**
	 * These modes are bit flags combined with |=. MODE_DEFAULT is the absence of any flag.
	 */
	private static final char MODE_DEFAULT = 0;			// Default runtime mode
	private static final char MODE_HAS_LAYOUTS = 1;		// One or more layouts are present (consider customizable).
	private static final char MODE_DESIGNER_ACTIVE = 2;	// Activity is in "designer mode"

	DesignerToolBox designerToolBox;

	private char customizeMode = MODE_DEFAULT;
	
	/**
	 * The value -1 means setContentView has not been called yet.
	 */
	private int layoutResID = -1;	// Current layout resource ID.
	
	private CustomizableListAdapter listAdapter = null;
	private ListView listView = null;
    
    /**
     * Starts define form process, if not already started. Note that
     * define form can be started before setContentView is called (that is, before
     * customizable layouts are initialized). See {@link #loadCustomizableViews}.
     */
    @Override
    protected void callDefineForm() {
    	// Without this guard, every layout found during the scan would start defineForm again.
    	if (mFormDef == null) // Be careful not to call defineform after it is already started.
    		super.callDefineForm();
    }
    
	//
	// Functions
	//

	@Override
	public int getCapabilityFlags() {
		if (isInDesignMode())
			return 6;
		
		// The result is 4 combined with 2 when data is editable, else with 1. That gives 6 or 5,
		// while design mode always returns 6.
		return 4 | (isDataEditable() ? 2 : 1);
	}

	/**
	 * Always return false by default. Activities that are data editable should
	 * override this. 
	 * 
	 * @return true if data should be editable, false if not.
	 */
	protected boolean isDataEditable() {
		return false;
	}
	
	@Override
	public String getLayoutName() {
		
		// This is null until setContentView has been called.
		return layoutResID == -1 ? null : getResources().getResourceEntryName(layoutResID);
	}

	@Override
	public void setContentView(int layoutResID) {
		
		// The id is stored first because loadInDesignMode inflates the same layout again, and
		// getLayoutName derives from it.
		this.layoutResID = layoutResID;
		
		super.setContentView(layoutResID);
		
		View content = getWindow().getDecorView();
		
		// Tabbed activities handle the customizable views themselves.
		if (this instanceof CustomizableTabActivity == false) {
			
			if (content instanceof ViewGroup)
				loadCustomizableViews(null, (ViewGroup)content);
		
			if (getIntent().getBooleanExtra("DESIGNER_", false)) {
				
				// Start customization but first, show loading text.
				Toast.makeText(this, R.string.designer_loading, Toast.LENGTH_SHORT).show();
				
				// Posting defers the designer start until setContentView has returned, so the
				// layout scan above is complete and the loading toast can appear first.
				content.post(new Runnable() {
					@Override
					public void run() {
						startTemplateCustomization();
					}
				});
			}
			else {
				onInitializeTabs();
			}
		}
	}
	
	/**
	 * Sets the adapter of the list that represents the (only) list in this UI. The contentView
	 * must include a ListView with id android.R.id.list.
	 * @param adapter
	 */
	public void setListAdapter(CustomizableListAdapter adapter) {
		
		// setContentView must be called first, so the list is in the view tree.
		this.listView = (ListView)findViewById(android.R.id.list);
		
		if (this.listView == null)
			throw new RuntimeException("Error binding adapter to list view. No list view with ID android.R.id.list found in layout");
		
		listView.setAdapter(adapter);
		
		this.listAdapter = adapter;
	}

	public CustomizableListAdapter getListAdapter() {
	
		return this.listAdapter;
	}
	
	public ListView getListView() {
		return this.listView;
	}
	
	/**
	 * Scan for customizable layouts in all children. Each {@link DesignerLayout} found
	 * is built with its design time owner, or with this activity at runtime.
	 */
	private void loadCustomizableViews(ArrayList<DesignerLayout> customizables, ViewGroup vg) {
		
		// The search stops at a DesignerLayout, so layouts nested inside one are neither counted
		// nor built here.
		if (vg instanceof DesignerLayout) {
			customizeMode |= MODE_HAS_LAYOUTS;
			
			// If this is the first layout we detect on the form,
			// ensure defineForm is called prior.
			callDefineForm();
			
			if (customizables != null)
				customizables.add((DesignerLayout)vg);

			// Design-time layouts are built for the owner set by setDesignTimeLayoutOwner, which
			// may be the list adapter rather than this activity.
			if (vg instanceof DesignTimeLayoutImpl)
				((DesignTimeLayoutImpl)vg).buildLayout(((DesignTimeLayoutImpl)vg).getOwner());
			else // Runtime
				((DesignerLayout)vg).buildLayout(this);
		}
		else {
			
			int childCount = vg.getChildCount();
		
			for (int a=0; a < childCount; a++) { 
				
				View child = vg.getChildAt(a);
				
				if (child instanceof ViewGroup)
					loadCustomizableViews(customizables, (ViewGroup)child);
			}
		}
	}
	
	/**
	 * Switches the activity to design mode if it has anything to customize.
	 */
	void startTemplateCustomization() {
		
		// If there is a candidate for editing the form, perform the operation.
		if ((customizeMode & MODE_HAS_LAYOUTS) == MODE_HAS_LAYOUTS || (listAdapter != null && listAdapter.canCustomize())) {
			// The designer flag must be set before loadInDesignMode runs, because the layout
			// inflated there goes through onCreateView, which only swaps in DesignTimeRowImpl and
			// DesignTimeLayoutImpl while this flag is set.
			customizeMode |= MODE_DESIGNER_ACTIVE;
			
			if (!loadInDesignMode()) { // Returns false if there are no layouts to customize.
				
				showAlert(getString(R.string.designer_no_layouts));	// CANNOT customize
			}
			else {
				onInitializeTabs();
				
				// Invalidation needed to show the designer menu items.
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	public void onInitializeTabs() {
		// To be overridden by tabbed activities.
	}
	
	public void setDesignerIntentExtras(Bundle b) {
		
		// To be overridden by tabbed activities.
	}
	
	void showAlert(String message) {
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);
		 alert.setMessage(message);
		 alert.show();
	}

	
    /**
     * Saves the customized templates of the given layouts.
     */
    public void saveCustomizedTemplate(ArrayList<DesignerLayout> customizables) {
        
    	if (customizables != null) { 
	        try {
	        	for (DesignerLayout dl : customizables) {
	        		
	        		DesignTimeLayoutImpl dtl = (DesignTimeLayoutImpl)dl;
	        		
	        		dtl.saveCustomizedTemplate(true);
	        	}
	        	
	        	Toast.makeText(this, R.string.designer_template_saved, Toast.LENGTH_SHORT).show();
	        	
	        } catch (Throwable e) {
	        	e.printStackTrace();
	        	// Saving stops at the first layout that fails. Layouts saved before it stay saved,
	        	// and the success toast is skipped.
	        	showAlert(e.toString());
	        }
    	}
    }

	@Override
	public MetrixFormDef getFormDef() {
		
		return mFormDef;
	}

	/**
	 * Returns true if this activity may be customized. That is, if one or
	 * more customizable layouts (or a customizable list adapter) are present,
	 * design mode is not active and the user is authorized.
	 * 
	 * @return true if the activity can be customized.
	 */
	public boolean canCustomize() {
		// This is false once design mode is active, so the customize menu item is not offered
		// again inside the designer.
		return (
				((customizeMode & MODE_HAS_LAYOUTS) == MODE_HAS_LAYOUTS || (listAdapter != null && listAdapter.canCustomize()))
				&& (customizeMode & MODE_DESIGNER_ACTIVE) == 0	// Not in design mode.
				&& IfsMobileSecurity.getInstance().isActivityAuthorized("EnableLayoutDesigner"));
	}
	
	/**
	 * Inflate each customizable view in the designer view and set up the designer tool box.
	 * 
	 * @return true if the tool box accepted the customizable layouts, false if no layouts
	 * are available for design time.
	 */
	public boolean loadInDesignMode() {
		
		boolean canCustomize = false;
		
		setTitle(R.string.designer_title);
		
		// Inflate the designer_action_bar_activity layout into content.
		// Now the designer main view has an ActionBar, and the content
		// view with id designer_action_bar_activity_content is where the activity
		// content should go.
		
		super.callDefineForm();
        // This calls the superclass directly so layoutResID keeps pointing at the activity's own
        // layout, which is inflated into the designer container below, and so the overriding
        // setContentView does not scan layouts or post the designer start again.
        super.setContentView(R.layout.designer_main_view_action_bar);
        
        LinearLayout activity_content = (LinearLayout)findViewById(R.id.designer_action_bar_activity_content);
        
        View content = getLayoutInflater().inflate(layoutResID, activity_content, true);
        // The activity owner has to be assigned before loadCustomizableViews below, because
        // design-time layouts are built with getOwner(). Layouts that already have an owner keep
        // it.
        setDesignTimeLayoutOwner(content, this); // Set the designer absolute top-level owner.
        
        if (listAdapter != null) {
        	
        	// Find the list, remove it and insert the list item layout in its place.
        	View list = content.findViewById(android.R.id.list);
        	
        	// This expects the layout to contain android.R.id.list. Without it, list is null and
        	// this line throws.
        	ViewGroup listParent = (ViewGroup)list.getParent();
        	int indexOfList = listParent.indexOfChild(list);
        	listParent.removeView(list);
        	View listLayout = getLayoutInflater().inflate(listAdapter.getListItemLayoutId(), activity_content, false);
        	// Adding the list item at the old index keeps the list's place among its siblings.
        	listParent.addView(listLayout, indexOfList);
        	
        	// The list item layout is inserted after the activity owner was assigned, so its
        	// design-time layouts get the list adapter as owner instead.
        	setDesignTimeLayoutOwner(listLayout, listAdapter);
        }
        
    	ArrayList<DesignerLayout> customizables = new ArrayList<DesignerLayout>(4);

        loadCustomizableViews(customizables, activity_content);
        
        disableNonCustomizableLayouts(activity_content);
        
        if (customizables.size() > 0) {
	        // Remove the split action bar, otherwise we would end up with
        	// two bars at the bottom during design mode. 
        	View header = content.findViewById(R.id.custom_split_action_bar);
        	if (header != null) {
        		((ViewGroup)header.getParent()).removeView(header);
        	}
        	
        	View deco = getWindow().getDecorView();
        	
			// The tool box is cached on the decor view, so rebuilding in onStart reuses the same
			// instance, as do onBackPressed and onSaveInstanceState.
			designerToolBox = (DesignerToolBox)deco.getTag(R.id.tag_tool_box);
	        if (designerToolBox == null) {
		        designerToolBox = new DesignerToolBox(this);
	        	deco.setTag(R.id.tag_tool_box, designerToolBox);
	        }
        	
			// Hide the row count bar, in case there is any.
			RelativeLayout rlRowCountBar = (RelativeLayout)findViewById(R.id.row_count_bar);
			if (rlRowCountBar != null)
				rlRowCountBar.setVisibility(View.GONE);
			
			// This is false when there are no customizable layouts, and then designerToolBox may
			// still be unset.
			canCustomize = designerToolBox.setDesignerLayoutList(customizables);
        }
        
        return canCustomize;
	}
	
	/**
	 * Walks the view tree and disables every view that does not contain a
	 * designer element, by calling {@link View#setEnabled(boolean)}. 
	 * 
	 * DesignerLayout, DesignerRow, DesignerField and TabWidget views are left as they are.
	 * 
	 * @return true if a designer element was detected, else false.
	 */
	private boolean disableNonCustomizableLayouts(ViewGroup parent) {
		
		boolean ret = false;
		
		if (parent instanceof DesignerLayout
			|| parent instanceof DesignerRow
			|| parent instanceof DesignerField
			|| parent instanceof TabWidget) {
			// Don't do anything with "special" views.
			ret = true;
		}
		else {
			
			int childCount = parent.getChildCount();
			
			ViewGroup vg = null;
			
			for (int a=0; a < childCount; a++) { 
				
				View view = parent.getChildAt(a);
				
				if (view instanceof ViewGroup) {
					
					vg = (ViewGroup)view;
					
					// A group stays enabled if any descendant is a designer element. Otherwise it
					// is disabled, and leaves are always disabled. The top-level parent itself is
					// never changed.
					boolean canCustomize = disableNonCustomizableLayouts(vg);
					
					if (!canCustomize)
						view.setEnabled(false);
					
					ret |= canCustomize;
				}
				else {
					// Leaf element, usually a field.
					view.setEnabled(false);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Walks view tree and sets the owner of each {@link DesignTimeLayoutImpl} that has none.
	 * @param owner
	 */
	void setDesignTimeLayoutOwner(View containerView, Customizable owner) {
		
		// The walk does not descend into a DesignTimeLayoutImpl, and an existing owner is never
		// replaced.
		if (containerView instanceof DesignTimeLayoutImpl) {
			
			if (((DesignTimeLayoutImpl)containerView).getOwner() == null)
				((DesignTimeLayoutImpl)containerView).setOwner(owner);
		}
		else if (containerView instanceof ViewGroup) {
		
			for (int a=0, count=((ViewGroup) containerView).getChildCount(); a < count; a++) {
				
				setDesignTimeLayoutOwner(((ViewGroup)containerView).getChildAt(a), owner);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// In design mode the designer view is rebuilt on every start.
		if ((customizeMode & MODE_DESIGNER_ACTIVE) == MODE_DESIGNER_ACTIVE) {
			
			loadInDesignMode();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (listAdapter != null)
			listAdapter.stop(); // Make sure to stop the adapter's loading.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // State is restored into the layouts here and again in onRestoreInstanceState.
        if (savedInstanceState != null) {
        	
    		// Restore state to our DesignerLayout objects.
        	
    		View content = getWindow().getDecorView();
    		
    		if (content instanceof ViewGroup)
    			restoreInstanceState(savedInstanceState, (ViewGroup)content);
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if (isInDesignMode()) {
			// In design mode the normal menu is cleared and replaced by the designer menu.
			menu.clear();
			
			getMenuInflater().inflate(R.menu.designer, menu);
			
			return true;
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (isInDesignMode()) {
			return designerToolBox.onPrepareOptionsMenu(menu);
		}
		else {
			// Have canCustomize check if the security for running designer is
			// allowed at runtime.
			MenuItem customize = menu.findItem(R.id.system_menu_customize);
			if (customize != null && canCustomize())
				customize.setVisible(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The tool box sees the item first, and the item then still goes through the checks below.
		if (isInDesignMode())
			designerToolBox.onOptionsItemSelected(item);
		
		if (item.getItemId() == R.id.system_menu_customize) {
			
			// Design mode is entered only by relaunching with this extra. The current instance
			// finishes before the new one starts.
			Intent newIntent = getIntent();
			newIntent.putExtra("DESIGNER_", Boolean.TRUE);	// Its the relaunch that lets us enable design mode.
			
			finish();
			
			startActivity(newIntent);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		
		if (isInDesignMode()) {
			
			// Confirm save. There should be a tool box already setup when during design mode.
			
	        View deco = getWindow().getDecorView();
	        DesignerToolBox tb = (DesignerToolBox)deco.getTag(R.id.tag_tool_box);
	        // Returning here keeps the user in design mode.
	        if (!tb.querySave()) // False if design mode should not be left yet.
	        	return;
			
			DesignerClientProfile.clear(); // Reset all client specific designer data.
		
			Intent newIntent = getIntent();
			// The relaunch runs without the designer, and super.onBackPressed below finishes this
			// instance.
			newIntent.putExtra("DESIGNER_", Boolean.FALSE);	// Relaunch without design mode.
			
			// Keep the active tab for tabbed activities.
			if (this instanceof CustomizableTabActivity)
				newIntent.putExtra("ACTIVE_TAB_", getIntent().getStringExtra("ACTIVE_TAB_"));
			
			startActivity(newIntent);
		}
        
		super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
        if (isInDesignMode()) {
        	
        	// Capture work in progress.
        	try {
		        View deco = getWindow().getDecorView();
		        DesignerToolBox tb = (DesignerToolBox)deco.getTag(R.id.tag_tool_box);
		        
		        tb.saveInstanceState();
        	} catch (Throwable e) {
        		e.printStackTrace();
        	}
        }

		super.onSaveInstanceState(outState);
		
		View content = getWindow().getDecorView();
		
		if (content instanceof ViewGroup)
			saveInstanceState(outState, (ViewGroup)content);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		View content = getWindow().getDecorView();
		
		if (content instanceof ViewGroup)
			restoreInstanceState(savedInstanceState, (ViewGroup)content);
	}

	
	private void restoreInstanceState(Bundle savedInstanceState, ViewGroup container) {
		
		if (container instanceof DesignerLayout) {
			
			((DesignerLayout)container).restoreInstanceState(savedInstanceState);
			// Nested layouts are left to the DesignerLayout itself, as in saveInstanceState.
			return;
		}
		
		int count = container.getChildCount();
	
		for (int a=0; a < count; a++) {
			
			View child = container.getChildAt(a);
			if (child instanceof ViewGroup)
				restoreInstanceState(savedInstanceState, (ViewGroup)child);
		}
	}
	
	private void saveInstanceState(Bundle outState, ViewGroup container) {
		
		if (container instanceof DesignerLayout) {
			
			((DesignerLayout)container).saveInstanceState(outState);
			// Nested layouts belong to the outer DesignerLayout, which saves them itself.
			return;		// Don't search for layouts within the DesignerLayout.
		}
		
		int count = container.getChildCount();
	
		for (int a=0; a < count; a++) {
			
			View child = container.getChildAt(a);
			if (child instanceof ViewGroup)
				saveInstanceState(outState, (ViewGroup)child);
		}
	}
	
	/**
	 * Wrapper for {@link #setReadOnly(View)}.
	 *  
	 * @param viewId ID of the view to make read-only.
	 */
	protected void setReadOnly(int viewId) {

		setReadOnly((View) findViewById(viewId));
	}

	/**
	 * Same as {@link ControlAssistant#makeReadOnly(View, android.app.Activity)} except
	 * that a DesignerField inside a DesignerLayout is replaced by a read-only field.
	 * 
	 * @param view View to set as read-only.
	 */
	protected void setReadOnly(View view) {
		
		if (view instanceof DesignerField) {
			
			// If the view has a wrapping DesignerLayout, set view to read-only using DesignerLayout
			// editing.
			View viewIrkYes = view;
			// The walk goes up the parents. If a DesignerLayout is found, the field is replaced
			// inside its row. If the parent becomes null first, the view falls through to
			// ControlAssistant.
			do {

				if (viewIrkYes == null)
					break;

				viewIrkYes = (View)viewIrkYes.getParent();
				
				if (viewIrkYes instanceof DesignerLayout) {
					
					setReadOnly((DesignerField)view);
					return;
				}
				
			}
			while (true);
		}
		
		ControlAssistant.makeReadOnly(view, this);
	}
	
	private void setReadOnly(DesignerField designerField) {
		
		// The field's direct parent must be a DesignerRow, or this cast throws.
		DesignerRow row = (DesignerRow)((View)designerField).getParent();
		
		EditorType editorType = EditorType.toType(designerField.getTypeId());
		
		FieldImpl inFieldImpl = FieldImpl.getField((View)designerField);
		
		DesignerField rodf = editorType.create(
				this,
				row,
				DesignerField.Util.from(designerField),
				inFieldImpl.getColumnDef(),
				true,
				false);
			
		// Replace the read-write field with the read-only field
		// at the same position in the row.
		
		copyViewAttributes((View)rodf, (View)designerField);

		// The layout params and index are read before removeView, because the field is no longer
		// in the row afterwards.
		ViewGroup.LayoutParams rodfLp = row.getLayoutParams(designerField);
		int indexInRow = row.indexOfChild((View)designerField);
		
		row.removeView((View)designerField);
		row.addField(this, 
				inFieldImpl.getColumnDef(), 
				rodf, 
				rodfLp, 
				indexInRow, 
				true,
				null);
	}
	
	private void copyViewAttributes(View destField, View viewAtr) {
		
		destField.setId(viewAtr.getId());

		if (destField instanceof TextView) {

			// If the source is not a TextView, the text is cleared.
			CharSequence text = null;
			
			if (viewAtr instanceof TextView)
				text = ((TextView)viewAtr).getText();
			
			((TextView)destField).setText(text);
		}
		
		if (viewAtr instanceof Spinner && destField instanceof Spinner) {
			
			SpinnerAdapter adapter = ((Spinner)viewAtr).getAdapter();

			((Spinner)destField).setAdapter(adapter);
			
			int current = ((Spinner)viewAtr).getSelectedItemPosition();
			((Spinner)destField).setSelection(current, false);
		}
	}
	
	public boolean isInDesignMode() {
		return (customizeMode & CustomizableActivity.MODE_DESIGNER_ACTIVE) == CustomizableActivity.MODE_DESIGNER_ACTIVE;
	}
	
	@Override
	protected void defaultColumnValues() {
		
		// Client designer data is reset before the form definition is built.
		DesignerClientProfile.clear();
		
		callDefineForm();
		
		MetrixFormDef formDef = getFormDef();
	
		if (formDef == null || formDef.tables == null)
			return;
		
		for (MetrixTableDef tableDef : formDef.tables) {
			
			// Only INSERT tables receive default values.
			if (tableDef.transactionType != MetrixTransactionTypes.INSERT)
				continue; // Default values are set for INSERT tables only.
			
			setDefaultTableColumnValues(tableDef);
		}
	}
	
	private void setDefaultTableColumnValues(MetrixTableDef tableDef) {
		
		ArrayMap<String, String> defaultColumnValues = MetrixDatabaseManager.getTableDefaultValues(tableDef.tableName);
		
		for (MetrixColumnDef columnDef : tableDef.columns) {
			
			String defVal = defaultColumnValues.get(columnDef.columnName);
			
			// Null or empty defaults are skipped so they don't overwrite the field.
			if (MetrixStringHelper.isNullOrEmpty(defVal))
				continue;
			
			try {
				MetrixControlAssistant.setValue(columnDef, mLayout, defVal);
			} catch (Exception err) {
				// A failing column is traced and the rest still receive defaults.
				traceError(err);
			}
		}
	}
	
	/**
	 * Adds the changed designer field values (and, for INSERT tables, the remaining
	 * default values) to the transactions and passes them to MetrixUpdateManager.
	 * 
	 * @param dataList Transactions. Pass in hard-coded transaction types and table names.
	 * Fields will automatically be appended (string types).
	 * @param writeTransactionLog not used.
	 * @param transactionInfo null or transaction info
	 * @param transactionFriendlyName optional friendly transaction name for log prefix
	 * @return the result of MetrixUpdateManager.update.
	 * @throws Exception if a value has an invalid type or a table is not supported.
	 */
	protected boolean performTransactions(ArrayList<MetrixSqlData> dataList,
            boolean writeTransactionLog,
            MetrixTransaction transactionInfo,	// null or transaction info
            String transactionFriendlyName	// optional friendly transaction name for log prefix
            ) throws Exception {
		
        // This cache entry must be present. Its keys are "table.column", as built below.
        HashMap<String, String> originalValues = (HashMap<String, String>)MetrixPublicCache.instance.getItem("MetrixLayoutOriginalValues");
        ArrayList<MetrixColumnDef> columnDefsWithTypeInvalid = null;
		
        MetrixFormDef formDef = getFormDef();
        
        Iterator<MetrixTableDef> tableDefs = formDef.tables.iterator();
        
        while (tableDefs.hasNext()) {
        	
        	MetrixTableDef tableDef = tableDefs.next();
        	
        	/*
        	 * For INSERT tables, all default values of the table that are not
        	 * covered by the form's columns are added to the transaction.
        	 */
        	
        	ArrayMap<String, String> defaultValues = null;
        	
        	if (tableDef.transactionType == MetrixTransactionTypes.INSERT) {
        		
        		defaultValues = MetrixDatabaseManager.getTableDefaultValues(tableDef.tableName);
        	}
        	
        	Iterator<MetrixColumnDef> columnDefs = tableDef.columns.iterator();

        	while (columnDefs.hasNext()) {
        		
        		MetrixColumnDef colDef = columnDefs.next();
        		
        		if (defaultValues != null)
					defaultValues.remove(colDef.columnName);	// Form columns supply their own values.
        	
        		if (colDef instanceof DesignerColumnDef == false)
        			continue;
        		
        		int colId = colDef.id;
        		
        		View view = findViewById(colId);
        		
        		if (view == null)
        			continue;

        		String tabAndColumn = colDef.tableName + "." + colDef.columnName;
        		String originalValue = originalValues.get(tabAndColumn);
        		String currentValue = MetrixControlAssistant.getValue(colDef, mLayout);
        		
        		// An empty value is stored as null, so clearing a field sends null.
        		if (currentValue.length() == 0)
        			currentValue = null;
        		
        		// Only values that differ from the cached originals are added. An empty field is
        		// treated as null, so if the original is null and the field shows "", nothing is
        		// added.
        		if (!equals(originalValue, currentValue)) {
        			
        			if (currentValue != null) {
		        	
	        			if (colDef.dataType == int.class && !MetrixStringHelper.isInteger(currentValue)) {
	        				if (columnDefsWithTypeInvalid == null)
	        					columnDefsWithTypeInvalid = new ArrayList<MetrixColumnDef>(4);
	        				columnDefsWithTypeInvalid.add(colDef);
	        			}
	        			if (colDef.dataType == double.class && !MetrixStringHelper.isDouble(currentValue)) {
	        				if (columnDefsWithTypeInvalid == null)
	        					columnDefsWithTypeInvalid = new ArrayList<MetrixColumnDef>(4);
	        				columnDefsWithTypeInvalid.add(colDef);
	        			}
        			}
           
	        		// This throws when dataList has no transaction for the column's table.
	        		add(dataList, colDef.tableName, new DataField(colDef.columnName, currentValue));
        		}
        	}
        	
        	if (defaultValues != null) { // true if transaction INSERT
        		
        		for (String defColName : defaultValues.keySet()) {
        			
        			// These defaults are added for INSERT tables whether or not any field changed.
        			add(dataList, tableDef.tableName, new DataField(defColName, defaultValues.get(defColName)));
        		}
        	}
        }
        
        // The type check runs after every table has been processed, so the fields have already
        // been appended to dataList when this exception is thrown, and update is never reached.
        if (columnDefsWithTypeInvalid != null) {
        	throw new Exception("type invalid!");
        }
        
        //
    	// Remove transactions without fields and transactions
    	// that contain only KeyField values.
    	//
    	Iterator<MetrixSqlData> itSqlData =  dataList.iterator();

    	MetrixSqlData mSqlData;
    	
    	while (itSqlData.hasNext()) {
    		
    		mSqlData = (MetrixSqlData)itSqlData.next();

    		int count = mSqlData.dataFields.size();
    		
    		if (count == 0) { // No fields entered.
    			itSqlData.remove();
    			continue;
    		}
    		
    		boolean hasOnlyKeyFields = true;
    		
    		for (int o = 0; o < count; o++) {

    			if (!(mSqlData.dataFields.get(o) instanceof KeyDataField)) {
    				hasOnlyKeyFields = false;
    				break;
    			}
    		}
    		
    		// A transaction holding only KeyDataField entries would change nothing, so it is
    		// dropped, as are transactions with no fields at all.
    		if (hasOnlyKeyFields) { // Transaction will be removed.
    			itSqlData.remove();
    		}
    	}
    	
		// The writeTransactionLog argument is ignored, and true is always passed.
		return MetrixUpdateManager.update(
				dataList, 
				true, 
				transactionInfo,	// null or transaction info
				transactionFriendlyName,	// optional friendly transaction name for log prefix
				this);
	}

	/**
	 * Adds a data field to the transaction of the given table.
	 * @param mSqlTrans
	 * @param dataField a new (non-key) data field instance.
	 * @exception {@link Exception} if no transaction for the table is found.
	 */
	private void add(ArrayList<MetrixSqlData> mSqlTrans, String table, DataField dataField) throws Exception {
		
		for (MetrixSqlData mSqlTran : mSqlTrans) {
			if (table.equals(mSqlTran.tableName)) {
				mSqlTran.dataFields.add(dataField);
				return;
			}
		}

		throw new Exception("application does not support update/insert to " + table);
	}
	
	private boolean equals(String str1, String str2) {
		// This is a null-safe comparison, where two nulls count as equal.
		return str1 != null ? str1.equals(str2) : str2 == null;
	}

    @Nullable
	@Override
	public View onCreateView(String name, @NonNull Context context, @NonNull AttributeSet attrs) {
		
		if (isInDesignMode()) {
			
			// Tags are matched by fully qualified class name, which is how the XML names these
			// views.
			if (DesignerRow.class.getName().equals(name)) {
				
				return new DesignTimeRowImpl(context, attrs);
			}
			else if (DesignerLayout.class.getName().equals(name)) {
				
				return new DesignTimeLayoutImpl(context, attrs);
			}
		}
		
		return super.onCreateView(name, context, attrs);
	}	
}
