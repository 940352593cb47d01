package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.TableDefinition;

public class MmFilterHistory extends TableDefinition {
    @Override
    protected String getObjectName() {
        return "mm_filter_history";
    }

    public MmFilterHistory() {
        addAttribute(new ColumnDefinition("filter_name", 3).setMaxLength(128).setMandatory());
        addAttribute(new ColumnDefinition("filter_value", 3).setMaxLength(128).setMandatory());
        // No primary key or unique constraint is declared in this table.
        addAttribute(new ColumnDefinition("usage_count", 8).setMandatory());
    }
}
