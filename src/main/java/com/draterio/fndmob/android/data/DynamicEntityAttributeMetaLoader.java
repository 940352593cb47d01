/*
 * Singleton loader that reads every row of entity_attribute_meta into DynamicEntityAttributeMeta
 * objects. It passes the complete list to CachedDataLoader through deliver(). Rows are read in
 * cursor order, with case normalisation and boolean parsing done per row.
 */
package com.draterio.fndmob.android.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.dorravo.architecture.database.MetrixDatabaseManager;

import java.util.ArrayList;

public final class DynamicEntityAttributeMetaLoader extends CachedDataLoader<DynamicEntityAttributeMeta>{
    
    /**
     * One shared loader, so every caller goes through the same CachedDataLoader state.
     */
    private static final DynamicEntityAttributeMetaLoader instance = new DynamicEntityAttributeMetaLoader();

    private DynamicEntityAttributeMetaLoader() {
        super();
    }
    
    public static DynamicEntityAttributeMetaLoader getInstance() {
        return instance;
    }

    @Override
    protected void load() {
        ArrayList<DynamicEntityAttributeMeta> attributeDefinitions = new ArrayList<>();
        // No filter or ordering is applied, so the list follows whatever order the database
        // returns.
        Cursor cursor = MetrixDatabaseManager.rawQuery("select * from entity_attribute_meta", new String[]{});
        try {
            // A null cursor or an empty table skips the loop, and deliver still receives an empty
            // list.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Columns are looked up by name for each row, so the column order of the table
                    // does not matter. Table and column names are lower-cased here to match the
                    // form kept in DynamicEntityAttributeMeta.
                    DynamicEntityAttributeMeta newMeta = new DynamicEntityAttributeMeta(
                            cursor.getString(cursor.getColumnIndex("client_table_name")).toLowerCase(),
                            TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("client_column_name"))) ?
                                    cursor.getString(cursor.getColumnIndex("attribute_name")).toLowerCase() :
                                    cursor.getString(cursor.getColumnIndex("client_column_name")).toLowerCase(),
                            cursor.getString(cursor.getColumnIndex("column_name")),
                            cursor.getInt(cursor.getColumnIndex("column_index")),
                            cursor.getString(cursor.getColumnIndex("prompt")),
                            cursor.getString(cursor.getColumnIndex("mobile_datatype")),
                            cursor.getInt(cursor.getColumnIndex("data_length")),
                            cursor.getInt(cursor.getColumnIndex("data_precision")),
                            cursor.getInt(cursor.getColumnIndex("data_scale")),
                            cursor.getString(cursor.getColumnIndex("default_value")),
                            cursor.getString(cursor.getColumnIndex("default_value_type")),
                            "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("primary_key"))),
                            "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("mandatory"))),
                            cursor.getString(cursor.getColumnIndex("mandatory_expression")),
                            "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("updateable"))),
                            cursor.getString(cursor.getColumnIndex("update_allowed_expression")),
                            "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("insertable"))),
                            cursor.getString(cursor.getColumnIndex("enumeration")),
                            cursor.getString(cursor.getColumnIndex("ui_object")),
                            cursor.getInt(cursor.getColumnIndex("client_flags")));
                    attributeDefinitions.add(newMeta);
                    // Without this advance, isAfterLast would never become true and the loop would
                    // not end.
                    cursor.moveToNext();
                }
            }
        } finally {
            // Runs even when building a row throws, so the cursor is released before the exception
            // leaves load.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Delivery happens only after the whole table has been read, never with a partial list.
        deliver(attributeDefinitions);
    }
}
