/*
 * Stores text or binary settings as rows of one section in the client_profile_value table. All
 * reads go through queryProfile and query. They build a select limited to this section and ordered
 * by owner descending, and getProfile takes the first row. The two get overloads return the
 * caller's default when nothing is stored, and binary values are kept as Base64 text. Each set and
 * clear call first looks up the current row, then builds one insert, update or delete record and
 * hands it to MetrixUpdateManager.update. Any failure is rethrown unchecked.
 */
package com.draterio.fndmob.android.system;

import android.content.Context;
import android.database.Cursor;

import com.draterio.jsf.record.serialization.FndUtil;
import com.dorravo.architecture.constants.MetrixTransactionTypes;
import com.dorravo.architecture.database.MetrixDatabaseManager;
import com.dorravo.architecture.managers.MetrixUpdateManager;
import com.dorravo.architecture.metadata.MetrixSqlData;
import com.dorravo.architecture.metadata.MetrixTransaction;
import com.dorravo.architecture.utilities.DataField;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Manages a set of application properties.
 */
public class ClientProfile {

    public static final String ENCODING_UTF_8 = "UTF-8";
    
	protected static final String 	BINARY_VALUE_TYPE 						= "binary_value_type";
	protected static final String	METRIX_ROW_ID							= "metrix_row_id";
	protected static final String	PROFILE_BINARY_VALUE					= "profile_binary_value";
	protected static final String	PROFILE_ENTRY							= "profile_entry";
	protected static final String	PROFILE_OWNER							= "owner";
	protected static final String	PROFILE_SECTION							= "profile_section";
	protected static final String 	PROFILE_TABLE							= "client_profile_value";
	protected static final String	PROFILE_VALUE							= "profile_value";
	/**
	 * Fixed at construction; every query filters on it and every write stores it, so instances
	 * with different sections never see each other's entries.
	 */
	private final String             profileSection;
	
	/**
	 * One table row, filled column by column in query(String).
	 */
	protected class ClientProfileValue
	{
		public String binaryValueType;
		public int metrixRowId;
		public String owner;
		public String profileBinaryValue;
		public String profileEntry;
		public String profileSection;
		public String profileValue;
	}
	
	/**
	 * Receives entries one at a time from query(IProfileEntryCallback).
	 */
	public interface IProfileEntryCallback {
	    
		/**
		 * Called by result processing code for each profile returned by a query.
		 * 
		 * @param profileEntry Profile key.
		 * @param profileValue Profile value.
		 */
	    void entry(String profileEntry, String profileValue);
	}
	
	/**
	 * Constructor.
	 */
	public ClientProfile(Context iContext, String iProfileSection) {
	    
	    // The context is not kept; only the section name affects later calls.
	    profileSection = iProfileSection;
	}

	/**
	 * Queries a specific profile value from the client_profile_value table.
	 * 
	 * @param iProfileEntry Profile key.
	 * @return Returned profile object or <code>null</code> in case the profile could not be found from the database.
	 */
	private final ClientProfileValue getProfile(String iProfileEntry) {
        
	    // query returns null when no row matches and otherwise an array with at least one element,
	    // so index 0 is always valid here. When an entry has rows with owner "true" and "false",
	    // descending text order puts "true" first, so that row is chosen.
	    ClientProfileValue[] profile = queryProfile(iProfileEntry);
		return (profile == null)
			? null
			: profile[0];
	}
	
	/**
	 * Queries ClientProfile value(s) from the client_profile_value table.
	 * 
	 * @param iProfileEntry Profile key or <code>null</code> to return all profiles to profile section.
	 */
	private final ClientProfileValue[] queryProfile(String iProfileEntry) {

	    String where = null;
		// A null entry adds no condition, so every row of the section is returned.
		if(iProfileEntry != null) {
	        StringBuilder _where = new StringBuilder();
	        // The entry is escaped and quoted; for example, O'Neil becomes
	        // profile_entry='O''Neil'.
	        _where.append(PROFILE_ENTRY).append("='").append(escapeSql(iProfileEntry)).append('\'');
	        where = _where.toString();
	    }
	    return query(where);
	}
	
