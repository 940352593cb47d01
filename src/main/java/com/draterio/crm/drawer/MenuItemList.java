/*
 * Builds the navigation drawer entries shown to the current user, filtered by permission checks
 * against the IfsMobileSecurity singleton. Nothing is added unless the "Prerequisites" check
 * passes. Once it passes, the dashboard entry is always added first, and the CRM list screens
 * follow in a fixed order, each only if its own check passes. Each entry carries a title, an
 * action bar title, an icon, the screen class to open and a Bundle of extras, which DrawerItem
 * consumers elsewhere read.
 */
package com.draterio.crm.drawer;

import android.content.res.Resources;
import android.os.Bundle;

import com.draterio.crm.R;
import com.draterio.crm.crmcompanion.BusinessActivityList;
import com.draterio.crm.crmcompanion.BusinessLeadContactList;
import com.draterio.crm.crmcompanion.BusinessLeadList;
import com.draterio.crm.crmcompanion.BusinessOpportunityList;
import com.draterio.crm.crmcompanion.ContactList;
import com.draterio.crm.crmcompanion.CustomerList;
import com.draterio.fndmob.android.system.IfsMobileSecurity;

import java.util.ArrayList;

/**
 * Keeps no state between calls beyond the last list built, so the same instance can be asked to
 * rebuild the menu after permissions change.
 */
public class MenuItemList {

    /**
     * Replaced with a fresh list on every getinitMenuItems call, so a list returned earlier is not
     * altered by a later call.
     */
    private ArrayList<DrawerItem> mDrawerItems;

    public ArrayList<DrawerItem> getinitMenuItems(Resources mResources) {

        mDrawerItems = new ArrayList<>();

        // Outer gate: if this check fails, no entry is built, not even the dashboard, and the
        // empty list is returned.
        if (IfsMobileSecurity.getInstance().isActivityAuthorized("Prerequisites")) {

            // dashboards
            DrawerItem dashboardMenuItem = new DrawerItem();
            dashboardMenuItem.setTitle(mResources.getString(R.string.dashboard));
            dashboardMenuItem.setActionBarTitle(mResources.getString(R.string.dashboard));
            dashboardMenuItem.setIcon(R.drawable.ic_dashboard);
            // The dashboard is the only entry that names a fragment. It is hosted inside
            // HomeNavDrawer and gets null extras, while every other entry opens its own list
            // activity.
            dashboardMenuItem.setFragment(DashboardFragment.class);
            dashboardMenuItem.setActivity(HomeNavDrawer.class);
            dashboardMenuItem.setExtras(null);
            mDrawerItems.add(dashboardMenuItem);

            // Customers
            Bundle bundleCustomerExtras = new Bundle();
            if (IfsMobileSecurity.getInstance().isActivityAuthorized("CustomerManagement")) {
                DrawerItem customerMenuItem = new DrawerItem();
                customerMenuItem.setTitle(mResources.getString(R.string.customers));
                customerMenuItem.setActionBarTitle(mResources.getString(R.string.customers));
                customerMenuItem.setIcon(R.drawable.ic_customer);
                customerMenuItem.setActivity(CustomerList.class);
                // One Bundle instance, created empty above, is attached to every entry after the
                // dashboard, so anything put into it through one item is seen through all of them.
                customerMenuItem.setExtras(bundleCustomerExtras);
                mDrawerItems.add(customerMenuItem);

            }
            // Customer Contacts
            if (IfsMobileSecurity.getInstance().isActivityAuthorized("ContactsManagement")) {
                DrawerItem ContactsMenuItem = new DrawerItem();
                ContactsMenuItem.setTitle(mResources.getString(R.string.customer_contacts));
                ContactsMenuItem.setActionBarTitle(mResources.getString(R.string.customer_contacts));
                ContactsMenuItem.setIcon(R.drawable.ic_contacts);
                ContactsMenuItem.setActivity(ContactList.class);
                ContactsMenuItem.setExtras(bundleCustomerExtras);
                mDrawerItems.add(ContactsMenuItem);
            }

            // Business Lead
            if (IfsMobileSecurity.getInstance().isActivityAuthorized("BusinessLeadManagement")) {
                DrawerItem BusinessLeadMenuItem = new DrawerItem();
                BusinessLeadMenuItem.setTitle(mResources.getString(R.string.business_leads));
                BusinessLeadMenuItem.setActionBarTitle(mResources.getString(R.string.business_leads));
                BusinessLeadMenuItem.setIcon(R.drawable.ic_leads);
                BusinessLeadMenuItem.setActivity(BusinessLeadList.class);
                BusinessLeadMenuItem.setExtras(bundleCustomerExtras);
                mDrawerItems.add(BusinessLeadMenuItem);
            }

            // Lead Contacts
            if (IfsMobileSecurity.getInstance().isActivityAuthorized("ContactsManagement")) {
                // Gated by the same "ContactsManagement" check as the customer contacts entry, so
                // both contact entries appear or disappear together.
                DrawerItem leadContactsMenuItem = new DrawerItem();
                leadContactsMenuItem.setTitle(mResources.getString(R.string.business_lead_contacts));
                leadContactsMenuItem.setActionBarTitle(mResources.getString(R.string.business_lead_contacts));
                leadContactsMenuItem.setIcon(R.drawable.ic_contacts);
                leadContactsMenuItem.setActivity(BusinessLeadContactList.class);
                leadContactsMenuItem.setExtras(bundleCustomerExtras);
                mDrawerItems.add(leadContactsMenuItem);
            }

            // Activities
            if (IfsMobileSecurity.getInstance().isActivityAuthorized("BusinessActivityManagement")) {
                DrawerItem BusinessActivityMenuItem = new DrawerItem();
                BusinessActivityMenuItem.setTitle(mResources.getString(R.string.activities));
                BusinessActivityMenuItem.setActionBarTitle(mResources.getString(R.string.activities));
                BusinessActivityMenuItem.setIcon(R.drawable.ic_activities);
                BusinessActivityMenuItem.setActivity(BusinessActivityList.class);
                BusinessActivityMenuItem.setExtras(bundleCustomerExtras);
                mDrawerItems.add(BusinessActivityMenuItem);
            }

            // Opportunities
            if (IfsMobileSecurity.getInstance().isActivityAuthorized("BusinessOpportunityManagement")) {
                DrawerItem OpportunitiesMenuItem = new DrawerItem();
                OpportunitiesMenuItem.setTitle(mResources.getString(R.string.opportunities));
                OpportunitiesMenuItem.setActionBarTitle(mResources.getString(R.string.opportunities));
                OpportunitiesMenuItem.setIcon(R.drawable.ic_opportunities);
                OpportunitiesMenuItem.setActivity(BusinessOpportunityList.class);
                OpportunitiesMenuItem.setExtras(bundleCustomerExtras);
                mDrawerItems.add(OpportunitiesMenuItem);
            }

        }

        // Never null: an empty list when the outer check fails, otherwise one to seven entries in
        // the order they were added.
        return mDrawerItems;
    }
}
