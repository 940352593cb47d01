/*
 * Holds the entity name, table name and one string constant per column for the mobile_user_info
 * table, so callers share a single spelling of each name.
 */
package com.obtanex.mobile.tabledef;

public class MobileUserInfoDef {

	/**
	 * ENTITY_NAME is the camel-case entity name and TABLE_NAME the snake_case table name. Each
	 * column constant holds the snake_case column name as stored.
	 */
	public static final String ENTITY_NAME = "MobileUserInfo";
	public static final String TABLE_NAME = "mobile_user_info";
	public static final String EmpNo = "emp_no";
	public static final String MetrixRowId = "metrix_row_id";
	public static final String FndUser = "fnd_user";
	public static final String Company = "company";
	public static final String MobileUserType = "mobile_user_type";
	public static final String EmpName = "emp_name";
	public static final String PersonId = "person_id";
	public static final String PhoneNo = "phone_no";
	public static final String OrgCode = "org_code";
	public static final String DefCatalog = "def_catalog";
	public static final String Contract = "contract";
	public static final String TravelCatalogNo = "travel_catalog_no";
	public static final String TravelRoleCode = "travel_role_code";
	public static final String BingVrtmapKey = "bing_vrtmap_key";
	public static final String AutoAuthSign = "auto_auth_sign";
	public static final String AutoAuthSignExt = "auto_auth_sign_ext";
	public static final String AutoAuthSignExp = "auto_auth_sign_exp";
	public static final String RoleCode = "role_code";
	public static final String GpsEnabled = "gps_enabled";
	public static final String HighPriorityId = "high_priority_id";
	public static final String LowPriorityId = "low_priority_id";
	public static final String CreatedBy = "created_by";
	public static final String CreatedDate = "created_date";
	/**
	 * Every definition in this package that declares HANDLER_METHOD gives it this same value, as
	 * is also true of MetrixRowId and ObjVersion.
	 */
	public static final String HANDLER_METHOD = "__handler_method";
	public static final String ObjVersion = "obj_version";

}
