/*
 * Holds one attribute's metadata, as read from a single row of the entity_attribute_meta table by
 * DynamicEntityAttributeMetaLoader. Every field is final and set once through the package-private
 * constructor, so instances cannot change after loading. Nullability annotations mark which values
 * a row may lack.
 */
package com.draterio.fndmob.android.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class DynamicEntityAttributeMeta {

    /**
     * Set by the loader in lower case, so callers that compare it must lower-case their own table
     * names.
     */
    @NonNull    public final String     tableName;
    /**
     * Client column name in lower case. When the row has no client column name, the loader uses
     * the lower-cased attribute name instead.
     */
    @NonNull    public final String     name;
    /**
     * Taken from the column_name column without changing its case, unlike tableName and name.
     */
    @NonNull    public final String     serverName;
                public final int        index;
    @NonNull    public final String     label;
    @NonNull    public final String     type;
                public final int        maxLength;
                public final int        precision;
                public final int        scale;
    @Nullable   public final String     defaultValue;
    @Nullable   public final String     defaultValueType;
                /**
                 * The loader sets each of these booleans only when the stored text equals "true"
                 * ignoring case. Null or any other text gives false.
                 */
                public final boolean    isPrimaryKey;
                public final boolean    isMandatory;
    /**
     * The expression is stored alongside the fixed isMandatory flag and is not evaluated here.
     */
    @Nullable   public final String     isMandatoryExpression;
                public final boolean    isUpdateable;
    @Nullable   public final String     isUpdateAllowedExpression;
                public final boolean    isInsertable;
    @Nullable   public final String     enumeration;
    @Nullable   public final String     uiObject;
                /**
                 * Copied as the raw integer from client_flags; no flag bits are decoded in this
                 * class.
                 */
                public final int        clientFlags;

    DynamicEntityAttributeMeta(@NonNull String tableName,
                               @NonNull String name,
                               @NonNull String serverName,
                               int          index,
                               @NonNull String label,
                               @NonNull String type,
                               int maxLength, int precision, int scale,
                               @Nullable String defaultValue,
                               @Nullable String defaultValueType,
                               boolean isPrimaryKey, boolean isMandatory,
                               @Nullable String isMandatoryExpression,
                               boolean isUpdateable,
                               @Nullable String isUpdateAllowedExpression,
                               boolean isInsertable,
                               @Nullable String enumeration,
                               @Nullable String uiObject,
                               int clientFlags) {
        this.tableName = tableName;
        this.name = name;
        this.serverName = serverName;
        this.index = index;
        this.label = label;
        this.type = type;
        this.maxLength = maxLength;
        this.precision = precision;
        this.scale = scale;
        this.defaultValue = defaultValue;
        this.defaultValueType = defaultValueType;
        this.isPrimaryKey = isPrimaryKey;
        this.isMandatory = isMandatory;
        this.isMandatoryExpression = isMandatoryExpression;
        this.isUpdateable = isUpdateable;
        this.isUpdateAllowedExpression = isUpdateAllowedExpression;
        this.isInsertable = isInsertable;
        this.enumeration = enumeration;
        this.uiObject = uiObject;
        this.clientFlags = clientFlags;
    }
}