	/**
	 * Doubles single quotes so the value can be used inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// For example, a'b becomes a''b, which SQL reads back as a'b inside a quoted literal; null
		// is returned as null.
		return (value == null) ? null : value.replace("'", "''");
	}
	
    /**
     * Helper function that executes a database query.
     * 
     * @param iWhere Where clause without 'where' keyword.
     * 
     * @return Results of query.
     */
    protected final ClientProfileValue[] query(String iWhere) {

        // Stays null on the no-match path, so callers see null rather than an empty array.
        ClientProfileValue[] value = null;
        Cursor c = null;
        try {
            StringBuilder sql = new StringBuilder();
            // For example, section "UI" with iWhere "profile_entry='x'" builds: select * from
            // client_profile_value where profile_section='UI' and profile_entry='x' ORDER BY owner
            // DESC.
            sql.append("select * from ").append(PROFILE_TABLE).append(" where ");
            sql.append(PROFILE_SECTION).append("='").append(escapeSql(profileSection)).append('\'');        
            
            if(iWhere != null) {
                sql.append(" and ");
                sql.append(iWhere);
            }
            sql.append(" ORDER BY ").append(PROFILE_OWNER).append(" DESC");
            // No selection arguments are bound; all values are already inlined into the SQL text.
            c = MetrixDatabaseManager.rawQuery(sql.toString(), null);
            
            if(!c.moveToFirst()) {
            	
            	// Returns null for an empty result; the finally block still closes the cursor.
            	return value;
            }
            
            // Capacity 4 is only a starting size; the list grows to hold all rows.
            ArrayList<ClientProfileValue> valueList = new ArrayList<ClientProfileValue>(4);
            while(!c.isAfterLast()) {
          
               ClientProfileValue cpv = new ClientProfileValue();
               // Column indexes are looked up by name for each row, so the select * column order
               // does not matter.
               cpv.metrixRowId = c.getInt(c.getColumnIndex(METRIX_ROW_ID));
               cpv.profileSection = c.getString(c.getColumnIndex(PROFILE_SECTION));
               cpv.profileEntry = c.getString(c.getColumnIndex(PROFILE_ENTRY));
               cpv.owner = c.getString(c.getColumnIndex(PROFILE_OWNER));
               cpv.profileValue = c.getString(c.getColumnIndex(PROFILE_VALUE));
               cpv.profileBinaryValue = c.getString(c.getColumnIndex(PROFILE_BINARY_VALUE));
               cpv.binaryValueType = c.getString(c.getColumnIndex(BINARY_VALUE_TYPE));
               
               valueList.add(cpv);
               
               c.moveToNext();
            }
            return valueList.toArray(new ClientProfileValue[valueList.size()]);
        }
        finally {
            // c is null only when building the SQL or rawQuery threw before a cursor existed.
            if(c != null) {
                c.close();
            }
        }
    }
	
	/**
	 * Decodes the Base64 text written by set(String, byte[]). It returns the default when the row
	 * is missing or has no binary value; decoding failures surface as IOException.
	 */
	public byte[] get(String iProfileEntry, byte[] defaultValue) throws IOException {
        
        ClientProfileValue cpv = getProfile(iProfileEntry);
        return ((cpv != null) && (cpv.profileBinaryValue != null)) 
	        ? FndUtil.fromBase64Text(cpv.profileBinaryValue)
	        : defaultValue; 
    }
	
	/**
	 * Reads only profile_value; a row written by set(String, byte[]) has an empty profile_value,
	 * so it yields "" rather than the default.
	 */
	public String get(String iProfileEntry, String defaultValue) {
        
        ClientProfileValue cpv = getProfile(iProfileEntry);
        return ((cpv != null) && (cpv.profileValue != null))
	        ? cpv.profileValue
	        : defaultValue;
    }
	
	/**
	 * Passes every entry of the section with its text value; entries written as bytes report the
	 * empty text value that set(String, byte[]) stores.
	 */
	public void query(IProfileEntryCallback callback) throws IOException {
        
        ClientProfileValue[] cpv = queryProfile(null);
        // Null means the section has no rows, so the callback is never called.
        if(cpv != null) {
            for(int i=0; i<cpv.length; i++) {
                
                callback.entry(cpv[i].profileEntry, cpv[i].profileValue);
            }
        }
    }

