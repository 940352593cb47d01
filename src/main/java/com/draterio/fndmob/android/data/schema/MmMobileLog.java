package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.TableDefinition;

public class MmMobileLog extends TableDefinition {
    @Override
    protected final String getObjectName() {
        return "mm_mobile_log";
    }

    public MmMobileLog() {
        addAttribute(new PrimaryKeyColumnDefinition("log_id", 8));
        addAttribute(new ColumnDefinition("log_type", 3).setMaxLength(50).setMandatory());
        // log_date is the only column here with type code 10; the rest use 3 or 8.
        addAttribute(new ColumnDefinition("log_date", 10).setMandatory());
        addAttribute(new ColumnDefinition("class", 3).setMaxLength(128).setMandatory());
        addAttribute(new ColumnDefinition("title", 3).setMaxLength(128));
        addAttribute(new ColumnDefinition("message", 3).setMaxLength(2000));
    }
}
