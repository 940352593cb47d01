package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.TableDefinition;

/**
 * getObjectName is final, so subclasses cannot rename this table.
 */
public class MmKeys extends TableDefinition {
    @Override
    protected final String getObjectName() {
        return "mm_keys";
    }

    public MmKeys() {
        // No unique constraint is declared, so a table_name and key pair may repeat.
        addAttribute(new ColumnDefinition("table_name", 3).setMaxLength(50).setMandatory());
        addAttribute(new ColumnDefinition("key", 3).setMaxLength(50).setMandatory());
        addAttribute(new ColumnDefinition("data_type", 3).setMaxLength(30));
    }
}
