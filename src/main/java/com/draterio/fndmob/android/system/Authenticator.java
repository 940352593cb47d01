/*
 * Handles device activation, local login and password changes for a mobile client whose local
 * database may be encrypted with a key taken from the hashed user password. Activation
 * authenticates against the remote service, registers the device, saves the service address,
 * system id, device id and activated user in settings, deletes the local database and then runs
 * the full login path with the activation payload. Login closes any open database and reopens it,
 * keyed with the password hash when encryption is on. It can check the stored hash, then checks
 * expiry before setting up caches, user data, location alarms and the init-finished flag. The
 * password-change paths write the new hash to the user row and, for encrypted databases, rekey and
 * reopen the database. State is shared through SettingsHelper, MetrixPublicCache and the static
 * database manager, so each path closes the database before reopening it with different
 * credentials.
 */
package com.draterio.fndmob.android.system;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.data.ApplicationParamLoader;
import com.draterio.fndmob.android.data.DynamicEntityAttributeMetaLoader;
import com.draterio.fndmob.android.data.DynamicEntityDefinitionCache;
import com.draterio.fndmob.android.data.MobileApplicationParamAccessor;
import com.draterio.fndmob.android.global.MetrixDatabaseOperator;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.touchapps.services.AuthContainer;
import com.draterio.fndmob.android.touchapps.services.CloudException;
import com.draterio.fndmob.android.touchapps.services.IfsServices;
import com.draterio.fndmob.android.touchapps.services.OfflineException;
import com.draterio.fndmob.android.touchapps.services.UnauthorizedException;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixDateTimeHelper;
import com.dorravo.architecture.utilities.MetrixPublicCache;
import com.dorravo.architecture.utilities.MetrixSecurityHelper;
import com.dorravo.architecture.utilities.MetrixStringHelper;
import com.dorravo.architecture.utilities.SettingsHelper;
import com.dorravo.architecture.utilities.User;

import java.util.ArrayList;
import java.util.Calendar;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONObject;

public class Authenticator {

	/**
	 * Outcome of activation, login and password-change attempts; connection, cloud and database
	 * failures reach the caller as exceptions rather than as one of these values.
	 */
	public enum LoginResult { 
		SUCCESS, 
		INVALID_USER_OR_PASSWORD, 
		PASSWORD_EXPIRED,
		REQUIRES_ACTIVATION
	}

	private static final String TAG = Authenticator.class.getSimpleName();
	
	/**
	 * True when the device must be activated again: no stored service address, no activated user,
	 * the init-status setting reports true, or the database type on disk differs from the one the
	 * current encryption setting calls for, for example Standard on disk while encryption is now
	 * switched on.
	 */
	public static boolean requiresActivation(Activity activity) {
		MetrixDatabaseOperator.DatabaseType dbType = MobileGlobal.getEncryptDatabase(activity) ? 
				MetrixDatabaseOperator.DatabaseType.Encrypted : 
				MetrixDatabaseOperator.DatabaseType.Standard;

		return (MetrixStringHelper.isNullOrEmpty(SettingsHelper.getServiceAddress(activity)) ||
				MetrixStringHelper.isNullOrEmpty(SettingsHelper.getActivatedUser(activity)) ||
				SettingsHelper.getInitStatus(activity) ||
				MetrixDatabaseOperator.getDatabaseType(activity) != dbType);		
	}

