/*
 * Names the mobile_user_allowed_site entity and table and its contract, descr and company columns.
 * The class does not extend CommonDef, so it declares the four common column strings itself, with
 * the same values.
 */
package com.obtanex.mobile.tabledef;

public class MobileUserAllowedSiteDef
{
  public final static String ENTITY_NAME = "MobileUserAllowedSite";
  public final static String TABLE_NAME = "mobile_user_allowed_site";

  public final static String HANDLER_METHOD = "__handler_method";
  public final static String ObjId = "obj_id";
  public final static String ObjVersion = "obj_version";
  public final static String MetrixRowId = "metrix_row_id";
  public final static String Contract = "contract";
  public final static String Descr = "descr";
  public final static String Company = "company";
}
