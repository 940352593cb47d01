/*
 * Extends the base mobile user schema by registering two more columns at construction:
 * default_company with a maximum length of 20 and person_id with a maximum length of 30.
 */
package com.draterio.crm.data;

import com.draterio.fndmob.android.data.TableDefinition;

public class MobileUserInfo extends com.draterio.fndmob.android.data.schema.MobileUserInfo {
	
	public MobileUserInfo() {
		addAttribute(new TableDefinition.ColumnDefinition("default_company", 3).setMaxLength(20));
        addAttribute(new TableDefinition.ColumnDefinition("person_id", 3).setMaxLength(30));
	}
}
