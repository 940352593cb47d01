/*
 * Builds the current mobile user from the first row of mobile_user_info and keeps it in
 * MetrixPublicCache under a fixed key. getUser returns the cached user, calling setUser on first
 * use. When loading fails, getUser falls back to an uncached user built from settings, so each
 * later call tries the database again.
 */
package com.dorravo.architecture.utilities;

import android.content.Context;
import android.database.Cursor;

import com.dorravo.architecture.database.MetrixDatabaseManager;

public class User {
	private static final String mCacheKey = "MobileUser";

	public String directoryId = "";
	public String userId = "";
	public String password = "";
	public String userName = "";
	/**
	 * Stays -1 until a device sequence is loaded from settings.
	 */
	public Integer sequence = -1;
	public String serverLocaleCode = "";
	public String PasswordExpireDT="2099-01-01";
	
	/**
	 * Reads only the cursor's first row. An empty table leaves the string fields empty, but the
	 * user is still cached and true is returned. An empty directory ID is filled from the
	 * remember-me setting. Any exception logs its message when one exists and returns false,
	 * without caching anything.
	 */
	public static boolean setUser() {
		Cursor cur = null;
		User mUser = new User();
		Context appContext = (Context)MetrixPublicCache.instance.getItem(Global.MobileApplication);
		LogManager.getInstance().debug("MetrixPublicCache getInstance() in User hash "+MetrixPublicCache.instance.hashCode());
		try {
			cur = MetrixDatabaseManager.rawQuery("select directory_id, user_id, " +
					"password , user_name from mobile_user_info", null);
			if (cur != null && cur.moveToFirst()) {
				mUser.directoryId = cur.getString(0);
				mUser.userId = cur.getString(1);
				mUser.password = cur.getString(2);
				mUser.userName = cur.getString(3);
			}

			if(MetrixStringHelper.isNullOrEmpty(mUser.directoryId)) {
				mUser.directoryId = SettingsHelper.getRememberMe(appContext);
			}

			mUser.sequence = SettingsHelper.getDeviceSequence(appContext);

			MetrixPublicCache.instance.addItem(mCacheKey, mUser);
			return true;
		}
		catch(Exception ex) {
            if(ex.getMessage() != null) {
                LogManager.getInstance().error(ex.getMessage());
            }
			return false;
		}
		finally {
			if(cur != null) cur.close();
		}
	}

	public String get(String columnName) {
		// Reads the column from the row whose metrix_row_id is 1, straight from the database, not
		// from this object's fields.
		return MetrixDatabaseManager.getFieldStringValue("mobile_user_info", columnName, "metrix_row_id=1");
	}

	public static User getUser() {
		User mUser = null;
		Context appContext = (Context)MetrixPublicCache.instance.getItem(Global.MobileApplication);
		mUser = (User)MetrixPublicCache.instance.getItem(mCacheKey);
		if (mUser == null) {
			boolean userFound = setUser();
			if(userFound) {
				mUser = (User)MetrixPublicCache.instance.getItem(mCacheKey);
			}
			else {
				// This fallback user is not cached and has an empty password, so getUserPassword
				// then reads the password from the database.
				mUser = new User();
				mUser.directoryId = SettingsHelper.getActivatedUser(appContext);
				mUser.sequence = SettingsHelper.getDeviceSequence(appContext);
			}
		}
		return mUser;
	}
}
