package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class ClientProfileValue extends EntityDefinition {
    @Override
    protected String getObjectName() {
        return "client_profile_value";
    }

    public ClientProfileValue() {
        addAttribute(new TableDefinition.ColumnDefinition("profile_section", 3).setMaxLength(1000));
        addAttribute(new TableDefinition.ColumnDefinition("profile_entry", 3).setMaxLength(200));
        addAttribute(new TableDefinition.ColumnDefinition("owner", 3).setMaxLength(5));
        addAttribute(new TableDefinition.ColumnDefinition("profile_value", 3).setMaxLength(4000));
        // profile_binary_value uses the same type code and the same 4000 limit as profile_value,
        // and binary_value_type sits beside it as a separate column.
        addAttribute(new TableDefinition.ColumnDefinition("profile_binary_value", 3).setMaxLength(4000));
        addAttribute(new TableDefinition.ColumnDefinition("binary_value_type", 3).setMaxLength(100));

        // Section, entry and owner form the constraint together; the value columns are left out of
        // it.
        setUniqueConstraint("profile_section", "profile_entry", "owner");
    }
}
