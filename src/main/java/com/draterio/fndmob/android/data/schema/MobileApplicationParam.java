package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class MobileApplicationParam extends EntityDefinition {
    @Override
    protected String getObjectName() {
        return "mobile_application_param";
    }

    /**
     * Same literal as getObjectName returns; keep the two equal.
     */
    public static final String TABLE_NAME = "mobile_application_param";
    
    public MobileApplicationParam() {
        addAttribute(new TableDefinition.ColumnDefinition("app_name", 3).setMaxLength(200));
        addAttribute(new TableDefinition.ColumnDefinition("app_version", 3).setMaxLength(20));
        // parameter is capped at 123, unlike the round limits on the other columns.
        addAttribute(new TableDefinition.ColumnDefinition("parameter", 3).setMaxLength(123).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition("parameter_desc", 3).setMaxLength(1024));
        addAttribute(new TableDefinition.ColumnDefinition("value", 3).setMaxLength(1024));
        addAttribute(new TableDefinition.ColumnDefinition("value_type", 3).setMaxLength(200));
        addAttribute(new TableDefinition.ColumnDefinition("domain", 3).setMaxLength(2000));
        addAttribute(new TableDefinition.ColumnDefinition("domain_desc", 3).setMaxLength(2000));
        addAttribute(new TableDefinition.ColumnDefinition("category", 3).setMaxLength(2000));
        
        // Only parameter is passed to the constraint; app_name and app_version are not part of it.
        setUniqueConstraint("parameter");
    }
}
