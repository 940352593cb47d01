package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.TableDefinition;

public class MmMessageReceipt extends TableDefinition {
    @Override
    protected String getObjectName() {
        return "mm_message_receipt";
    }

    public static final String TABLE_NAME = "mm_message_receipt";
    
    public MmMessageReceipt() {
        addAttribute(new PrimaryKeyColumnDefinition("message_id", 8));
        // No length limit is set on directory_id here, unlike the 128 cap in the message tables.
        addAttribute(new ColumnDefinition("directory_id", 3).setMandatory());
        addAttribute(new ColumnDefinition("created_dttm", 3).setMandatory());
    }
}