	/**
	 * A non-empty error message from the connection becomes a CloudException, and a failed
	 * authentication returns INVALID_USER_OR_PASSWORD. On success the service is asked to activate
	 * the device, and the engine is named "SQLCipher" or "SQLite" from the encryption setting.
	 */
	public static LoginResult doActivate(Activity activity, String serviceUrl, String systemId, String directoryId, String password) throws UnauthorizedException, OfflineException, CloudException {
		LoginResult result = LoginResult.SUCCESS;

		AuthContainer auth = IfsServices.connect(activity.getApplicationContext(), serviceUrl, systemId, directoryId, password);
		if (auth.getErrorMessage() != null && auth.getErrorMessage().length() > 0) {
			throw new CloudException(auth.getErrorMessage());
		} else if (!auth.isAuthenticated()) {
			result = LoginResult.INVALID_USER_OR_PASSWORD;
		} else {
			IfsServices ifsServices = IfsServices.getSession();
			JSONObject activationData = ifsServices.activateDevice(MobileGlobal.getEncryptDatabase(activity) ? "SQLCipher" : "SQLite");	
			// The id is read from "DeviceId", then from "DeviceSequence", then defaults to -1. A
			// payload with neither key, or with a negative id, therefore counts as a failed
			// activation rather than raising an error.
			int deviceId = activationData.optInt("DeviceId", activationData.optInt("DeviceSequence", -1));
			
			if (deviceId < 0) {
				result = LoginResult.INVALID_USER_OR_PASSWORD;
			} else {
				// Settings are written only once a device id is known, so a failed activation
				// leaves the earlier service address, system id and activated user as they were.
				SettingsHelper.saveServiceAddress(activity, serviceUrl);
				SettingsHelper.saveSystemID(activity, systemId);
				MetrixPublicCache.instance.addItem("MetrixServiceAddress", serviceUrl);
				
				SettingsHelper.saveDeviceSequence(activity, deviceId);
				// The activated user must be stored before doLogin runs, because doLogin returns
				// REQUIRES_ACTIVATION unless the directory id matches this setting exactly.
				SettingsHelper.setActivatedUser(activity, directoryId);

				// The old database is deleted and the new type recorded before login, so doLogin
				// creates a fresh database of the right kind. checkPassword is false because the
				// user row only comes into being when doLogin inserts it from activationData.
				MetrixDatabaseOperator.deleteDatabase(activity);
				MetrixDatabaseOperator.setDatabaseType(activity, MobileGlobal.getEncryptDatabase(activity) ? 
						MetrixDatabaseOperator.DatabaseType.Encrypted : 
						MetrixDatabaseOperator.DatabaseType.Standard);

				result = doLogin(activity, directoryId, password, false, activationData, true);

				// None differs from both Standard and Encrypted, so after a failed first login
				// requiresActivation reports true on the next check.
				if (result != LoginResult.SUCCESS) {
					MetrixDatabaseOperator.setDatabaseType(activity, MetrixDatabaseOperator.DatabaseType.None);
				}
			}
		}
		return result;
	}

	/**
	 * Auto login is offered only for an unencrypted database, because opening an encrypted one
	 * needs the password hash as its key.
	 */
	public static boolean supportsAutoLogin(Activity activity) {
		if (! MobileGlobal.getEncryptDatabase(activity)) {
			return true; // any user can auto login to non-encrypted DB
		}
		
		return false;
	}
	
	/**
	 * No activation data is passed, so no user row is inserted; the current user is loaded from
	 * the existing database instead.
	 */
	public static LoginResult doLogin(Activity activity, String directoryId, String password, boolean checkPassword, boolean closeDB) {
		return doLogin(activity, directoryId, password, checkPassword, null, closeDB);
	}
	
	/**
	 * Same as the overload above with closeDB true, so a failed password check closes the
	 * database.
	 */
	public static LoginResult doLogin(Activity activity, String directoryId, String password, boolean checkPassword) {
		return doLogin(activity, directoryId, password, checkPassword, null, true);
	}
	
