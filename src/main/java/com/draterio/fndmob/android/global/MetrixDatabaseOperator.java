/*
 * Moves the app's database file between storage locations. performDatabaseImport copies a raw
 * resource into a temporary file in an external-storage folder and closes the open database. It
 * then overwrites the database path with that copy through importDatabase and deletes the
 * temporary file. exportDatabase copies the live file out, and deleteDatabase resets the stored
 * type to None before closing and removing the file. The current DatabaseType is kept as its
 * constant name in a string setting, written by setDatabaseType and read back by getDatabaseType.
 */
package com.draterio.fndmob.android.global;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixFileHelper;
import com.dorravo.architecture.utilities.SettingsHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Imports, exports and deletes the application's database file and keeps track of
 * the type of database currently in use.
 */
public class MetrixDatabaseOperator
{
	/**
	 * Constant names are persisted as setting text, so renaming a constant makes earlier saved
	 * values read back as None.
	 */
	public static enum DatabaseType
	{
		None, Demo, Standard, Encrypted;
	}
	
	/**
	 * Setting key shared by getDatabaseType, setDatabaseType and deleteDatabase.
	 */
	private static String Setting_DatabaseType = "DatabaseType";
	
	/**
	 * Copies the sqlite file from a raw resource to the application's database directory. 
	 * 
	 * @param resourceId    id of the sqlite DB
	 * @param filename      the name of the temporary copy on external storage.
	 */
	public static void performDatabaseImport(int resourceId, String filename, Context context, boolean notifiyOnSuccess)
	{		
		// Both streams are declared outside the try so the finally block can close whichever of
		// them was opened.
		InputStream fis = null;
		OutputStream output = null;
		
		try {
			fis = context.getResources().openRawResource(resourceId);
        	// If external storage is not mounted, getPath returns null. The FileOutputStream
        	// constructor then throws, the outer catch logs it, and nothing is imported.
        	String pathToNewDatabase = getPath(filename);
        	output = new BufferedOutputStream(
                new FileOutputStream(pathToNewDatabase)
                );

        	// read returns the byte count or -1 at end of stream. Writing only length bytes keeps
        	// the last partial chunk from being padded with stale buffer contents.
        	int size = 1024; // Set max size of the buffer, then we will continue to loop until we reach the end of file
        	byte[] buffer = new byte[size];
        	int length = 0;
        	while ((length = fis.read(buffer)) != -1) 
        	{
        		output.write(buffer, 0, length);
        	}

        	// Closing here flushes the buffered bytes, which must happen before importDatabase
        	// reads the temporary file back.
        	if (output != null)
        	{
        		output.close();
        	}

        	fis.close();
        			
            // The live database is closed before its file is overwritten.
            try
            {
            	MetrixDatabaseManager.closeDatabase();
            }
            catch(Exception closeEx)
            {
            	// Do nothing, maybe DB wasn't open from the start
            }
            
           // The notifiyOnSuccess flag controls both the success and the failure toast.
           if (MetrixDatabaseOperator.importDatabase(pathToNewDatabase, context))
           {
               if (notifiyOnSuccess)
            	   Toast.makeText(context, "Import the database successfully!", Toast.LENGTH_LONG).show();
           }
           else
           {
               if (notifiyOnSuccess)
            	   Toast.makeText(context, "Failed to import the database!", Toast.LENGTH_LONG).show();
           }
            
            // The temporary copy is removed whether the import returned true or false. It is
            // skipped if an exception was thrown earlier.
            File dbFileToDelete = new File(pathToNewDatabase);
            dbFileToDelete.delete();

		} catch (Exception e) {
			// The error is only logged and not rethrown, so callers get no signal that the import
			// failed.
			LogManager.getInstance().error(e.getMessage());
		} finally {
			try { if (output != null) output.close(); } catch (IOException ignored) { }
			try { if (fis != null) fis.close(); } catch (IOException ignored) { }
		}
	}
	
	
	/**
	 * Returns false without touching the database when the source file is absent. If the target is
	 * missing, its parent folders and an empty file are created first, and then the target is
	 * overwritten. IOExceptions propagate to the caller.
	 */
	public static boolean importDatabase(String imputFilePath, Context context) throws IOException {
		File newDB = new File(imputFilePath);
		File oldDB = new File(MetrixFileHelper.getMetrixDatabasePath(context));
		if (newDB.exists()) {
			if(!oldDB.exists()){
				oldDB.getParentFile().mkdirs();
				oldDB.createNewFile();
			}
			MetrixFileHelper.copyFile(new FileInputStream(newDB), new FileOutputStream(oldDB));
			return true;
		}
		return false;
	}

