/*
 * Builds MetrixColumnDef form-field descriptors from attribute definitions. The name-based
 * overload resolves the attribute through the DatabaseDefinition singleton and hands it to the
 * attribute-based overload. That overload picks a constructor by attribute kind, then sets the
 * forced letter case from the attribute type. Enumeration values for spinners come from
 * IfsEnumeration by enumeration name.
 */
package com.draterio.fndmob.android.data;

import android.support.annotation.IdRes;

import com.draterio.fndmob.android.system.IfsEnumeration;
import com.dorravo.architecture.constants.MetrixControlCase;
import com.dorravo.architecture.metadata.MetrixColumnDef;
import com.dorravo.architecture.utilities.SpinnerKeyValuePair;

import java.util.ArrayList;

public final class DataObjectUtil {

    /**
     * Resolves the attribute by object and attribute name, so static, app-registered and dynamic
     * definitions are all searched the way DatabaseDefinition orders them.
     */
    public static MetrixColumnDef getColumnDef(String objectName, String attributeName, @IdRes int formFieldId) {
        AttributeDefinition attr = DatabaseDefinition.getInstance().getAttributeDefinition(objectName, attributeName);
        if (attr != null) {
            return getColumnDef(attr, formFieldId);
        }
        // When no definition is found, the field still gets a descriptor: not mandatory,
        // String-typed, not a key, with an empty label.
        return new MetrixColumnDef(formFieldId, attributeName, false, String.class, false, "");
    }

    public static MetrixColumnDef getColumnDef(AttributeDefinition attribute, @IdRes int formFieldId) {
        MetrixColumnDef columnDef = null;
        // A field type hint of 5 with a positive maximum length takes precedence over the
        // enumeration and lookup branches. With a length of 0 the check falls through to them, so
        // the length limit only applies when one is actually set.
        if (attribute.getFieldTypeHint() == 5 && attribute.getMaxLength() > 0) {
            columnDef = new MetrixColumnDef(formFieldId, attribute.getName(), attribute.isMandatory(), attribute.getObjectType(), attribute.isPrimaryKey(), attribute.getLabel(), attribute.getMaxLength());
        } else if (attribute instanceof EntityDefinition.EnumerationAttributeDefinition){
            // The spinner entries are fetched once here, from the enumeration's name, and stored
            // in the descriptor.
            columnDef = new MetrixColumnDef(formFieldId, attribute.getName(), attribute.isMandatory(), attribute.getObjectType(), IfsEnumeration.getSpinnerList(((EntityDefinition.EnumerationAttributeDefinition)attribute).getEnumerationName()), attribute.getLabel());
        } else if (attribute instanceof EntityDefinition.SimpleLookupAttributeDefinition) {
            // The two nulls fill lookup constructor slots left unset for simple lookups; only the
            // object, value column and display column come from the attribute.
            columnDef = new MetrixColumnDef (formFieldId, attribute.getName(), attribute.isMandatory(), attribute.getObjectType(),
                    ((EntityDefinition.SimpleLookupAttributeDefinition) attribute).getLookupDataObjectName(),
                    ((EntityDefinition.SimpleLookupAttributeDefinition) attribute).getLookupValueColumn(),
                    ((EntityDefinition.SimpleLookupAttributeDefinition) attribute).getLookupDisplayColumn(),
                    null,
                    null,
                    attribute.getLabel());
        }
        // This covers every attribute that matched none of the branches, including a hint-5
        // attribute whose maximum length is 0 or less.
        if (columnDef == null) {
            columnDef = new MetrixColumnDef(formFieldId, attribute.getName(), attribute.isMandatory(), attribute.getObjectType(), attribute.isPrimaryKey(), attribute.getLabel());
        }
        // Type 1 forces lower case and type 2 upper case. Any other type resets the case to NONE,
        // so the descriptor never keeps a default from its constructor.
        switch (attribute.getType()) {
            case 1: columnDef.forceCase = MetrixControlCase.LOWER;
                break;
            case 2: columnDef.forceCase = MetrixControlCase.UPPER;
                break;
            default: columnDef.forceCase = MetrixControlCase.NONE;
                break;
        }
        return columnDef;
    }

    /**
     * The argument is cast straight to the enumeration subtype, so callers must pass an
     * EnumerationAttributeDefinition.
     */
    public static ArrayList<SpinnerKeyValuePair> getEnumerationValues(AttributeDefinition attribute) {
        return IfsEnumeration.getSpinnerList(((EntityDefinition.EnumerationAttributeDefinition)attribute).getEnumerationName());
    }
}
