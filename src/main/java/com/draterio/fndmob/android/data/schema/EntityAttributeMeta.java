package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class EntityAttributeMeta extends EntityDefinition {
    @Override
    protected String getObjectName() {
        return "entity_attribute_meta";
    }

    public static final String TABLE_NAME = "entity_attribute_meta";
    
    public EntityAttributeMeta() {
        // Six of the first seven columns are marked mandatory; only client_column_name is not, so
        // a row may name a client table without a client column.
        addAttribute(new TableDefinition.ColumnDefinition("entity", 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition("attribute_name", 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition("client_table_name", 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition("client_column_name", 3));
        addAttribute(new TableDefinition.ColumnDefinition("column_name", 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition("primary_key", 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition("mobile_datatype", 3).setMandatory());
        // These four columns and client_flags use type code 8; every other column here uses 3.
        addAttribute(new TableDefinition.ColumnDefinition("data_length", 8));
        addAttribute(new TableDefinition.ColumnDefinition("data_precision", 8));
        addAttribute(new TableDefinition.ColumnDefinition("data_scale", 8));
        addAttribute(new TableDefinition.ColumnDefinition("column_index", 8));
        addAttribute(new TableDefinition.ColumnDefinition("prompt", 3));
        // mandatory and updateable each sit next to a matching expression column, while insertable
        // has none.
        addAttribute(new TableDefinition.ColumnDefinition("mandatory", 3));
        addAttribute(new TableDefinition.ColumnDefinition("mandatory_expression", 3));
        addAttribute(new TableDefinition.ColumnDefinition("insertable", 3));
        addAttribute(new TableDefinition.ColumnDefinition("updateable", 3));
        addAttribute(new TableDefinition.ColumnDefinition("update_allowed_expression", 3));
        addAttribute(new TableDefinition.ColumnDefinition("enumeration", 3));
        addAttribute(new TableDefinition.ColumnDefinition("default_value", 3));
        addAttribute(new TableDefinition.ColumnDefinition("default_value_type", 3));
        addAttribute(new TableDefinition.ColumnDefinition("ui_object", 3));
        addAttribute(new TableDefinition.ColumnDefinition("client_flags", 8));
        
        setUniqueConstraint("entity", "attribute_name");
    }
}
