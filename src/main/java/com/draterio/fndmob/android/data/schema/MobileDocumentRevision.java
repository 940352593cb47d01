package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.AttributeDefinition;
import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

import java.util.HashMap;

public class MobileDocumentRevision extends EntityDefinition {

    @Override
    protected String getObjectName() {
        return "mobile_document_revision";
    }

    public MobileDocumentRevision() {

        addAttribute(new TableDefinition.ColumnDefinition("lu_name", 3).setMaxLength(30));
        addAttribute(new TableDefinition.ColumnDefinition("key_ref", 3).setMaxLength(120));
        addAttribute(new TableDefinition.ColumnDefinition("doc_class", 3).setMaxLength(12));
        addAttribute(new TableDefinition.ColumnDefinition("doc_no", 3).setMaxLength(120));
        addAttribute(new TableDefinition.ColumnDefinition("doc_rev", 3).setMaxLength(8));
        addAttribute(new TableDefinition.ColumnDefinition("doc_sheet", 3).setMaxLength(10));
        addAttribute(new TableDefinition.ColumnDefinition("title", 3).setMaxLength(250));
        // file_no is the only column here with type code 4, and it has no length limit.
        addAttribute(new TableDefinition.ColumnDefinition("file_no", 4));
        addAttribute(new TableDefinition.ColumnDefinition("file_name", 3).setMaxLength(254));
        addAttribute(new TableDefinition.ColumnDefinition("file_type", 3).setMaxLength(30));
        addAttribute(new TableDefinition.ColumnDefinition("cli_uni_id", 3).setMaxLength(300));
        
        setUniqueConstraint("lu_name", "key_ref", "doc_class", "doc_no", "doc_rev", "doc_sheet");
        
        // Custom fields (cf$ prefix) are re-added as plain columns of the same type
        HashMap<String, TableDefinition.ColumnDefinition> customFields = new HashMap<String, TableDefinition.ColumnDefinition>();
        for (AttributeDefinition def : getPublicAttributes()) {
            if (def.getName().startsWith("cf$")){
                // Only name and type carry over; any length limit or mandatory flag on the source
                // is not passed to the new column.
                customFields.put(def.getName(), new TableDefinition.ColumnDefinition(def.getName(), def.getType()));
            }
        }
        
        // Adding happens after the loop, so addAttribute never runs while getPublicAttributes is
        // being iterated; HashMap order means the columns go in no set order.
        for (TableDefinition.ColumnDefinition customColumnDef : customFields.values()) {
            addAttribute(customColumnDef);
        }
    }

}
