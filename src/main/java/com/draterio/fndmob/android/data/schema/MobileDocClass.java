package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.EntityDefinition;
import com.draterio.fndmob.android.data.TableDefinition;

public class MobileDocClass extends EntityDefinition {

	@Override
	protected String getObjectName() {
		return "mobile_doc_class";
	}

	public MobileDocClass() {
		addAttribute(new TableDefinition.ColumnDefinition("mob_doc_class", 3).setMaxLength(12));
		addAttribute(new TableDefinition.ColumnDefinition("push_to_mobile", 3).setMaxLength(50));
		addAttribute(new TableDefinition.ColumnDefinition("new_in_mobile", 3).setMaxLength(50));
		addAttribute(new TableDefinition.ColumnDefinition("mobile_default", 3).setMaxLength(50));
		addAttribute(new TableDefinition.ColumnDefinition("released_only", 3).setMaxLength(50));
		
		// The constraint rests on mob_doc_class alone, whose limit of 12 matches doc_class in
		// mobile_document_revision.
		setUniqueConstraint("mob_doc_class");
	}
}
