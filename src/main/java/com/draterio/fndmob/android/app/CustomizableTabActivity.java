package com.draterio.fndmob.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.designer.DesignTimeLayoutImpl;
import com.draterio.fndmob.android.designer.DesignerLayout;
import com.draterio.fndmob.android.designer.DesignerToolBox;
import com.draterio.fndmob.android.system.IfsMobileSecurity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A tab activity that is aware of the mobile application extended layout designer.
 * Concrete tab activities wishing to support designer functionality must extend this
 * class in order to work properly with the designer.
 */
public abstract class CustomizableTabActivity extends CustomizableActivity implements TabHost.OnTabChangeListener {
	
	// key identifying the string that sets the current tab into the intent extras, used when starting the designer
	private final static String ACTIVE_TAB_KEY = "ACTIVE_TAB_";
	
	/**
	 * Keyed by tab tag, so tags must be unique within the activity. Rebuilt by setContentView and
	 * cleared before onInitializeTabs runs again in design mode.
	 */
	private HashMap<String, CustomizableTabSpec> tabSpecs;

	private TabHost mTabHost;
	private int rootLayoutResId;
	private int tabCount;
	
	/**
	 * Set only by startTemplateCustomization once a customizable tab is found, and never reset
	 * here. Leaving design mode means finishing and restarting the activity.
	 */
	private boolean designerActive;
    
    @Override
    public abstract void onInitializeTabs();
    
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Kept so that design mode can inflate the same layout again inside the designer frame.
        rootLayoutResId = layoutResID;
        // The map and tab host must exist before onInitializeTabs, because addTab writes into
        // both.
        tabSpecs = new HashMap<String, CustomizableTabSpec>();
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        onInitializeTabs();

