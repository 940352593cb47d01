/*
 * Forms the abstract base for list screens with a search box and a navigation drawer. onCreate
 * sets the subclass layout, lets findViews bind views and then builds the drawer, so findViews
 * must assign mDrawerLayout and mDrawerList first. Each edit of the search text re-queries the
 * list adapter, and subclasses call displayRowCount to show a count or the no-items views.
 * Choosing a drawer entry either swaps a fragment into the container or starts an activity for
 * result, then closes the drawer. Back closes an open drawer; otherwise it finishes and relaunches
 * the home drawer screen on a cleared task.
 */
package com.draterio.crm.crmcompanion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.crm.R;
import com.draterio.crm.drawer.DrawerAdapter;
import com.draterio.crm.drawer.DrawerItem;
import com.draterio.crm.drawer.HomeNavDrawer;
import com.draterio.crm.drawer.MenuItemList;
import com.draterio.fndmob.android.app.CustomizableActivity;

import java.util.ArrayList;

/**
 * Implements the scroll, text and click listener interfaces itself so it can register as its own
 * listener; the scroll callbacks are left empty.
 */
public abstract class CrmObjectList extends CustomizableActivity implements AbsListView.OnScrollListener, TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener {
    public static View v;
    public static Class lastActivity;

    public static int index = 0;
    public static int top;

    public EditText mSearchCriteria;
    public ImageView imageViewNoItemsFound;
    public TextView textViewNoItemsFound;

    public DrawerLayout mDrawerLayout;
    public ExpandableListView mDrawerList;
    public ActionBarDrawerToggle mDrawerToggle;
    public CharSequence title;
    public CharSequence drawerTitle;
    public ArrayList<DrawerItem> mDrawerItems;
    public Resources mResources;
    public CrmCompanionUtils crmCompanion;
    private FragmentManager mFragmentManager;

    /**
     * Must set mDrawerLayout and mDrawerList, because initDrawer runs right after it and uses
     * both.
     */
    protected abstract void findViews();

