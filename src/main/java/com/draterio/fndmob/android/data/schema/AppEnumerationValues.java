/*
 * Declares the app_enumeration_values entity: four columns, all with type code 3 and no length
 * limit, of which lu and enumeration are marked mandatory.
 */
package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class AppEnumerationValues extends EntityDefinition {
    @Override
    protected String getObjectName() {
        return "app_enumeration_values";
    }

    public AppEnumerationValues() {
        addAttribute(new TableDefinition.ColumnDefinition("lu", 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition("enumeration", 3).setMandatory());
        addAttribute(new TableDefinition.ColumnDefinition("db_value", 3));
        addAttribute(new TableDefinition.ColumnDefinition("client_value", 3));

        // Only enumeration is passed to the unique constraint, so lu, db_value and client_value
        // take no part in it.
        setUniqueConstraint("enumeration");
    }
}
