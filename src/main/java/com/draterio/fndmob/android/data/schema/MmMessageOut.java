package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.TableDefinition;

public class MmMessageOut extends TableDefinition {
    @Override
    protected String getObjectName() {
        return "mm_message_out";
    }

    public static final String TABLE_NAME = "mm_message_out";
    
    public MmMessageOut() {
        addAttribute(new PrimaryKeyColumnDefinition("message_id", 8).setAutoincrement());
        addAttribute(new ColumnDefinition("directory_id", 3).setMaxLength(128).setMandatory());
        addAttribute(new ColumnDefinition("transaction_type", 3).setMaxLength(128).setMandatory());
        // transaction_id is mandatory yet defaults to "0", the same pattern mm_message_in uses for
        // retry_num.
        addAttribute(new ColumnDefinition("transaction_id", 8).setDefault("0").setMandatory());
        addAttribute(new ColumnDefinition("transaction_key_id", 3).setMaxLength(128));
        addAttribute(new ColumnDefinition("transaction_key_name", 3).setMaxLength(128));
        addAttribute(new ColumnDefinition("status", 3).setMaxLength(128).setMandatory());
        addAttribute(new ColumnDefinition("table_name", 3).setMaxLength(128));
        addAttribute(new ColumnDefinition("metrix_log_id", 8));
        // Here message may be left empty, whereas mm_message_in marks it mandatory.
        addAttribute(new ColumnDefinition("message", 3));
        addAttribute(new ColumnDefinition("attachment", 3));
        addAttribute(new ColumnDefinition("activity_name", 3).setMaxLength(128));
        addAttribute(new ColumnDefinition("transaction_desc", 3).setMaxLength(128));
        addAttribute(new ColumnDefinition("created_dttm", 3).setMandatory());
        addAttribute(new ColumnDefinition("modified_dttm", 3).setMandatory());
        addAttribute(new ColumnDefinition("error_message", 3));
    }
}
