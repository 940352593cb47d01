/*
 * Tab that shows one customizable list. The subclass's adapter is created in the constructor and
 * bound to the ListView with ID android.R.id.list, and the tab's form, layout name, capability
 * flags and customizable views all come from that adapter. populate starts the adapter's loading.
 */
package com.draterio.fndmob.android.app;

import android.view.ViewGroup;
import android.widget.ListView;

import com.dorravo.architecture.metadata.MetrixFormDef;

public abstract class CustomizableListTabSpec extends CustomizableTabSpec {
	
	private CustomizableListAdapter mListAdapter;
	private ListView mListView;

	public CustomizableListTabSpec(int viewGroupId, CustomizableTabActivity activity) {
		super(viewGroupId, activity);
		// listAdapterFactory runs inside the constructor, before the subclass's field initializers
		// and before the list view is looked up.
		mListAdapter = listAdapterFactory(activity);
		mListView = (ListView)rootView.findViewById(android.R.id.list);
		
		if (mListView == null) {
			throw new RuntimeException("Error binding adapter to list view. No list view with ID android.R.id.list found in tab root layout");
		}
		
		mListView.setAdapter(mListAdapter);
	}
	
	@Override
	public String getLayoutName() {
		return getListAdapter().getLayoutName();
	}

	public abstract CustomizableListAdapter listAdapterFactory(CustomizableTabActivity activity);

	@Override
	public final MetrixFormDef defineForm() {
		return getFormDefInternal();
	}
	
	@Override
	MetrixFormDef getFormDefInternal() {
		return getListAdapter().getFormDef();
	}
	
	@Override
	void initializeLayout() {
		/* Explicitly overriding this to do nothing, since the list view is instantiated and bound to the adapter in the constructor. */
	}
	
	public CustomizableListAdapter getListAdapter() {
		return mListAdapter;
	}

	public void setListAdapter(CustomizableListAdapter newListAdapter) {
		if (mListAdapter != newListAdapter) {
			mListView.setAdapter(newListAdapter);
			// The new adapter starts before the old one stops. Their loader IDs differ, so
			// stopping the old adapter leaves the new loader running.
			newListAdapter.start(); 
			
			if (mListAdapter != null) { 
				mListAdapter.stop(); 
			}
			
			mListAdapter = newListAdapter;
		}
	}

	public ListView getListView() {
		return mListView;
	}
	
	@Override
	protected void populate() {
		getListAdapter().start();
	}

	@Override
	public boolean canCustomize() {
		return getListAdapter().canCustomize();
	}
	
	@Override
	public int getCapabilityFlags() {
		return mListAdapter.getCapabilityFlags();
	}
	
	@Override
	void loadCustomizableViews(ViewGroup parent) {
		getListAdapter().loadCustomizableViews(parent);
	}
}
