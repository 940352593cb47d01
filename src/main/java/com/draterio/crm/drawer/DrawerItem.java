package com.draterio.crm.drawer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the navigation drawer: its title and icon, and the activity (or, on the home screen,
 * the fragment) it opens.
 */
public class DrawerItem {
	private String title;
	private String actionBarTitle;
	private int icon;
	private Class<? extends Fragment> fragment;
	private Class<? extends Activity> activity;
	private Bundle extras;
	private final List<DrawerItem> children = new ArrayList<DrawerItem>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getActionBarTitle() {
		return actionBarTitle;
	}

	public void setActionBarTitle(String actionBarTitle) {
		this.actionBarTitle = actionBarTitle;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public Class<? extends Fragment> getFragment() {
		return fragment;
	}

	public void setFragment(Class<? extends Fragment> fragment) {
		this.fragment = fragment;
	}

	public Class<? extends Activity> getActivity() {
		return activity;
	}

	public void setActivity(Class<? extends Activity> activity) {
		this.activity = activity;
	}

	public Bundle getExtras() {
		return extras;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	/** The request code the activity is started with; entries start theirs without one. */
	public int getRequestCode() {
		return 0;
	}

	public DrawerItem getChild(int position) {
		return children.get(position);
	}

	public List<DrawerItem> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** The entries show no count. */
	public boolean isCountVisible() {
		return false;
	}

	public int getCount() {
		return 0;
	}
}
