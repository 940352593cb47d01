/*
 * Holds the four column names shared by most entity classes here. Subclasses inherit them, so for
 * example BusinessLeadDef.ObjId resolves to obj_id.
 */
package com.obtanex.mobile.tabledef;

public class CommonDef
{
  //COMMON COLUMNS
  public final static String ObjId                    = "obj_id";
  public final static String ObjVersion               = "obj_version";
  public final static String HANDLER_METHOD           = "__handler_method";
  public final static String MetrixRowId                  = "metrix_row_id";
}
