/*
 * Names the mobile_doc_class entity, its table and its columns. The class does not extend
 * CommonDef, so it declares the common column strings itself.
 */
package com.obtanex.mobile.tabledef;

public class MobileDocClassDef
{
  public final static String ENTITY_NAME        = "MobileDocClass";
  public final static String TABLE_NAME         = "mobile_doc_class";

  /**
   * These four strings are equal to those in CommonDef.
   */
  public final static String HANDLER_METHOD     = "__handler_method";
  public final static String ObjId              = "obj_id";
  public final static String ObjVersion         = "obj_version";
  public final static String MetrixRowId            = "metrix_row_id";
  /**
   * DocClass and MobDocClass are separate columns, doc_class and mob_doc_class.
   */
  public final static String DocClass           = "doc_class";
  public final static String DocName            = "doc_name";
  public final static String ReleasedDocuments  = "released_documents";
  public final static String NewInMobile        = "new_in_mobile";
  public final static String NumberGenerator    = "number_generator";
  public final static String MaxDocSize         = "max_doc_size";
  public final static String MobileDefault      = "mobile_default";
  public final static String PushToMobile       = "push_to_mobile";
  public final static String MobDocClass        = "mob_doc_class";
}