	/**
	 * Returns false when there is no live database file. Otherwise the output file is created or
	 * overwritten with a copy of it, and IOExceptions propagate.
	 */
	public static boolean exportDatabase(String outFileName, Context context) throws IOException {

		File newDB = new File(outFileName);
		File oldDB = new File(MetrixFileHelper.getMetrixDatabasePath(context));
		if (oldDB.exists()) {
			MetrixFileHelper.copyFile(new FileInputStream(oldDB), new FileOutputStream(newDB));
			return true;
		}
		return false;
	}

	private static String getPath(String databaseFileName)
	{
		// Builds the path inside a fixed folder under the external storage root and creates that
		// folder when it is absent. Returns null when storage is not mounted or any step throws.
		String mTag = "com.dorravo.metrixmobile";
		try {
            final String extstate = Environment.getExternalStorageState();
            if (extstate.equals(Environment.MEDIA_MOUNTED)) {
                final File appFolder = new File(
                    Environment.getExternalStorageDirectory(), "com.dorravo.metrixmobile"
                    );
                if (!appFolder.exists()) {
                    Log.w(mTag, "Could not get application directory: "
                          + appFolder.getAbsolutePath());
                    // mkdir creates only the last folder level, beneath the existing storage root.
                    appFolder.mkdir();
                }
                final File imagedb = new File(appFolder, databaseFileName);
                return imagedb.getAbsolutePath();
            } else {
                Log.w(mTag, "Could not access database file because external storage state was "
                      + extstate);
            }
        } catch (Exception ioe) {
            Log.e(mTag, "Failed while opening the Database file.", ioe);
        }
		return null;
	}
	

	public static DatabaseType getDatabaseType(Context context)
	{
		DatabaseType currentDb = DatabaseType.None;
		
		try
		{
			// When the setting is missing, valueOf receives null and throws; an unknown name also
			// throws. The catch maps both cases to None.
			String currentDbRaw = SettingsHelper.getStringSetting(context, Setting_DatabaseType);
			currentDb = DatabaseType.valueOf(currentDbRaw);
			
			if (currentDb == null)
				currentDb = DatabaseType.None;
		}
		catch (Exception ex)
		{
			currentDb = DatabaseType.None;
		}

		return currentDb;
	}
	
	public static void setDatabaseType(Context context, DatabaseType databaseType)
	{
		// Enum toString gives the constant name here, which is the form valueOf parses back in
		// getDatabaseType.
		SettingsHelper.saveStringSetting(context, Setting_DatabaseType, databaseType.toString(), true);
	}
	
	public static void deleteDatabase(Context context)
	{
		// The type is reset before the file work, so the setting reads None even if closing or
		// deleting fails afterwards.
		setDatabaseType(context, DatabaseType.None);
		
	    try
        {
            MetrixDatabaseManager.closeDatabase();
        }
        catch(Exception closeEx)
        {
        	// Do nothing, maybe DB wasn't open from the start
        }
	    
	    try
	    {
    		File dbFile = new File(MetrixFileHelper.getMetrixDatabasePath(context));
    		
    		if (dbFile.exists())
    		{
    			dbFile.delete();
    		}
		}
		catch(Exception ex)
		{
			LogManager.getInstance().error(ex.getMessage());
		}
	}
	
}
