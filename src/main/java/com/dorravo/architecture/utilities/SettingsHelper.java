/*
 * Reads and writes named settings in one private preferences file. Typed getters and savers wrap a
 * small set of generic readers and writers. Missing values fall back to defaults: "" for strings,
 * false for booleans, a given default for integers, plus specific defaults for sync type and log
 * level. Push registration is spread over three keys and rebuilt into one object on read.
 */
package com.dorravo.architecture.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.draterio.fndmob.android.touchapps.services.PushRegistration;

import java.util.Date;

/**
 * Settings kept in SharedPreferences: they are read before any database is open and outlive it.
 */
public class SettingsHelper {

	/**
	 * Returned by getSyncType as text whenever no sync type has been saved.
	 */
	public static final Global.UploadType DEFAULT_SYNC_TYPE = Global.UploadType.RELATIONSHIP_KEY;

	private static final String PREFS = "ifsapplication.prefs";
	/**
	 * Used by getSyncInterval when SYNC_INTERVAL was never saved, so the interval starts at 60
	 * seconds.
	 */
	private static final int DEFAULT_SYNC_INTERVAL = 60;

	private static SharedPreferences prefs(Context context) {
		// Each call fetches the same named file, so every reader and writer in the class sees one
		// store.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getStringSetting(Context context, String key) {
		// An absent key reads as "", never null, so callers test with isNullOrEmpty.
		return prefs(context).getString(key, "");
	}

	/** commit writes at once; otherwise the value is written in the background. */
	public static void saveStringSetting(Context context, String key, String value, boolean commit) {
		SharedPreferences.Editor editor = prefs(context).edit().putString(key, value);
		// commit blocks until written and returns whether it succeeded; apply returns at once, and
		// a read straight after still sees the new value in memory.
		if (commit)
			editor.commit();
		else
			editor.apply();
	}

	public static boolean getBooleanSetting(Context context, String key) {
		// An absent key reads as false, so for example INIT_STATUS is false until it is first
		// saved.
		return prefs(context).getBoolean(key, false);
	}

	public static void saveBooleanSetting(Context context, String key, boolean value) {
		// Boolean and int saves always use commit, so they are on disk before the method returns.
		prefs(context).edit().putBoolean(key, value).commit();
	}

	private static int getIntSetting(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	private static void saveIntSetting(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static String getActivatedUser(Context context) {
		return getStringSetting(context, "ACTIVATED_USER");
	}

	public static void setActivatedUser(Context context, String user) {
		saveStringSetting(context, "ACTIVATED_USER", user, true);
	}

	public static String getServiceAddress(Context context) {
		return getStringSetting(context, "SERVICE_ADDRESS");
	}

	public static void saveServiceAddress(Context context, String address) {
		saveStringSetting(context, "SERVICE_ADDRESS", address, true);
	}

	public static String getSystemID(Context context) {
		return getStringSetting(context, "SYSTEM_ID");
	}

	public static void saveSystemID(Context context, String systemId) {
		saveStringSetting(context, "SYSTEM_ID", systemId, true);
	}

	public static int getDeviceSequence(Context context) {
		// A device that never saved a sequence gets 0.
		return getIntSetting(context, "DEVICE_SEQUENCE", 0);
	}

	public static void saveDeviceSequence(Context context, int sequence) {
		saveIntSetting(context, "DEVICE_SEQUENCE", sequence);
	}

	public static String getRememberMe(Context context) {
		return getStringSetting(context, "REMEMBER_ME");
	}

	public static void saveRememberMe(Context context, String directoryId) {
		saveStringSetting(context, "REMEMBER_ME", directoryId, true);
	}

	/** True while an initialization is in progress. */
	public static boolean getInitStatus(Context context) {
		return getBooleanSetting(context, "INIT_STATUS");
	}

	public static void saveInitStatus(Context context, boolean status) {
		saveBooleanSetting(context, "INIT_STATUS", status);
	}

	public static void saveInitFlag(Context context, boolean flag) {
		saveBooleanSetting(context, "INIT_FLAG", flag);
	}

	/** In seconds. */
	public static int getSyncInterval(Context context) {
		return getIntSetting(context, "SYNC_INTERVAL", DEFAULT_SYNC_INTERVAL);
	}

	public static void saveSyncInterval(Context context, int seconds) {
		saveIntSetting(context, "SYNC_INTERVAL", seconds);
	}

	public static String getSyncType(Context context) {
		String type = getStringSetting(context, "SYNC_TYPE");
		// Both a missing and an empty stored value give the default type's text.
		return MetrixStringHelper.isNullOrEmpty(type) ? DEFAULT_SYNC_TYPE.toString() : type;
	}

	public static void saveSyncType(Context context, String type) {
		saveStringSetting(context, "SYNC_TYPE", type, true);
	}

	public static String getLogLevel(Context context) {
		String level = getStringSetting(context, "LOG_LEVEL");
		// With no stored level the default is the name of INFO, the same form saveLogLevel is
		// expected to store.
		return MetrixStringHelper.isNullOrEmpty(level) ? LogManager.Level.INFO.name() : level;
	}

	public static void saveLogLevel(Context context, String level) {
		saveStringSetting(context, "LOG_LEVEL", level, true);
	}

	public static boolean getPushEnabled(Context context) {
		return getBooleanSetting(context, "PUSH_ENABLED");
	}

	public static void savePushEnabled(Context context, boolean enabled) {
		saveBooleanSetting(context, "PUSH_ENABLED", enabled);
	}

	public static PushRegistration getPushRegistration(Context context) {
		PushRegistration registration = new PushRegistration();
		String id = getStringSetting(context, "PUSH_REGISTRATION_ID");
		// Stored "" and an absent key both become null, so an id saved as "" reads back as null.
		registration.setRegistrationId(MetrixStringHelper.isNullOrEmpty(id) ? null : id);
		String handle = getStringSetting(context, "PUSH_PNS_HANDLE");
		registration.setPnsHandle(MetrixStringHelper.isNullOrEmpty(handle) ? null : handle);
		// Expiration is kept as epoch milliseconds; 0 stands for none and reads back as a null
		// date.
		long expires = prefs(context).getLong("PUSH_EXPIRATION", 0);
		registration.setExpirationTime(expires == 0 ? null : new Date(expires));
		return registration;
	}

	public static void savePushRegistration(Context context, PushRegistration registration) {
		Date expires = registration.getExpirationTime();
		// All three keys go in one commit, so a reader never sees a new id with an old handle or
		// expiration; a null expiration is stored as 0.
		prefs(context).edit().putString("PUSH_REGISTRATION_ID", registration.getRegistrationId())
				.putString("PUSH_PNS_HANDLE", registration.getPnsHandle())
				.putLong("PUSH_EXPIRATION", expires == null ? 0 : expires.getTime()).commit();
	}

	/** Set while the user pauses synchronization. */
	public static boolean getSyncPause(Context context) {
		return getBooleanSetting(context, "SYNC_PAUSE");
	}

	public static void saveBluetoothAddress(Context context, String address) {
		saveStringSetting(context, "BLUETOOTH_ADDRESS", address, true);
	}

	public static void saveGracePeriod(Context context, String days) {
		saveStringSetting(context, "GRACE_PERIOD", days, true);
	}
}