	/**
	 * Login in to the metrix application.
	 * @param	activity	    - Activity from where login action is performed
	 * @param	directoryId     - directory id [user name]
	 * @return LoginResult
	 */
	public static LoginResult doLogin(Activity activity, String directoryId, String password, boolean checkPassword, JSONObject activationData, boolean closeDB) {
		// Every branch below assigns or returns its own result; SUCCESS is only the starting
		// value.
		LoginResult result = LoginResult.SUCCESS;
		
		// A failure to close is swallowed so that login still goes on to reopen the database with
		// the credentials given here.
		try {
			// close database to ensure it can be reopened with a new user/password combo
			MetrixDatabaseManager.closeDatabase();
		} catch (Exception e) {
			// ignore
		}

		boolean dbRequiresKey = MobileGlobal.getEncryptDatabase(activity);
		String activatedUser = SettingsHelper.getActivatedUser(activity);
		// Only the user recorded at activation can log in. compareTo is case-sensitive, so "ABC"
		// against a stored "abc" gives REQUIRES_ACTIVATION.
		if (MetrixStringHelper.isNullOrEmpty(activatedUser) || activatedUser.compareTo(directoryId) != 0) {
			result = LoginResult.REQUIRES_ACTIVATION;
		} else {
			// An encrypted database cannot be opened without a key, so an empty password is
			// rejected before any database access; an unencrypted database accepts an empty
			// password at this point.
			if (dbRequiresKey && MetrixStringHelper.isNullOrEmpty(password)) {
				result = LoginResult.INVALID_USER_OR_PASSWORD;
			} else {
				if (dbRequiresKey) { 
					try {
						// The key is the hashed password. A wrong password makes SQLCipher fail
						// with "file is encrypted", which maps to INVALID_USER_OR_PASSWORD; any
						// other SQLite error propagates to the caller.
						MetrixDatabaseManager.createEncryptedDatabaseAdapters(activity, MobileGlobal.getDatabaseVersion(activity), MetrixSecurityHelper.HashPassword(password));
					} catch (SQLiteException ex) {
						String message = ex.getMessage();
						if (!MetrixStringHelper.isNullOrEmpty(message) && message.contains("file is encrypted")) {
							result = LoginResult.INVALID_USER_OR_PASSWORD;
							return result;
						} else {
							throw ex;
						}
					}
				} else {
					MetrixDatabaseManager.createDatabaseAdapters(activity, MobileGlobal.getDatabaseVersion(activity));
				}

				SettingsHelper.saveStringSetting(activity, "LOGIN PASSWORD", password, true);
				if (checkPassword) {
					// check if user/password exists in local db
					long userCount = MetrixDatabaseManager.getCount("mobile_user_info", 
							"directory_id" + "=" + DatabaseUtils.sqlEscapeString(directoryId));

					// A database with no row for this user cannot be checked against, so
					// activation is demanded.
					if (userCount == 0){
						result = LoginResult.REQUIRES_ACTIVATION;
						return result;
					}

					String actualPass = MetrixDatabaseManager.getFieldStringValue("mobile_user_info", 
							"password", 
							"directory_id" + "=" + DatabaseUtils.sqlEscapeString(directoryId));

					String hashPass = MetrixSecurityHelper.HashPassword(password);
					// A null stored value counts as a mismatch. An encrypted database gives
					// REQUIRES_ACTIVATION here, an unencrypted one INVALID_USER_OR_PASSWORD, and
					// closeDB false lets the caller keep the database open after a failed check.
					if (!(actualPass != null && actualPass.compareTo(hashPass) == 0)) {
						result = dbRequiresKey ? LoginResult.REQUIRES_ACTIVATION : LoginResult.INVALID_USER_OR_PASSWORD;
						if (closeDB) {
							MetrixDatabaseManager.closeDatabase();
						}
						return result;
					}
				}

				// Expiry is checked before any setup, so an expired password leaves the database
				// closed and no caches, user row or location alarm are touched.
				if (passwordIsExpired(activity, directoryId)) {
					MetrixDatabaseManager.closeDatabase();
					result = LoginResult.PASSWORD_EXPIRED;
				} else {
					// This needs the open database and runs before setupUserData and
					// startLocationListenerIfNeeded, which read the user and parameters it
					// prepares.
					databaseLoaded(activity); // init stuff that requires database access
					
					// Activation data marks the first login after activation, when the user row is
					// inserted. Otherwise the current user is loaded and, only when a password is
					// given, the service session is set up through connectNoAuth with the stored
					// address and system id.
					if (activationData != null) {
						setupUserData(activity, directoryId, password, activationData);
					} else {
						User.setUser();
						if (!MetrixStringHelper.isNullOrEmpty(password)) {
							IfsServices.connectNoAuth(activity.getApplicationContext(), 
									SettingsHelper.getServiceAddress(activity),
									SettingsHelper.getSystemID(activity), 
									directoryId, 
									password);
						}
					}
					
					startLocationListenerIfNeeded(activity);
					// INIT_FINISHED is set only on this successful path, and the application's
					// onLogin hook runs after it.
					SettingsHelper.saveBooleanSetting(activity, "INIT_FINISHED", true);
					
					// after successful login, run application specific login logic
					if (activity.getApplication() instanceof MobileApplication) {
						((MobileApplication)activity.getApplication()).onLogin();
					}
					
					result = LoginResult.SUCCESS;
				}
			}
		}

		return result;
	}

