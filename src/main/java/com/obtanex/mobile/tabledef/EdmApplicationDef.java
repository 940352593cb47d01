/*
 * Names the edm_application entity, its table and its columns. The class does not extend
 * CommonDef, so it declares the four common column strings itself, with the same values.
 */
package com.obtanex.mobile.tabledef;

public class EdmApplicationDef
{
  public final static String ENTITY_NAME    = "EdmApplication";
  public final static String TABLE_NAME     = "edm_application";

  public final static String HANDLER_METHOD      = "__handler_method";
  public final static String ObjId               = "obj_id";
  public final static String ObjVersion          = "obj_version";
  public final static String MetrixRowId             = "metrix_row_id";
  public final static String Description         = "description";
  public final static String DocumentType        = "document_type";
  public final static String FileExtention       = "file_extention";
  public final static String FileType            = "file_type";
}
