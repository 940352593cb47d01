/*
 * Base application class: onCreate keeps the application context, registers the instance in
 * MetrixPublicCache under Global.MobileApplication, and starts logging and the location provider.
 * Subclasses supply the sync result callback, app name, protocol version and cloud package. The
 * static sync methods hand on to SyncManager, one of them after a delay on the main thread.
 * saveTableDefinitionToCache turns the entity definitions and the entity-dependency rows into
 * MetrixTableStructure objects cached by table name; DatabaseLoaded is set and cleared by
 * MetrixDatabaseManager as it opens and closes its adapter.
 */
package com.dorravo.architecture.database;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.DataObjectDefinition;
import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.draterio.fndmob.android.data.MobileApplicationParamAccessor;
import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.schema.MobileEntityDependency;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.draterio.fndmob.android.services.SyncManager;
import com.draterio.fndmob.android.system.IfsLocationProvider;
import com.draterio.fndmob.android.system.IfsSyncResultCallback;
import com.dorravo.architecture.metadata.MetrixKeysRelation;
import com.dorravo.architecture.metadata.MetrixTableStructure;
import com.dorravo.architecture.metadata.TableColumnDef;
import com.dorravo.architecture.utilities.Global;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixDatabases;
import com.dorravo.architecture.utilities.MetrixPublicCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The base of the app's application class: it keeps the application context, the local database
 * state and the table-definition cache, and starts and stops the scheduled sync.
 */
public abstract class MobileApplication extends Application {

	/** Set while the local database is open. */
	public static boolean DatabaseLoaded;

	/**
	 * Set in onCreate; getAppContext returns null before the application has been created.
	 */
	private static Context appContext;

	public abstract IfsSyncResultCallback getSyncResultCallback();

	public abstract String getAppName();

	public abstract String getProtocolVersion();

	public abstract String getCloudPackage();

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// Lets MetrixApplicationAssistant.getApplicationLogsDirectory build the folder name from
		// this package instead of its fallback.
		MetrixPublicCache.instance.addItem(Global.MobileApplication, this);
		LogManager.getInstance(this);
		IfsLocationProvider.initializeLocationProvider(this);
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static MobileApplicationParamAccessor getParameterReader() {
		return MobileApplicationParamAccessor.getInstance();
	}

	public Intent getInitialActivityIntent(Activity activity) {
		return MobileGlobal.getInitialActivityIntent(activity);
	}

	/** Called after a successful sign-in; the app may override it. */
	public void onLogin() {
		LogManager.getInstance(this).info("Signed in");
	}

	/** A push message has arrived; the app may override it. */
	public void onNotification(String from, Bundle data) {
		LogManager.getInstance(this).info("Notification from " + from + ": " + data);
	}

	public static void startSync(Context context) {
		SyncManager.startScheduledSync(context);
	}

	/** Starts the scheduled sync after the given number of seconds. */
	public static void startSync(final Context context, int seconds) {
		// Posting to the main looper runs the start on the main thread whichever thread calls; the
		// seconds are widened to long before multiplying, so 30 becomes 30000 ms without int
		// overflow.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				SyncManager.startScheduledSync(context);
			}
		}, seconds * 1000L);
	}

	public static void stopSync(Context context) {
		SyncManager.stopScheduledSync(context);
	}

	/**
	 * Caches every synced table (entity) of DatabaseDefinition under MetrixDatabases.METRIXTABLEDEFINITION, with its
	 * columns, its keys and its relations from mobile_entity_dependency.
	 */
	public static void saveTableDefinitionToCache() {
		// Keyed by table name and built afresh on each call, so the cached map follows the current
		// definitions.
		HashMap<String, MetrixTableStructure> tables = new HashMap<String, MetrixTableStructure>();
		for (DataObjectDefinition<AttributeDefinition> object : DatabaseDefinition.getInstance().all()) {
			// Only entity definitions become tables; any other data object is skipped, and the
			// later cast to EntityDefinition relies on this check.
			if (!((Object) object instanceof EntityDefinition))
				continue;
			MetrixTableStructure table = new MetrixTableStructure(object.name);
			for (AttributeDefinition attribute : object.getAttributes())
				table.mColumns.put(attribute.getName(), new TableColumnDef(attribute.getName(), attribute.getType(), null));
			// the keys a synced row is found by (mm_keys holds the same for the server's entities)
			table.mMetrixPrimaryKeys.keyInfo.addAll(((EntityDefinition) (Object) object).getUniqueConstraint());
			tables.put(table.mTableName, table);
		}
		// With the database closed the tables are cached without relations.
		if (MetrixDatabaseManager.isOpen()) {
			Cursor relations = MetrixDatabaseManager.rawQuery("select " + MobileEntityDependency.ClientTable + ", "
					+ MobileEntityDependency.ReferencedClientTable + ", " + MobileEntityDependency.MyColumns + ", "
					+ MobileEntityDependency.ReferencedColumns + ", " + MobileEntityDependency.Type + ", "
					+ MobileEntityDependency.ReferencedLuName + ", " + MobileEntityDependency.KeyRefColumnNames + " from "
					+ MobileEntityDependency.TABLE_NAME, null);
			while (relations != null && relations.moveToNext()) {
				// A dependency whose client table is not a cached entity is skipped; the
				// referenced table stays null when it is not one.
				MetrixTableStructure table = tables.get(relations.getString(0));
				if (table == null)
					continue;
				MetrixKeysRelation relation = new MetrixKeysRelation();
				relation.table = table;
				relation.referencedTable = tables.get(relations.getString(1));
				relation.columns = split(relations.getString(2));
				relation.referencedColumns = split(relations.getString(3));
				// Object connection maps to ObjectConnection, aggregate to ParentReference, and
				// any other type text, null included, to Reference.
				relation.type = MobileEntityDependency.Type_ObjectConnection.equals(relations.getString(4))
						? MetrixKeysRelation.RelationType.ObjectConnection
						: MobileEntityDependency.Type_Aggregate.equals(relations.getString(4))
								? MetrixKeysRelation.RelationType.ParentReference : MetrixKeysRelation.RelationType.Reference;
				relation.referencedLuName = relations.getString(5);
				relation.keyRefColumnNames = split(relations.getString(6));
				table.mRelations.add(relation);
			}
			if (relations != null)
				relations.close();
		}
		// Cached even when empty, e.g. when DatabaseDefinition holds no entities.
		MetrixPublicCache.instance.addItem(MetrixDatabases.METRIXTABLEDEFINITION, tables);
	}

	/**
	 * Splits a comma list, trimming spaces around each comma: "a, b ,c" gives [a, b, c]; null or
	 * "" gives an empty list. Spaces at the very start or end of the text are kept.
	 */
	private static ArrayList<String> split(String columns) {
		return columns == null || columns.length() == 0 ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(columns.split("\\s*,\\s*")));
	}
}
