package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class ClientKeysMap extends EntityDefinition {
    @Override
    protected String getObjectName() {
        return "client_keys_map";
    }

    /**
     * Holds the same literal that getObjectName returns; the two must be kept equal.
     */
    public static final String TABLE_NAME = "client_keys_map";

    public static final String TableName = "table_name";
    public static final String ClientKeys = "client_keys";
    public static final String ServerKeys = "server_keys";

    public ClientKeysMap() {
        addAttribute(new TableDefinition.ColumnDefinition(TableName, 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition(ClientKeys, 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition(ServerKeys, 3).setMandatory());

        // The constraint spans table_name and client_keys together, leaving server_keys outside
        // it.
        setUniqueConstraint(TableName, ClientKeys);
    }
}