        Intent intent = getIntent();
        // The "DESIGNER_" extra is set by onOptionsItemSelected before the restart. In design mode
        // the tab extra picks the tab to customize, not just the tab to show.
        if (intent.getBooleanExtra("DESIGNER_", false)) {
        	final String tabToCustomize = intent.getStringExtra(ACTIVE_TAB_KEY);
        	if (!TextUtils.isEmpty(tabToCustomize)) {
        		Toast.makeText(this, R.string.designer_loading, Toast.LENGTH_SHORT).show();
    			// Posted so customization runs on a later pass of the UI thread, after this setup
    			// has returned, instead of replacing the content view midway.
    			mTabHost.post(new Runnable() {
    				@Override
    				public void run() {
    					startTemplateCustomization(tabToCustomize);
    				}
		        });
        	}
        }
        else if (!TextUtils.isEmpty(intent.getStringExtra(ACTIVE_TAB_KEY))) {
        	setCurrentTab(intent.getStringExtra(ACTIVE_TAB_KEY));
        }
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// In design mode the tab views are templates being edited, so no form data is loaded into
    	// them.
    	if (!isInDesignMode()) {
    		for (CustomizableTabSpec tabSpec : tabSpecs.values()) {
				tabSpec.populate();
			}
    	}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.system_menu_customize) {
			// restart this activity in design mode on the current tab
			Intent intent = getIntent();
			// The same intent is reused so its other extras survive the restart. The new instance
			// sees these two extras in setContentView.
			intent.putExtra("DESIGNER_", true);
			intent.putExtra(ACTIVE_TAB_KEY, getCurrentTab());
			finish();
			startActivity(intent);
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    
	protected void addTab(CustomizableTabSpec customizableTabSpec, String tabTag) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);
	    tabSpec.setContent(customizableTabSpec.viewGroupId);
	    tabSpec.setIndicator(customizableTabSpec.getIndicatorLabel(), customizableTabSpec.getIndicatorDrawable());
	    // tabIndex is the position in the tab widget. disableTab and setLabel rely on it matching
	    // the order tabs were added.
	    customizableTabSpec.tabIndex = tabCount++;
	    tabSpecs.put(tabTag, customizableTabSpec);
	   	mTabHost.addTab(tabSpec);
	}
	
	protected void disableTab(String tabTag) {
		CustomizableTabSpec tabSpec = getTabSpec(tabTag);
		// An unknown tag yields a null spec and a NullPointerException here.
		mTabHost.getTabWidget().getChildTabViewAt(tabSpec.tabIndex).setVisibility(View.GONE);
	}
	
	public void setCurrentTab(String tabTag) {
		mTabHost.setCurrentTabByTag(tabTag);
	}
	
	public String getCurrentTab() {
		return mTabHost.getCurrentTabTag();
	}
	
	public CustomizableTabSpec getTabSpec(String tag) {
		return tabSpecs.get(tag);
	}
	
	void setTabLabel(int tabIndex, CharSequence label) {
		((TextView) mTabHost.getTabWidget().getChildAt(tabIndex).findViewById(android.R.id.title)).setText(label);
	}
    
	@Override
	public void onTabChanged(String tabId) {
		// override in subclass
	}
	
	@Override
	public boolean canCustomize() {
		// Needs a current tab with a registered spec; otherwise getTabSpec returns null and this
		// throws.
		return !isInDesignMode() 
				&& IfsMobileSecurity.getInstance().isActivityAuthorized("EnableLayoutDesigner")
				&& getTabSpec(getCurrentTab()).canCustomize();
	}
	
	@Override
	public void setDesignerIntentExtras(Bundle intentExtras) {
		super.setDesignerIntentExtras(intentExtras);
		intentExtras.putString(ACTIVE_TAB_KEY, getCurrentTab());
		getTabSpec(getCurrentTab()).setDesignerIntentExtras(intentExtras);
	}
	
	@Override
	public boolean loadInDesignMode() {
		 // Reads back the tab that setDesignerIntentExtras stored under ACTIVE_TAB_KEY.
		 startTemplateCustomization(getIntent().getStringExtra(ACTIVE_TAB_KEY));
		 return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key as the intent extra. The tab is restored before each spec restores its own
		// state.
		outState.putString(ACTIVE_TAB_KEY, getCurrentTab());
		for (CustomizableTabSpec tabSpec : tabSpecs.values()) {
			tabSpec.onSaveInstanceState(outState);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(ACTIVE_TAB_KEY)) {
			setCurrentTab(savedInstanceState.getString(ACTIVE_TAB_KEY));
		}
		for (CustomizableTabSpec tabSpec : tabSpecs.values()) {
			tabSpec.onResumeInstanceState(savedInstanceState);
		}
	}

	@Override
	public boolean isInDesignMode() {
		return designerActive;
	}
    
	void startTemplateCustomization(String tabToCustomize) {
		CustomizableTabSpec tabSpec = getTabSpec(tabToCustomize);
		// An unknown tag, or a tab without designer layouts, leaves the activity unchanged and in
		// normal mode.
		if (tabSpec != null && tabSpec.canCustomize()) {
			setTitle(R.string.designer_title);
			designerActive = true;
			
			// inflate the designer main view
			super.setContentView(R.layout.designer_main_view_action_bar);
			LinearLayout actionBarContent = (LinearLayout) findViewById(R.id.designer_action_bar_activity_content);
			View content = getLayoutInflater().inflate(rootLayoutResId, actionBarContent, true);
	        
			// The previous TabHost belonged to the discarded view tree. The new one must be set up
			// before tabs are added again.
			mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	        mTabHost.setup();
			tabCount = 0;
			tabSpecs.clear(); // need to clear the specs since they will be reset in onInitializeTabs 
	        onInitializeTabs();
			mTabHost.setCurrentTabByTag(tabToCustomize);
	        
			// Other tabs are emptied, so only the chosen tab's designer layouts are collected and
			// customized.
			for (String tabSpecKey : tabSpecs.keySet()) {
				if (!tabToCustomize.equals(tabSpecKey)) {
					tabSpecs.get(tabSpecKey).rootView.removeAllViews();
				}
				else {
					CustomizableTabSpec keyedTabSpec = tabSpecs.get(tabSpecKey);
					if (keyedTabSpec instanceof CustomizableListTabSpec) {
						// for list tabs, inject the list item view template into the view hierarchy
						// so that the list item can be customized
						View listView = ((CustomizableListTabSpec)keyedTabSpec).getListView();
						ViewGroup listParent = (ViewGroup) listView.getParent();
						// save the index so the list item goes in at the same index as the list view we're replacing
						int listViewIndex = listParent.indexOfChild(listView);
						// remove the list view
						listParent.removeView(listView);
						// get the list item resource id and inflate the view
						int listItemLayoutId = ((CustomizableListTabSpec)keyedTabSpec).getListAdapter().getListItemLayoutId();
						// The parent is passed only for layout params; attach is false so the item
						// can go in at listViewIndex.
						View listItem = getLayoutInflater().inflate(listItemLayoutId, actionBarContent, false);
						// add the inflated list item to the spot that the list used to be in
						listParent.addView(listItem, listViewIndex);
						// load the views that can be customized from the list item
						keyedTabSpec.loadCustomizableViews(keyedTabSpec.rootView);
					}
					setDesignTimeLayoutOwner(keyedTabSpec.rootView, keyedTabSpec);
				}
			}

			ArrayList<DesignerLayout> designerLayouts = new ArrayList<DesignerLayout>();
			findCustomizableDesignerLayouts(designerLayouts, actionBarContent);
			// Runs after collecting layouts. It disables views outside designer layouts so they
			// don't react while customizing.
			disableNonCustomizableLayouts(actionBarContent);

			// remove the custom action bar
			View splitActionBar = content.findViewById(R.id.custom_split_action_bar);
			if (splitActionBar != null) {
				((ViewGroup) splitActionBar.getParent()).removeView(splitActionBar);
			}
			
			// the tool box is kept as a tag on the decor view and reused if already present
			View decorView = getWindow().getDecorView();
			// Kept as a decor view tag, so repeated customization in the same window reuses one
			// tool box.
			designerToolBox = (DesignerToolBox) decorView.getTag(R.id.tag_tool_box);
			if (designerToolBox == null) {
				designerToolBox = new DesignerToolBox(this);
				decorView.setTag(R.id.tag_tool_box, designerToolBox);
			}
			designerToolBox.setDesignerLayoutList(designerLayouts);
			// Rebuilds the options menu for design mode.
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Recursion stops at the first designer layout, so layouts nested inside one are not listed
	 * separately.
	 */
	private void findCustomizableDesignerLayouts(ArrayList<DesignerLayout> designerLayouts, ViewGroup viewGroup) {
		if (viewGroup instanceof DesignTimeLayoutImpl) {
			designerLayouts.add((DesignerLayout) viewGroup);
		}
		else {
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof ViewGroup) {
					findCustomizableDesignerLayouts(designerLayouts, (ViewGroup) child);
				}
			}
		}
	}
	
    /**
	 * Disable any non-designer-layout view that has no designer-layout (recursively) as 
	 * its parent by disabling the view and returning true, and recursively performing the same 
	 * task on it's children if there are no subsequently enabled, non-designer-layout parents.
	 * 
	 * @param viewGroup the viewgroup to check for non-designer-layout items.
	 */
	private boolean disableNonCustomizableLayouts(ViewGroup viewGroup) {
		boolean result;
		// A designer layout and everything below it stay enabled.
		if (viewGroup instanceof DesignTimeLayoutImpl) {
			result = false;
		}
		else {
			result = true;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof ViewGroup) {
					if (!disableNonCustomizableLayouts((ViewGroup) child)) {
						result = false;
					}
					else {
						child.setEnabled(false);
					}
				}
				else {
					// for non-viewgroups, we set the enabled property to false to prevent list clicks and such
					// while the list is in customization mode
					child.setEnabled(false);
				}
			}
		}
		return result;
	}
}
