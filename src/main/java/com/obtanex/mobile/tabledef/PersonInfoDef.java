/*
 * Adds the person_info entity, table and four column names to the constants inherited from
 * CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class PersonInfoDef extends CommonDef {

	public static final String ENTITY_NAME = "PersonInfo";
	public static final String TABLE_NAME = "person_info";
	public static final String PersonId = "person_id";
	public static final String Name = "name";
	public static final String UserPersonId = "user_person_id";
	public static final String BlockedForUse = "blocked_for_use";
}