	/**
	 * Setup User data and persist it in the database 
	 * @param	activity	    - Activity from where login action is performed
	 * @param	directoryId     - directory id [user name]
	 */
	private static void setupUserData(Activity activity, String directoryId, String password, JSONObject activationData) {
		// store user data in local database
		ArrayList<MetrixSqlData> dataChanges = new ArrayList<MetrixSqlData>();
		// A single INSERT holding the directory id and the hashed password; this is the row that
		// later login and password-change checks compare against.
		MetrixSqlData userData = new MetrixSqlData("mobile_user_info", MetrixTransactionTypes.INSERT);
		userData.dataFields.add(new DataField("directory_id", directoryId));
		userData.dataFields.add(new DataField("password", MetrixSecurityHelper.HashPassword(password)));
		dataChanges.add(userData);

		// The change is keyed on directory_id. User.setUser runs after the insert, the same step
		// the non-activation branch of doLogin takes.
		MetrixTransaction transactionInfo = MetrixTransaction.getTransaction("mobile_user_info", "directory_id");
		MetrixUpdateManager.update(dataChanges, false, transactionInfo, "SetupUserData", null);

		User.setUser();
	}

	/**
	 * Initialization that needs to run after database has been loaded.
	 */
	private static void databaseLoaded(Context context) {
		
		// The SYNC_TYPE_MOBILE parameter wins; when it is empty the default sync type is saved
		// instead. The value is then read back from settings and mirrored into the public cache
		// under "SYNC_TYPE".
		String sync_type = MobileApplication.getParameterReader().getStringParamValue("SYNC_TYPE_MOBILE");
		if (MetrixStringHelper.isNullOrEmpty(sync_type)) {
			SettingsHelper.saveSyncType(context, SettingsHelper.DEFAULT_SYNC_TYPE.toString());
		} else {
			SettingsHelper.saveSyncType(context, sync_type);
		}
		MetrixPublicCache.instance.addItem("SYNC_TYPE", SettingsHelper.getSyncType(context));
		
		// Runs after each successful doLogin and in doLoginAndChangePassword, both times only
		// after the database adapters have been created.
		MobileApplication.saveTableDefinitionToCache();
		
		// set loader for dynamic entity definitions
		DynamicEntityDefinitionCache.getInstance().setLoader(DynamicEntityAttributeMetaLoader.getInstance());
		
		// set loader for application parameters
		MobileApplicationParamAccessor.getInstance().setLoader(ApplicationParamLoader.getInstance());
	}

	/**
	 * Check whether the password of the current user has expired
	 * @param	activity	    - Activity from where login action is performed
	 * @param	directoryId     - Directory id [User name]
	 * @return true / false
	 */
	private static boolean passwordIsExpired(Activity activity, String directoryId) {
		// True only when the current user has a non-empty expiry date that parses and lies before
		// now. An empty date, or a parse failure that gets logged, counts as not expired, so login
		// goes on.
		boolean rval = false;

		String expireDate;
						
		expireDate = User.getUser().PasswordExpireDT;
		if (!MetrixStringHelper.isNullOrEmpty(expireDate)) {
			try {
				Calendar expireDateCalendar = MetrixDateTimeHelper.getDate("date_format", expireDate, MetrixDateTimeHelper.ISO8601.Yes);
				Calendar now = Calendar.getInstance();
				if (now.after(expireDateCalendar)) {
					rval = true; // date of expiration has passed
				}
			} catch (Exception e) {
				LogManager.getInstance().error(e);
			}
		}

		return rval;
	}

