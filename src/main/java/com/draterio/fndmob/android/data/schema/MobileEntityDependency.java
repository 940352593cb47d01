package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class MobileEntityDependency extends EntityDefinition {

    public static final String Type = "type";

    public static final String Type_Reference = "Reference";

    public static final String Type_Aggregate = "Aggregate";

    public static final String Type_ObjectConnection = "ObjectConnection";

    public static final String ClientTable = "client_table";

    public static final String ReferencedClientTable = "referenced_client_table";

    public static final String ReferencedLuName = "referenced_lu_name";

    public static final String KeyRefColumnNames = "key_ref_column_names";

    public static final String ReferencedColumns = "referenced_columns";

    public static final String MyColumns = "my_columns";

    public static final String ReferencedEntity = "referenced_entity";

    public static final String Entity = "entity";

    @Override
    protected String getObjectName() {
        return "mobile_entity_dependency";
    }

    /**
     * Same literal as getObjectName returns; keep the two equal.
     */
    public static final String TABLE_NAME = "mobile_entity_dependency";

    public MobileEntityDependency() {
        addAttribute(new TableDefinition.ColumnDefinition(Entity, 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition(ReferencedEntity, 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition(MyColumns, 3));
        addAttribute(new TableDefinition.ColumnDefinition(ReferencedColumns, 3));
        addAttribute(new TableDefinition.ColumnDefinition(Type, 3));
        addAttribute(new TableDefinition.ColumnDefinition(ClientTable, 3));
        addAttribute(new TableDefinition.ColumnDefinition(ReferencedClientTable, 3));
        addAttribute(new TableDefinition.ColumnDefinition(ReferencedLuName, 3));
        addAttribute(new TableDefinition.ColumnDefinition(KeyRefColumnNames, 3));

        // Three columns form the constraint, entity, referenced_entity and my_columns, even though
        // my_columns is not mandatory.
        setUniqueConstraint(Entity, ReferencedEntity, MyColumns);
    }
}
