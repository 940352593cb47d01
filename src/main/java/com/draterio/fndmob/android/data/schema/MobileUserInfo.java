package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class MobileUserInfo extends EntityDefinition {
    @Override
    protected final String getObjectName() {
        return "mobile_user_info";
    }

    public static final String TABLE_NAME = "mobile_user_info";
    
    public MobileUserInfo() {
        addAttribute(new TableDefinition.ColumnDefinition("directory_id", 3).setMaxLength(2000));
        addAttribute(new TableDefinition.ColumnDefinition("user_id", 3).setMaxLength(30));
        addAttribute(new TableDefinition.ColumnDefinition("password", 3).setMaxLength(128));
        addAttribute(new TableDefinition.ColumnDefinition("user_name", 3).setMaxLength(2000));
        addAttribute(new TableDefinition.ColumnDefinition("gps_enabled", 3).setMaxLength(5));
        addAttribute(new TableDefinition.ColumnDefinition("server_app_version", 3).setMaxLength(100));
        
        // The constraint uses directory_id alone, the column with the 2000 limit.
        setUniqueConstraint("directory_id");
    }
}
