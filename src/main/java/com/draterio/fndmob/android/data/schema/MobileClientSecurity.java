package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class MobileClientSecurity extends EntityDefinition {
    @Override
    protected String getObjectName() {
        return "mobile_client_security";
    }

    public static final String TABLE_NAME = "mobile_client_security";

    public MobileClientSecurity() {
        addAttribute(new TableDefinition.ColumnDefinition("app_name", 3).setMaxLength(200));
        addAttribute(new TableDefinition.ColumnDefinition("activity", 3).setMaxLength(200));
        addAttribute(new TableDefinition.ColumnDefinition("granted", 3).setMaxLength(5));
        addAttribute(new TableDefinition.ColumnDefinition("required", 3).setMaxLength(5));

        // The constraint pairs app_name with activity; granted and required lie outside it.
        setUniqueConstraint("app_name", "activity");
    }
}
