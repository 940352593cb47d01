/*
 * Holds the content of one tab for CustomizableTabActivity. The constructor finds the tab's root
 * view group in the activity and right away has each DesignerLayout under it build itself from
 * this spec. The form definition is made lazily by defineForm and reused by populate, which hands
 * the root view and form to MetrixFormManager. canCustomize works out once whether any
 * DesignerLayout sits under the root and keeps that answer. tabIndex is assigned by the activity's
 * addTab and lets setLabel reach the matching tab indicator.
 */
package com.draterio.fndmob.android.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.draterio.fndmob.android.designer.Customizable;
import com.draterio.fndmob.android.designer.DesignerLayout;
import com.dorravo.architecture.managers.MetrixFormManager;
import com.dorravo.architecture.metadata.MetrixFormDef;

public abstract class CustomizableTabSpec implements Customizable {
	
	protected final CustomizableTabActivity activity;

	int viewGroupId;
	ViewGroup rootView;
	MetrixFormDef mFormDef;
	/**
	 * Position of this tab in the activity's tab widget, counted from zero in the order addTab was
	 * called.
	 */
	int tabIndex;

	private boolean hasCustomizableLayouts;
	private boolean hasCheckedForCustomizableLayouts;
	
	public abstract MetrixFormDef defineForm();
	public abstract Drawable getIndicatorDrawable();
	public abstract CharSequence getIndicatorLabel();

	public CustomizableTabSpec(final int viewGroupId, CustomizableTabActivity activity) {
		View rootView = activity.findViewById(viewGroupId);
		// A missing view also fails this check, because instanceof is false for null, so an
		// unknown id throws here.
		if (!(rootView instanceof ViewGroup)) {
			throw new RuntimeException("The root view for the tab content must be a viewgroup, i.e. a layout of some type.");
		}
		this.rootView = (ViewGroup) rootView;
		this.viewGroupId = viewGroupId;
		this.activity = activity;
		// Designer layouts are built during construction, before the activity calls addTab for
		// this spec.
		initializeLayout();
	}
	
	@Override
	public final MetrixFormDef getFormDef() {
		return getFormDefInternal();
	}
	
	MetrixFormDef getFormDefInternal() {
		// defineForm runs only on the first call that gets a non-null result; a null result is
		// requested again on the next call.
		if (this.mFormDef == null) {
			this.mFormDef = defineForm();
		}
		return this.mFormDef;
	}
	
	@Override
	public String getLayoutName() {
		return activity.getResources().getResourceEntryName(viewGroupId);
	}
	
	@Override
	public int getCapabilityFlags() {
		return activity.getCapabilityFlags();
	}
	
	public void setLabel(CharSequence text) {
		activity.setTabLabel(tabIndex, text);
	}
	
	void initializeLayout() {
		loadCustomizableViews(rootView);
	}
	
	protected void populate() {
		MetrixFormManager.setupForm(activity, rootView, getFormDef());
	}
	
	public boolean canCustomize() {
		// The answer is cached on first use, so views added to or removed from the tree afterwards
		// do not change it.
		if (!hasCheckedForCustomizableLayouts) {
			hasCustomizableLayouts = hasDesignerLayout(rootView);
			hasCheckedForCustomizableLayouts = true;
		}
		return hasCustomizableLayouts;
	}
	
	private boolean hasDesignerLayout(View view) {
		boolean hasLayout;
		// A depth-first search that stops at the first DesignerLayout found and does not look
		// inside it.
		if (view instanceof DesignerLayout) {
			hasLayout = true;
		}
		else {
			hasLayout = false;
			if (view instanceof ViewGroup) {
				int childCount = ((ViewGroup) view).getChildCount();
				for (int i = 0; i < childCount; i++) {
					if (hasDesignerLayout(((ViewGroup) view).getChildAt(i))) {
						hasLayout = true;
						break;
					}
				}
			}
		}
		return hasLayout;
	}

	public void setDesignerIntentExtras(Bundle intentExtras) {
		// override in subclass
	}
	
	public void onSaveInstanceState(Bundle outState) {
		// override in subclass
	}

	public void onResumeInstanceState(Bundle savedInstanceState) {
		// override in subclass
	}
	
	public ViewGroup getRootView() {
		return rootView;
	}

	/**
	 * Searches the root layout of this tab for instances of {@link DesignerLayout} and loads their
	 * layout by passing the Customizable resources to the DesignerLayout's buildLayout method.
	 * 
	 * Not intended for implementers to override.
	 */
	void loadCustomizableViews(ViewGroup viewGroup) {
		// Layouts nested inside a DesignerLayout are not visited; that layout's own buildLayout
		// receives this spec.
		if (viewGroup instanceof DesignerLayout) {
			((DesignerLayout)viewGroup).buildLayout(this);
		}
		else {
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof ViewGroup) {
					loadCustomizableViews((ViewGroup) child);
				}
			}
		}
	}
}
