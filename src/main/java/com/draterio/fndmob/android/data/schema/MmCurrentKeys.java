package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.TableDefinition;

public class MmCurrentKeys extends TableDefinition {
    @Override
    protected String getObjectName() {
        return "mm_current_keys";
    }

    public MmCurrentKeys() {
        addAttribute(new ColumnDefinition("table_name", 3).setMaxLength(128).setMandatory());
        addAttribute(new ColumnDefinition("key_name", 3).setMaxLength(128).setMandatory());
        addAttribute(new ColumnDefinition("key_value", 3).setMaxLength(128).setMandatory());

        // key_value stays outside the constraint, which pairs table_name with key_name.
        setUniqueConstraint("table_name", "key_name");
    }
}