	/**
	 * Sets location tracking from the user's gps_enabled value and application parameters. The
	 * AlarmManager is cached in MetrixPublicCache so a later call can cancel the same repeating
	 * broadcast. With GPS on and a positive GPS_LOCATION_INTERVAL_MIN, a repeating RTC_WAKEUP
	 * alarm fires LocationBroadcastReceiver; in every other case the update mode is lowered and
	 * any cached alarm is cancelled.
	 */
	public static void startLocationListenerIfNeeded(Context context) {
		
		AlarmManager alarmManager = null;
		boolean bStopLocationListener = false;

		try {
			String gpsEnabled = User.getUser().get("gps_enabled");
			
			// A cached manager means an earlier call may have set an alarm; reusing it lets the
			// cancel below reach that alarm.
			if (MetrixPublicCache.instance.containsKey("MetrixLocationAlarmManager")) {
				alarmManager = (AlarmManager) MetrixPublicCache.instance.getItem("MetrixLocationAlarmManager");
				LogManager.getInstance().debug("StartLocationListenerIfNeeded: Alarm Manager found from the cache");
			}

			// "true" is compared ignoring case; any other value, including null or empty, turns
			// updates OFF.
			if (!MetrixStringHelper.isNullOrEmpty(gpsEnabled) && gpsEnabled.compareToIgnoreCase("true") == 0) {
				LogManager.getInstance().debug("startLocationListenerIfNeeded: GPS Enable = " + gpsEnabled);
				
				final String FINE_FIRST_COARSE_SECOND = "FINE_FIRST_COARSE_SECOND";
				// With a positive interval, ON_THE_FREQUENCY set to FINE_FIRST_COARSE_SECOND picks
				// CONTINUOUS_WITH_GPS; failing that, ON_STATE_CHANGES with that value picks
				// CONTINUOUS_WITH_GPS_WHEN_ACTIVE; otherwise CONTINUOUS. The zero and empty
				// interval branches look only at ON_STATE_CHANGES.
				boolean always_use_gps = FINE_FIRST_COARSE_SECOND.equals(MobileApplication.getParameterReader().getStringParamValue("ON_THE_FREQUENCY"));
				boolean use_gps_when_active = FINE_FIRST_COARSE_SECOND.equals(MobileApplication.getParameterReader().getStringParamValue("ON_STATE_CHANGES"));
				
				if (alarmManager == null) {
					alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					MetrixPublicCache.instance.addItem("MetrixLocationAlarmManager", alarmManager);
					LogManager.getInstance().debug("StartLocationListenerIfNeeded: New Alarm Manager created and stored in the cache");
				}
				
				String intervalString = MobileApplication.getParameterReader().getStringParamValue("GPS_LOCATION_INTERVAL_MIN");

				if (!MetrixStringHelper.isNullOrEmpty(intervalString)) {
					// A non-numeric value throws NumberFormatException, which the catch below
					// logs; no alarm is set or cancelled in that case.
					Integer interval = Integer.valueOf(intervalString);

					if (interval > 0) {
						IfsLocationProvider.setUpdateMode(always_use_gps ? IfsLocationProvider.UpdateMode.CONTINUOUS_WITH_GPS : use_gps_when_active ? IfsLocationProvider.UpdateMode.CONTINUOUS_WITH_GPS_WHEN_ACTIVE : IfsLocationProvider.UpdateMode.CONTINUOUS);
						// schedule the location broadcast to run repeatedly with the given interval
						Intent intent = new Intent(context, LocationBroadcastReceiver.class);
						intent.putExtra("directory_id", User.getUser().directoryId);
						// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent
						// and refreshes its extras, so repeated calls replace one alarm rather
						// than stacking new ones.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

						// The interval is in minutes and converted to milliseconds, e.g. 15 gives
						// 15 * 1000 * 60 = 900000 ms, and the first broadcast is due immediately.
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval * 1000 * 60, pendingIntent);
						LogManager.getInstance().debug("StartLocationListenerIfNeeded: New interval set to Alarm Manager. Interval = " + interval);

					} else {
						
						IfsLocationProvider.setUpdateMode(use_gps_when_active ? IfsLocationProvider.UpdateMode.CONTINUOUS_WITH_GPS_WHEN_ACTIVE : IfsLocationProvider.UpdateMode.CONTINUOUS);
						
						// Stop the previously started location listener
						LogManager.getInstance().warn("StartLocationListenerIfNeeded: Warning! - interval set to 0 in app param");
						bStopLocationListener = true;
					}
					
				} else {
					IfsLocationProvider.setUpdateMode(use_gps_when_active ? IfsLocationProvider.UpdateMode.CONTINUOUS_WITH_GPS_WHEN_ACTIVE : IfsLocationProvider.UpdateMode.CONTINUOUS);
					bStopLocationListener = true;
				}
			} else {
				IfsLocationProvider.setUpdateMode(IfsLocationProvider.UpdateMode.OFF);
				// Stop the previously started location listener
				LogManager.getInstance().debug("startLocationListenerIfNeeded: Not success - GPS Not Enable for this app user");
				bStopLocationListener = true;
			}
			
			if (bStopLocationListener) {
				if (alarmManager != null) {      // means an alarm manager was previously created, so stop the updates
					// The cancel intent uses the same receiver class and request code 0 as the
					// scheduled one, and PendingIntent matching ignores extras, so it matches the
					// alarm set above.
					Intent intent = new Intent(context, LocationBroadcastReceiver.class);
					intent.putExtra("directory_id", User.getUser().directoryId);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
					alarmManager.cancel(pendingIntent);
					LogManager.getInstance().info("StartLocationListenerIfNeeded: Previously created Alarm Manager has been cancelled");

				} else {
					LogManager.getInstance().debug("StartLocationListenerIfNeeded: Nothing to Cancel - No previously created Alarm Manager");
				}
			}

			
		} catch (Exception e) {
			LogManager.getInstance().error(e);
			e.printStackTrace();
		} finally {
			// The CHECK_LOCATION_BRODCASTER cache entry is removed on every exit, including after
			// an exception.
			MetrixPublicCache.instance.removeItem(LocationBroadcastReceiver.CHECK_LOCATION_BRODCASTER);
		}
	}

	/**
	 * Opens the local database with the old password and checks its hash against the stored row,
	 * then authenticates with the server using the new password before changing anything locally.
	 * A mismatch or a failed server login closes the database and returns
	 * INVALID_USER_OR_PASSWORD, while a failed local update throws.
	 */
	public static LoginResult doLoginAndChangePassword(Activity activity, String directoryId, String oldPassword, String newPassword) throws Exception {
		LoginResult result = LoginResult.SUCCESS;
		
		try {
			// close database to ensure it can be reopened with a new user/password combo
			MetrixDatabaseManager.closeDatabase();
		} catch (Exception e) {
			// ignore
		}

		boolean dbRequiresKey = MobileGlobal.getEncryptDatabase(activity);
		String activatedUser = SettingsHelper.getActivatedUser(activity);
		if (MetrixStringHelper.isNullOrEmpty(activatedUser) || activatedUser.compareTo(directoryId) != 0) {
			result = LoginResult.REQUIRES_ACTIVATION;
		} else {
			if (dbRequiresKey && MetrixStringHelper.isNullOrEmpty(oldPassword)) {
				result = LoginResult.INVALID_USER_OR_PASSWORD;
			} else {
					// first open local database with supplied old password
					if (dbRequiresKey){
						// The hash of the old password is the current key, so a wrong old password
						// on an encrypted database fails here with "file is encrypted".
						String pwd = MetrixSecurityHelper.HashPassword(oldPassword);

						try{ 
							MetrixDatabaseManager.createEncryptedDatabaseAdapters(activity, MobileGlobal.getDatabaseVersion(activity),pwd); 
						} catch (SQLiteException ex) {
							String message = ex.getMessage();
							if (!MetrixStringHelper.isNullOrEmpty(message) && message.contains("file is encrypted")) {
								result = LoginResult.INVALID_USER_OR_PASSWORD;
								return result;
							} else {
								throw ex;
							}
						}
					} else {
						MetrixDatabaseManager.createDatabaseAdapters(activity, MobileGlobal.getDatabaseVersion(activity));
					}

				// check that old password matches local db
				String actualPass = MetrixDatabaseManager.getFieldStringValue("mobile_user_info", 
						"password", 
						"directory_id" + "=" + DatabaseUtils.sqlEscapeString(directoryId));

				String hashPass = MetrixSecurityHelper.HashPassword(oldPassword);
				if (!(actualPass != null && actualPass.compareTo(hashPass) == 0)) {
					MetrixDatabaseManager.closeDatabase();
					result = LoginResult.INVALID_USER_OR_PASSWORD;
				} else {

					// attempt to log in to server
					AuthContainer auth = IfsServices.connect(	activity.getApplicationContext(),
							SettingsHelper.getServiceAddress(activity),
							SettingsHelper.getSystemID(activity),
							directoryId,
							newPassword);

					if (!auth.isAuthenticated()) {
						MetrixDatabaseManager.closeDatabase();
						result = LoginResult.INVALID_USER_OR_PASSWORD;
					} else {
						User.setUser();
						
						databaseLoaded(activity); // init stuff that requires database access

						// The row gets the new hash before the rekey; both use the same hash, so
						// after reopening, the database key and the stored hash agree.
						String hashNewPass = MetrixSecurityHelper.HashPassword(newPassword);
						ArrayList<DataField> fields = new ArrayList<DataField>();
						fields.add( new DataField( "password" , hashNewPass ));
						boolean rval = MetrixDatabaseManager.updateRow("mobile_user_info", fields, "directory_id"  + "=" + DatabaseUtils.sqlEscapeString(directoryId));
						if( !rval ){
							MetrixDatabaseManager.closeDatabase();
							throw new Exception("Failed to change password in database.");
						}
						
						if(dbRequiresKey){
							String sql = "PRAGMA rekey = " + DatabaseUtils.sqlEscapeString(hashNewPass) + ";";
							rval = MetrixDatabaseManager.executeSql(sql);
							if( !rval ){
								throw new Exception("Failed to change database key.");
							}
							
							try {
								// close database to ensure it can be reopened with a new user/password combo
								MetrixDatabaseManager.closeDatabase();
							} catch (Exception e) {
								// ignore
							}
							MetrixDatabaseManager.createEncryptedDatabaseAdapters(activity, MobileGlobal.getDatabaseVersion(activity), hashNewPass);
						}

						SettingsHelper.saveStringSetting(activity, "LOGIN PASSWORD", hashNewPass, true);
						
						startLocationListenerIfNeeded(activity);
						SettingsHelper.saveBooleanSetting(activity, "INIT_FINISHED", true);
							
						result = LoginResult.SUCCESS;
					}
				}
			}					
		}
		
		return result;
	}

	/**
	 * Changes the activated user's password without the old one. The new password is first
	 * authenticated on the server: a non-empty error message is thrown as a CloudException, and a
	 * plain failure returns INVALID_USER_OR_PASSWORD. The local database must already be open,
	 * since the row update comes before any reopen.
	 */
	public static LoginResult changePassword(Activity activity, String newPassword) throws Exception {

		LoginResult result = LoginResult.SUCCESS;
		
		boolean dbRequiresKey = MobileGlobal.getEncryptDatabase(activity);
		String directoryId = SettingsHelper.getActivatedUser(activity);

		// attempt to log in to server
		AuthContainer auth = IfsServices.connect(	activity.getApplicationContext(),
				SettingsHelper.getServiceAddress(activity),
				SettingsHelper.getSystemID(activity),
				directoryId,
				newPassword);

		if (!auth.isAuthenticated()) {
			if (auth.getErrorMessage() != null && auth.getErrorMessage().length() > 0) {
				throw new CloudException(auth.getErrorMessage());
			} else {
				result = LoginResult.INVALID_USER_OR_PASSWORD;
			}
		} else {
			// an encrypted database requires the old password when called from the login screen
			if (dbRequiresKey && auth.isAuthenticated() && activity instanceof Login) {
				// The localized EnterOldPasswordMessage is thrown before any local change is made,
				// so neither the row nor the key is altered.
				throw new Exception(activity.getApplicationContext().getString(R.string.EnterOldPasswordMessage));
			}
			
			SettingsHelper.getStringSetting(activity, "LOGIN PASSWORD");
			
			//PUT PASSWORD
			
			String hashNewPass = MetrixSecurityHelper.HashPassword(newPassword);
			ArrayList<DataField> fields = new ArrayList<DataField>();
			fields.add( new DataField( "password" , hashNewPass ));
			boolean rval = MetrixDatabaseManager.updateRow("mobile_user_info", fields, "directory_id"  + "=" + DatabaseUtils.sqlEscapeString(directoryId));
			if( !rval ){
				MetrixDatabaseManager.closeDatabase();
				throw new Exception("Failed to change password in database.");
			}
			
			// An encrypted database is rekeyed and reopened with the new hash; an unencrypted one
			// only has its adapters recreated.
			if(dbRequiresKey){
				
				String sql = "PRAGMA rekey = " + DatabaseUtils.sqlEscapeString(hashNewPass) + ";";
				rval = MetrixDatabaseManager.executeSql(sql);
				if( !rval ){
					throw new Exception("Failed to change database key.");
				}

				try {
					// close database to ensure it can be reopened with new password
					MetrixDatabaseManager.closeDatabase();
				} catch (Exception e) {
					// ignore
				}
				MetrixDatabaseManager.createEncryptedDatabaseAdapters(activity, MobileGlobal.getDatabaseVersion(activity), hashNewPass);
				
				
			} else {
				MetrixDatabaseManager.createDatabaseAdapters(activity, MobileGlobal.getDatabaseVersion(activity));
			}

			// The update mode and alarm are refreshed for the current user, and INIT_FINISHED is
			// set, just as after a successful login.
			SettingsHelper.saveStringSetting(activity, "LOGIN PASSWORD", newPassword, true);
			startLocationListenerIfNeeded(activity);
			SettingsHelper.saveBooleanSetting(activity, "INIT_FINISHED", true);
				
			result = LoginResult.SUCCESS;
		}

		return result;
	}

}
