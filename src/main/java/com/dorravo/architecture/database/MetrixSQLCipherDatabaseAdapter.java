package com.dorravo.architecture.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.draterio.fndmob.android.data.DatabaseDefinition;
import com.dorravo.architecture.utilities.DataField;
import com.dorravo.architecture.utilities.LogManager;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MetrixSQLCipherDatabaseAdapter extends MetrixDatabaseAdapter {

    private static class DatabaseHelper extends SQLiteOpenHelper {

        Context rescontext;

        DatabaseHelper(Context context, int version) {
            // Every adapter shares the file "metrix.sqlite". When the version passed in differs
            // from the one stored in the file, onUpgrade runs on open.
            super(context, "metrix.sqlite", null, version);
            rescontext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // system table creates, don't drop existing
                String[] systemCreates = DatabaseDefinition.getInstance().getCreateSystemTableStatements().toArray(new String[0]);
                // Each statement has its own try, so one failing create (for example, a table that
                // already exists) is logged and the remaining tables and views are still created.
                for (int i = 0; i < systemCreates.length; i++) {
                    try {
                        db.execSQL(systemCreates[i]);
                    } catch (Exception ex) {
                        LogManager.getInstance(rescontext).error(ex.getMessage());
                    }
                }
                // system view creates, don't drop existing
                String[] systemViews = DatabaseDefinition.getInstance().getCreateSystemViewStatements().toArray(new String[0]);
                for (int i = 0; i < systemViews.length; i++) {
                    try {
                        db.execSQL(systemViews[i]);
                    } catch (Exception ex) {
                        LogManager.getInstance(rescontext).error(ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                LogManager.getInstance(rescontext).error(ex.getMessage());
            }
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                LogManager.getInstance(rescontext).info("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
                rescontext.deleteDatabase("/data/data/com.dorravo.metrixmobile/databases/metrix.sqlite");
                // The system creates are run again on the handle passed in. The per-statement
                // catches in onCreate keep one failure from stopping the rest.
                onCreate(db);
            } catch (Exception ex) {
                LogManager.getInstance(rescontext).error(ex.getMessage());
            }
        }
    }

    private final Context context;

    private DatabaseHelper databaseHelper;

    private SQLiteDatabase database;

    private String password;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public MetrixSQLCipherDatabaseAdapter(Context ctx, int databaseVersion, String password) {
        super(ctx);
        this.context = ctx;
        // SQLCipher's native libraries must be loaded before any database is opened, and
        // openDatabase below opens one, so this call has to come first.
        SQLiteDatabase.loadLibs(context);
        databaseHelper = new DatabaseHelper(context, databaseVersion);
        this.password = password;

        openDatabase();
    }

    /**
     * Open the database. If it cannot be opened, the error is logged and an
     * SQLException is thrown to the caller.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     */
    public MetrixDatabaseAdapter open(boolean mForeignKeysEnabled) throws SQLException {
        try {
            // The password is the SQLCipher key. A wrong key makes this call throw, and control
            // goes to the catch below.
            database = databaseHelper.getWritableDatabase(password);
            // enable foreign keys check
            if (!database.isReadOnly() && mForeignKeysEnabled) {
                database.execSQL("PRAGMA foreign_keys=ON;");
            }
        } catch (Exception ex) {
            LogManager.getInstance(context).error(ex.getMessage());
            // On any open failure the error is passed on, so the caller does not use an
            // unusable database.
            throw new SQLException(ex.getMessage());
        }
        return this;
    }

    /**
     * Close the database
     */
    @Override
    public void close() {
        try {
            databaseHelper.close();
        } catch (Exception ex) {
            LogManager.getInstance(context).error(ex.getMessage());
        }
    }

    @Override
    public long insertRow(String table, ArrayList<DataField> fields) {
        // Callers see 0 when an exception was caught. A value returned by insert itself is passed
        // through unchanged.
        long retvalue = 0;
        try {
            ContentValues contentValues = new ContentValues();

            for (DataField field : fields) {
                contentValues.put(field.name, field.value);
            }

            retvalue = database.insert(table, null, contentValues);
        } catch (SQLException sqle) {
            LogManager.getInstance(context).error("Database InsertRow in table " + table + " " + sqle.getMessage());
        } catch (Exception ex) {
            LogManager.getInstance(context).error("Database InsertRow Caught Exception in table " + table + " " + ex.getMessage());
        }
        return retvalue;
    }

    @Override
    public boolean deleteRow(String table, String where) {
        boolean result = false;
        try {
            // A null where deletes every row. The result is true only when at least one row was
            // removed.
            result = (database.delete(table, where, null) > 0);
        } catch (Exception ex) {
            LogManager.getInstance(context).error(ex.getMessage());
        }
        return result;
    }

    @Override
    public Cursor getRows(String tableOrViewName, String[] columns, String selection, String orderBy) {
        Cursor result = null;
        // A closed handle is reopened first. That may fall back to a readable-only database, so
        // later writes can fail.
        if (!database.isOpen())
        {
        	openDatabase();
        }
        
        try {
            result = database.query(tableOrViewName, columns, selection, null, null, null, orderBy);
        } catch (Exception ex) {
            LogManager.getInstance(context).error(ex.getMessage());
            // Callers must check for null, since a failed query is only logged.
            result = null;
        }
        return result;
    }

    @Override
    public boolean executeSql(String statement) {
        boolean result = false;
        try {
            database.execSQL(statement);
            result = true;
        } catch (Exception ex) {
            Log.e("Database", "Error in executeSql", ex);
            LogManager.getInstance(context).error(ex.getMessage());
        }
        return result;
    }

    @Override
    public boolean executeSql(String statement, Object[] args) {
        try {
            database.execSQL(statement, args);
            return true;
        } catch (Exception ex) {
            LogManager.getInstance(context).error(ex.getMessage());
            return false;
        }
    }

    @Override
    public Cursor rawQuery(String statement, String[] statementArgs) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(statement, statementArgs);
        } catch (SQLiteException se) {
            // Only SQLiteException is caught, and it is logged at info level with null returned.
            // Any other exception reaches the caller.
            LogManager.getInstance(context).info(se.getMessage());
        }
        return cursor;
    }

    public boolean executeSqlArray(ArrayList<String> statements) {
        boolean result = false;
        // NOTE: be very careful using a "return" within a try-catch-finally
        // block, the finally part is executed upon returning from the try or
        // catch blocks.
        // very confusing behaviour if the return value is changed in the finally block

        try {
            // All statements share one transaction. If any of them throws,
            // setTransactionSuccessful is never reached, so endTransaction rolls back every
            // earlier statement. An empty list commits nothing and returns true.
            database.beginTransaction();
            for (String statement : statements) {
                database.execSQL(statement);
            }
            database.setTransactionSuccessful();
            result = true;
        } catch (SQLException e) {
            LogManager.getInstance(context).error(e.getMessage());
        } finally {
            database.endTransaction();
        }

        return result;
    }

    // Opens the writable database, falling back to the readable one
	private void openDatabase(){
        try {
            database = databaseHelper.getWritableDatabase(password);
        } catch (Exception ex) {
            LogManager.getInstance(context).warn(ex.getMessage());
            LogManager.getInstance(context).info("Writable database not accessible, will now attempt to get readable database");
            database = databaseHelper.getReadableDatabase(password);
        }
	}
	
	// delegate begin transaction to the actual database using exception handler
	@Override
	public void beginTransaction(){
		try{
	        if (!database.isOpen())
	        {
	        	openDatabase();
	        }
			database.beginTransaction();
		}
		catch(Exception ex){
			LogManager.getInstance(context).error(ex.getMessage());

			// The exception is rethrown after logging, so a caller's transaction bracketing sees
			// the failure.
			throw ex;
		}
	}

	// delegate end transaction to the actual database using exception handler
	@Override
	public void endTransaction(){
		try{
	        if (!database.isOpen())
	        {
	        	openDatabase();
	        }
			database.endTransaction();
		}
		catch(Exception ex){
			LogManager.getInstance(context).error(ex.getMessage());

			throw ex;
		}
	}

	// delegate set transaction to the actual database using exception handler
	@Override
	public void setTransactionSuccessful(){
		try{
	        if (!database.isOpen())
	        {
	        	openDatabase();
	        }
	        database.setTransactionSuccessful();
		}
		catch(Exception ex){
			LogManager.getInstance(context).error(ex.getMessage());

			throw ex;
		}
	}

	
	public boolean executeSqlArray(String[] statements) {
        boolean result = false;
        //NOTE: be very careful using a "return" within a try-catch-finally block, the finally part is executed upon returning from the try or catch blocks.
        //very confusing behaviour if the return value is changed in the finally block
        Boolean exceptionThrow = false;
        try {
            database.beginTransaction();
            for (String statement : statements) {
                LogManager.getInstance(context).debug(statement);
                database.execSQL(statement);
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            LogManager.getInstance(context).error(e.getMessage());
            // This flag is set only for SQLException, and the result stays false in that case.
            exceptionThrow = true;
        } finally {
        	database.endTransaction();
            if (!exceptionThrow)
            	result = true;
        }
        return result;
    }
	
	
	
	/**
	 * Return a Cursor positioned at the first row that matches the given selection
	 * 
	 * @param tableOrViewName the table or view to query
	 * @param columns the columns to project
	 * @param selection the where clause selection statement
	 * @return cursor positioned to the first matching row, if found
	 * @throws SQLException if the query fails
	 */
	@Override
	public Cursor getRow(String tableOrViewName, String[] columns, String selection) throws SQLException {
	    try
	    {
	        Cursor mCursor =
	            database.query(true, tableOrViewName, columns, 
	                           selection, null,
	                           null, null, null, null);
	        if (mCursor != null) {
	            // The moveToFirst result is not checked. With no matching rows the cursor is
	            // returned positioned past the end. The caller owns the cursor and must close it.
	            mCursor.moveToFirst();
	        }
	        return mCursor;
	    }
	    catch (SQLException sqle)
	    {
	        LogManager.getInstance(context).error(sqle.getMessage());
	        throw sqle;
	    }
	}

	/**
	 * Return the value of a single column from the first row of the query result
	 * 
	 * @param columnName the single column name that the data is retrieved for
	 * @param selection the where clause selection statement
	 * @return the column value of the first row, empty string if there are no rows
	 * @throws SQLException if the query fails
	 */
	@Override
	public String getFieldStringValue(boolean distinct, String table,
			String columnName, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		String result = "";
		String[] columns = new String[]{columnName};
		
		net.sqlcipher.Cursor cursor = null;
	    try
	    {
	        cursor =
	            database.query(distinct, table, columns, 
	                           selection, selectionArgs,
	                           groupBy, having, orderBy, limit);
	        
			// With no rows the result stays "". A NULL stored value makes getString return null,
			// so the result can be null too.
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				int colIndex = cursor.getColumnIndex(columnName);
		    	result = cursor.getString(colIndex);
			}
	    }
	    catch (SQLException sqle)
	    {
	        LogManager.getInstance(context).error(sqle.getMessage());
	        throw sqle;
	    }
	    finally
	    {
	    	// The cursor is closed on every path, including the rethrow, because only the
	    	// extracted string leaves this method.
	    	if (cursor != null)
	    	{
	    		cursor.close();
	    	}
	    }
		return result;
	}
	
	/**
	 * Return a Hashtable with column names and values of the first matching row. If field is null, variable is set to empty
	 * 
	 * @param tableOrViewName the table or view to query
	 * @param columns the columns to project
	 * @param selection the where clause selection statement
	 * @return Hashtable with field name and values, empty if no record was found
	 * @throws SQLException if the query fails
	 */
	@Override
	public Hashtable<String, String> getFieldStringValues(String tableOrViewName,
			String[] columns, String selection) throws SQLException {
	    Hashtable<String, String> result = null;
	    
		net.sqlcipher.Cursor cursor = null;
	    try
	    {
	        cursor =
	            database.query(true, tableOrViewName, columns, 
	                           selection, null,
	                           null, null, null, null);

	        // The table is created before any rows are read. With no match the caller gets an
	        // empty Hashtable, not null.
	        result = new Hashtable<String, String>();
	        
			if(cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();

		        for (String column : columns) {
		        	int colIndex = cursor.getColumnIndex(column);
		        	String colValue = cursor.getString(colIndex); 
		        	// Hashtable rejects null values, so a NULL column becomes "" to keep put from
		        	// throwing.
		        	if (colValue == null) colValue = "";
		        	result.put(column, colValue);
				}
			}
	    }
	    catch (SQLException sqle)
	    {
	        LogManager.getInstance(context).error(sqle.getMessage());
	        throw sqle;
	    }
	    finally
	    {
	    	if (cursor != null)
	    	{
	    		cursor.close();
	    	}
	    }
	    
	    return result;
	}
	
	
	/**
	 * Return an Array List with column names and values per row. If field is null, variable is set to empty
	 * 
	 * @param table, which table to query
	 * @param columns 
	 * @param selection, the where clause selection statement
	 * @param selectionArgs
	 * @param groupBy
	 * @param orderBy
	 * @param limit, the maximum number of records returned
	 * @return ArrayList<Hashtable<String, String>>, null if no rows were found
	 * @throws SQLException if the query fails
	 */
	@Override
	public ArrayList<Hashtable<String, String>> getFieldStringValuesList(String table,
			String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) throws SQLException {
		Cursor cursor = null;
	    ArrayList<Hashtable<String, String>> result = new ArrayList<Hashtable<String,String>>();
	    
	    try
	    {
	        cursor =
	            database.query(true, table, columns, 
	                           selection, selectionArgs,
	                           groupBy, null, orderBy, limit);

			// When no rows match, the result is null rather than an empty list, so callers must
			// check for null.
			if(cursor != null && cursor.moveToFirst())
			{
				while(!cursor.isAfterLast())
				{
			        Hashtable<String, String> currResult = new Hashtable<String, String>();
					
			        for (String column : columns) {
			        	int colIndex = cursor.getColumnIndex(column);
			        	String colValue = cursor.getString(colIndex); 
			        	if (colValue == null) colValue = "";
			        	currResult.put(column, colValue);
					}
			        result.add(currResult);
			        // moveToNext eventually leaves the cursor after the last row, which ends the
			        // loop. Each row produces its own Hashtable.
			        cursor.moveToNext();
				}
			}
			else
			{
				result = null;
			}
	    }
	    catch (SQLException sqle)
	    {
	        LogManager.getInstance(context).error(sqle.getMessage());
	        throw sqle;
	    }
	    finally
	    {
	    	if (cursor != null)
	    	{
	    		cursor.close();
	    	}
	    }
	    
	    return result;
	}
	
	/**
	 * Update the rows that match the given condition
	 * 
	 * @param table, which table to update
	 * @param fields, values of fields to update
	 * @param where, like rowId or other condition statement
	 * @return boolean true if success.
	 */
	@Override
	public boolean updateRow(String table, ArrayList<DataField> fields, String where) {
		boolean result = false;

		ContentValues args = new ContentValues();
		try
		{
		    for (DataField field : fields) {
			    args.put(field.name, field.value);
			}
		    
		    // A null where updates every row. The result is true only when at least one row
		    // changed. Exceptions other than SQLException are not caught here.
		    result = database.update(table, args, where, null) > 0;
		}
		catch(SQLException e)
		{
			// TODO: flera Exceptions bör hanteras: IllegalArgumentException, IllegalStateException, android.database.SQLException, SQLiteException
	        LogManager.getInstance(context).error(e.getMessage());
	    }
		return result;
	}

	
	@Override
	int getType(Cursor c, int columnIndex) {
		// The cast assumes the cursor came from this adapter's SQLCipher database. Any other
		// Cursor implementation throws ClassCastException.
		net.sqlcipher.Cursor encryptedCursor = (net.sqlcipher.Cursor)c;
		// Each SQLCipher type constant is mapped explicitly to the Android constant, so nothing
		// depends on the two sets having equal numeric values. Any unmapped type throws.
		switch (encryptedCursor.getType(columnIndex)) {
        case net.sqlcipher.Cursor.FIELD_TYPE_NULL:
            return Cursor.FIELD_TYPE_NULL;
        case net.sqlcipher.Cursor.FIELD_TYPE_STRING:
            return Cursor.FIELD_TYPE_STRING;
        case net.sqlcipher.Cursor.FIELD_TYPE_FLOAT:
            return Cursor.FIELD_TYPE_FLOAT;
        case net.sqlcipher.Cursor.FIELD_TYPE_INTEGER:
            return Cursor.FIELD_TYPE_INTEGER;
        case net.sqlcipher.Cursor.FIELD_TYPE_BLOB:
            return Cursor.FIELD_TYPE_BLOB;
        default:
            throw new RuntimeException("Invalid field type for column index : "+columnIndex);
		}
	}

	@Override
	boolean isNullValue(Cursor c, int columnIndex) {
		net.sqlcipher.Cursor encryptedCursor = (net.sqlcipher.Cursor)c;
		return encryptedCursor.isNull(columnIndex);
	}
	
	
}