    protected abstract int getLayoutResourceId();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());

        // Fetched before initDrawer because initMenuItems builds the entries from these resources.
        mResources = getResources();

        findViews();
        initDrawer();

        crmCompanion = new CrmCompanionUtils();
        drawerTitle = mResources.getString(R.string.CrmCompanion);

        // These two views are bound only here, so displayRowCount can run only after onCreate has
        // finished.
        textViewNoItemsFound = (TextView) findViewById(R.id.no_items_found);
        imageViewNoItemsFound = (ImageView) findViewById(R.id.no_items_found_image);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so that onDrawerClosed can restore it after the drawer title has replaced it.
        this.title = title;
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void setListeners() {

        // Each subclass layout needs a search_criteria EditText; without one, registering the
        // listener throws NullPointerException.
        mSearchCriteria = (EditText) findViewById(R.id.search_criteria);
        mSearchCriteria.addTextChangedListener(this);

        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change to the search text, so the adapter re-queries on each keystroke.
        getListAdapter().reQuery();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    public void initMenuItems(){
        // Builds a new item list and a new adapter on every call, so the drawer shows freshly
        // built entries.
        mDrawerItems = new MenuItemList().getinitMenuItems(mResources);
        mDrawerList.setAdapter(new DrawerAdapter(this, mDrawerItems));
    }

    public void initDrawer() {

        initMenuItems();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerList.setGroupIndicator(null);
        mDrawerList.setVerticalScrollBarEnabled(false);
        mDrawerList.setHorizontalScrollBarEnabled(false);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open_desc,
                R.string.drawer_close_desc) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                getSupportActionBar().setTitle(title);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Opening the drawer hides any keyboard left up by the search box and shows the
                // drawer title; the options menu is then rebuilt for the new state.
                CrmCompanionUtils.hideSoftKeyboard(CrmObjectList.this);
                getSupportActionBar().setTitle(drawerTitle);
                supportInvalidateOptionsMenu();
            }
        };
        // Posted so that syncState runs after the layout pass, when the drawer's open or closed
        // state is known and the toggle icon can match it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is started each time the screen becomes visible, not only when it is
        // created.
        getListAdapter().start();
    }

    protected void displayRowCount(int rowCount) {
        try {
            TextView rowCountView = (TextView) findViewById(R.id.row_count);
            if (rowCountView != null) {
                // The row_count view is optional in a layout. Errors are traced rather than
                // thrown, so the empty-state views below still update.
                rowCountView.setText(String.format(getString(R.string.RecordsFound), rowCount));
            }
        } catch (Exception e) {
            traceError(e);
        }

        // if no items to show display No Items Found
        if (rowCount<=0) {
            textViewNoItemsFound.setVisibility(View.VISIBLE);
            imageViewNoItemsFound.setVisibility(View.VISIBLE);
        }
        else{
            textViewNoItemsFound.setVisibility(View.GONE);
            imageViewNoItemsFound.setVisibility(View.GONE);
        }
    }

    public void selectDrawerItem(Integer groupPosition, Integer childPosition, Bundle extras) {

        // Resets the filter positions of both list screens to 0 before any navigation.
        BusinessActivityList.mSelectedFilterPosition = 0;
        CustomerList.mSelectedFilterPosition = 0;

        // A null childPosition means a top-level group entry was picked, as from onGroupClick;
        // otherwise the child under that group is used.
        DrawerItem item = childPosition != null? mDrawerItems.get(groupPosition).getChild(childPosition) : mDrawerItems.get(groupPosition);

        Class<? extends Activity> activityClass = item.getActivity();
        Class<? extends Fragment> fragmentClass = item.getFragment();

        // Extras passed in take precedence; the item's own extras are used only when none are
        // given.
        if(extras == null){
            extras = item.getExtras();
        }
        // Fragment entries take priority over activity entries; an item with neither only closes
        // the drawer.
        if(fragmentClass != null){
            Intent intent = new Intent(this, activityClass);
            if (extras != null) {
                intent.putExtras(extras);
            }

            try {
                // Needs an accessible no-argument constructor. On failure the trace is printed,
                // the container and title stay unchanged, and the drawer still closes.
                Fragment fragment = fragmentClass.newInstance();
                fragment.setArguments(extras);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
                // Lets the swap go through even after state has been saved, but the change can be
                // lost if the activity is recreated.
                fragmentTransaction.commitAllowingStateLoss();
                setTitle(item.getActionBarTitle());
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else if(activityClass != null){
            Intent intent = new Intent(this, activityClass);
            if (extras != null) {
                intent.putExtras(extras);
            }
            int requestCode = item.getRequestCode();
            // The result returns through onActivityResult under the item's own request code.
            startActivityForResult(intent, requestCode);
        }
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    public void onGroupClick(View view) {
        // The group row's first child carries the group position as an Integer tag; an untagged
        // row throws NullPointerException on unboxing.
        int groupPosition = (Integer) ((ViewGroup) view).getChildAt(0).getTag();
        selectDrawerItem(groupPosition, null, null);
    }

    public void onGroupIndicatorClick(View view) {
        int groupPosition = (Integer) view.getTag();
        if (mDrawerList.isGroupExpanded(groupPosition)) {
            mDrawerList.collapseGroup(groupPosition);
        } else {
            // Rebuilds the menu items and refreshes the options menu before expanding, so the
            // expanded group shows current entries.
            initMenuItems();
            supportInvalidateOptionsMenu();
            mDrawerList.expandGroup(groupPosition);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        selectDrawerItem(groupPosition, childPosition, null);
        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding keeps the drawer toggle correct after a rotation or other configuration
        // change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        //if drawer is open, lets close it first
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        } else {
            // Finishing here and then launching home with NEW_TASK and CLEAR_TASK leaves the home
            // screen as the only activity in the task.
            finish();
            Intent intent = new Intent(this, HomeNavDrawer.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
