/*
 * Acts as the app's Application: it gives the MobileApplication base its sync result callback and
 * fixed identity strings, registers MobileUserInfo with the database definition at startup, and
 * watches activity creation. When the sync service monitor screen is created, it sets the static
 * flag isIntitilaized. CrmSyncResultCallback reads that flag and clears the calendar on the next
 * completed sync. The same step asks for any missing calendar or storage permissions. Lifecycle
 * tracking stops once a permission request is made or a HomeNavDrawer screen resumes.
 */
package com.draterio.crm;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.draterio.crm.crmcompanion.CrmCompanionUtils;
import com.draterio.crm.data.MobileUserInfo;
import com.draterio.crm.drawer.HomeNavDrawer;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.system.IfsSyncResultCallback;
import com.dorravo.architecture.database.MobileApplication;

public class AndoridApplication extends MobileApplication implements android.app.Application.ActivityLifecycleCallbacks {
    /**
     * Static so that CrmSyncResultCallback instances can read it. It is set when the sync monitor
     * screen is created and cleared once the calendar has been deleted on sync.
     */
    public static boolean isIntitilaized = false;
    /**
     * Has no initializer, so requests made with it use code 0.
     */
    int REQUEST_CODE_CALENDAR_PERMISSIONS;
    int REQUEST_CODE_STORAGE_PERMISSIONS;
    /**
     * The last activity passed to onActivityCreated; it stays null until the first activity is
     * created.
     */
    public Activity mCurrentActivity;

    @Override
    public IfsSyncResultCallback getSyncResultCallback()
    {
        IfsSyncResultCallback isrc = new CrmSyncResultCallback(getApplicationContext());
        return isrc;
    }

    @Override
    public String getAppName()
    {
        return "CRM Companion";
    }

    @Override
    public String getProtocolVersion()
    {
        return "2.0";
    }

    @Override
    public String getCloudPackage()
    {
        return "CRMCompanion";
    }

    /**
     * Needs mCurrentActivity to be set. The permission request is asynchronous, so the returned
     * value shows the grants at the moment of the call, not the user's answer to the dialog just
     * shown.
     */
    public boolean getPermissionsForCalendar(){
        ActivityCompat.requestPermissions(mCurrentActivity,
                new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, REQUEST_CODE_CALENDAR_PERMISSIONS);

        return CrmCompanionUtils.hasPermissions(getApplicationContext(), Manifest.permission.WRITE_CALENDAR)
                && CrmCompanionUtils.hasPermissions(getApplicationContext(), Manifest.permission.READ_CALENDAR);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered in onCreate so the callbacks see activities from the very first one onward.
        registerActivityLifecycleCallbacks(this);
        DatabaseDefinition.getInstance().registerDataObject(MobileUserInfo.class);
    }

    /**
     * Called when an activity is created; requests the calendar and storage
     * permissions once the sync service monitor is shown.
     * */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        mCurrentActivity = activity;// use the most current active activity
        mCurrentActivity.getLocalClassName();
        // getLocalClassName drops the app package prefix, but for an activity outside that package
        // it returns the full dotted class name, which is what this compares against.
        if (mCurrentActivity.getLocalClassName().equals("com.draterio.fndmob.android.system.SyncServiceMonitor")) {
            isIntitilaized = true;

            // Missing calendar access comes first, and all three permissions are then asked for in
            // one dialog. Storage alone is requested only when both calendar permissions are
            // already granted. If everything is granted, the callbacks stay registered.
            if (!CrmCompanionUtils.hasPermissions(mCurrentActivity.getApplicationContext(), Manifest.permission.WRITE_CALENDAR) ||
                    !CrmCompanionUtils.hasPermissions(mCurrentActivity.getApplicationContext(), Manifest.permission.READ_CALENDAR)) {

                ActivityCompat.requestPermissions(mCurrentActivity,
                        new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_CALENDAR_PERMISSIONS);
                // Unregistering stops later screens from asking again. Storage is requested
                // together with the calendar permissions.
                unregisterActivityLifecycleCallbacks(this);
            } else if (!CrmCompanionUtils.hasPermissions(mCurrentActivity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(mCurrentActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSIONS);
                unregisterActivityLifecycleCallbacks(this);
            }
        }
    }

    // remaining Application.ActivityLifecycleCallbacks methods
    @Override
    public void onActivityStarted(Activity activity) {

    }
    @Override
    public void onActivityResumed(Activity activity) {
        // Reaching the home drawer also ends lifecycle tracking, so the permission check does not
        // run for screens opened later.
        if (activity instanceof HomeNavDrawer){
            unregisterActivityLifecycleCallbacks(this);
        }
    }
    @Override
    public void onActivityPaused(Activity activity) {

    }
    @Override
    public void onActivityStopped(Activity activity) {

    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }
    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