	/**
	 * Stores a byte array in the client_profile_value table.
	 */
	public void set(String iProfileEntry, byte[] iProfileValue) {

		try
		{
			ArrayList<MetrixSqlData> dataList = new ArrayList<MetrixSqlData>();
			ClientProfileValue profile = getProfile(iProfileEntry);
			MetrixSqlData metrixSqlData;
			
			// A row whose owner is "false" is not changed; a new row with owner "true" is inserted
			// instead, and the descending owner order in query makes it the row later reads pick.
			if ((profile == null) || ("false".equals(profile.owner))) {
				
				metrixSqlData = new MetrixSqlData(PROFILE_TABLE, MetrixTransactionTypes.INSERT, "");
				dataList.add(metrixSqlData);
			}
			else {
				
				// The update is keyed on the row id found above, and the row id is also sent as a
				// field.
				metrixSqlData = new MetrixSqlData(PROFILE_TABLE, MetrixTransactionTypes.UPDATE, METRIX_ROW_ID + "=" + profile.metrixRowId);
		        metrixSqlData.dataFields.add(new DataField(METRIX_ROW_ID, profile.metrixRowId));
				dataList.add(metrixSqlData);
			}
	        // These fields are added after the branch, so they go into whichever insert or update
	        // record was just created.
	        metrixSqlData.dataFields.add(new DataField(PROFILE_SECTION, profileSection));
	        metrixSqlData.dataFields.add(new DataField(PROFILE_ENTRY, iProfileEntry));
	        metrixSqlData.dataFields.add(new DataField(PROFILE_OWNER, "true"));
	        metrixSqlData.dataFields.add(new DataField(PROFILE_VALUE, ""));
	        
	        // The binary value is stored as Base64 text, which get(String, byte[]) decodes back to
	        // bytes.
	        String base64Value = FndUtil.toBase64Text(iProfileValue);
	        metrixSqlData.dataFields.add(new DataField(PROFILE_BINARY_VALUE, base64Value));
	        // profile_value is set to "" above, so the text getter never returns a stale string
	        // for a binary entry.
	        metrixSqlData.dataFields.add(new DataField(BINARY_VALUE_TYPE, "DataRow"));
	        
	        // Submits the single-record list with a transaction on the table's metrix_row_id
	        // column.
	        MetrixUpdateManager.update(dataList, true, MetrixTransaction.getTransaction(PROFILE_TABLE, METRIX_ROW_ID), "update client profile", null);	        
		}
		catch (Exception ex)
		{
			// Checked failures are wrapped so callers need no throws clause.
			throw new RuntimeException(ex);
		}
	}
		
	public void set(String iProfileEntry, String iProfileValue) {
	    
		try
		{
			ArrayList<MetrixSqlData> dataList = new ArrayList<MetrixSqlData>();
			ClientProfileValue profile = getProfile(iProfileEntry);
			MetrixSqlData metrixSqlData;
			
			// Unlike the byte[] overload, an existing row is updated whatever its owner value is.
			if (profile == null)
			{
				metrixSqlData = new MetrixSqlData(PROFILE_TABLE, MetrixTransactionTypes.INSERT, "");
				dataList.add(metrixSqlData);
			}
			else
			{
				metrixSqlData = new MetrixSqlData(PROFILE_TABLE, MetrixTransactionTypes.UPDATE, METRIX_ROW_ID + "=" + profile.metrixRowId);
		        metrixSqlData.dataFields.add(new DataField(METRIX_ROW_ID, profile.metrixRowId));
				dataList.add(metrixSqlData);
			}
	        
	        metrixSqlData.dataFields.add(new DataField(PROFILE_SECTION, profileSection));
	        metrixSqlData.dataFields.add(new DataField(PROFILE_ENTRY, iProfileEntry));
	        metrixSqlData.dataFields.add(new DataField(PROFILE_OWNER, "true"));
	        metrixSqlData.dataFields.add(new DataField(PROFILE_VALUE, iProfileValue));

	        MetrixUpdateManager.update(dataList, true, MetrixTransaction.getTransaction(PROFILE_TABLE, METRIX_ROW_ID), "update client profile", null);	        
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Deletes only the row getProfile selects, the first in owner-descending order; other rows
	 * with the same entry remain. Does nothing when no row exists.
	 */
	public void clear(String iProfileEntry) {
        
        try
        {
        	ArrayList<MetrixSqlData> dataList = new ArrayList<MetrixSqlData>();
            ClientProfileValue profile = getProfile(iProfileEntry);
            
            if (profile != null)
            {
            	// The delete is keyed on the row id, with section and entry also sent as fields.
            	MetrixSqlData metrixSqlData = new MetrixSqlData(PROFILE_TABLE, MetrixTransactionTypes.DELETE, METRIX_ROW_ID + "=" + profile.metrixRowId);
                metrixSqlData.dataFields.add(new DataField(METRIX_ROW_ID, profile.metrixRowId));
                metrixSqlData.dataFields.add(new DataField(PROFILE_SECTION, profileSection));
    	        metrixSqlData.dataFields.add(new DataField(PROFILE_ENTRY, iProfileEntry));
    	        dataList.add(metrixSqlData);
            	
	    		MetrixUpdateManager.update(dataList, true, MetrixTransaction.getTransaction(PROFILE_TABLE, METRIX_ROW_ID), "update client profile", null);	        
            }
	    } 
	    catch (Exception ex)
	    {
	    	throw new RuntimeException(ex);
	    }
    }
}
