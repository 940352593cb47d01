package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.TableDefinition;

public class MmMessageIn extends TableDefinition {
    @Override
    protected String getObjectName() {
        return "mm_message_in";
    }

    public static final String TABLE_NAME = "mm_message_in";
    
    public MmMessageIn() {
        // Unlike mm_message_out, this key is not marked autoincrement.
        addAttribute(new PrimaryKeyColumnDefinition("message_id", 8));
        addAttribute(new ColumnDefinition("directory_id", 3).setMaxLength(128).setMandatory());
        addAttribute(new ColumnDefinition("transaction_type", 3).setMaxLength(128).setMandatory());
        addAttribute(new ColumnDefinition("message", 3).setMandatory());
        addAttribute(new ColumnDefinition("related_message_id", 8));
        // retry_num is both mandatory and given the default "0".
        addAttribute(new ColumnDefinition("retry_num", 8).setMandatory().setDefault("0"));
        addAttribute(new ColumnDefinition("status", 3).setMaxLength(32));
        addAttribute(new ColumnDefinition("attachment", 3));
        addAttribute(new ColumnDefinition("created_dttm", 3).setMandatory());
    }
}
