/*
 * Describes a link between two table structures: the matching column lists on each side, a
 * referenced name and a relation kind. Every field starts null, and callers fill them in directly.
 */
package com.dorravo.architecture.metadata;

import java.util.ArrayList;

public class MetrixKeysRelation
{
    public String referencedLuName;
    public MetrixTableStructure table;
    public MetrixTableStructure referencedTable;
    public ArrayList<String> columns;
    public ArrayList<String> referencedColumns;
    public RelationType type;

    public ArrayList<String> keyRefColumnNames;

    public MetrixKeysRelation()
    {

    }

    /**
     * These are the three kinds of link a relation can record.
     */
    public static enum RelationType
    {
        Reference, ParentReference, ObjectConnection
    }

}
