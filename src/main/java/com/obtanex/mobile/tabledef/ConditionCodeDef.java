/*
 * Names the condition_code entity, its table and its columns. The class does not extend CommonDef,
 * so it redeclares the common handler, obj_id, obj_version and row id strings.
 */
package com.obtanex.mobile.tabledef;

public class ConditionCodeDef
{
  public final static String ENTITY_NAME         = "ConditionCode";
  public final static String TABLE_NAME          = "condition_code";

  /**
   * These four strings are equal to those in CommonDef, so code using either class gets the same
   * column names.
   */
  public final static String HANDLER_METHOD      = "__handler_method";
  public final static String ObjId               = "obj_id";
  public final static String ObjVersion          = "obj_version";
  public final static String MetrixRowId             = "metrix_row_id";
  public final static String ConditionCode       = "condition_code";
  public final static String Description         = "description";
  public final static String ConditionCodeType   = "condition_code_type";
  public final static String DefaultAvailControlId = "default_avail_control_id";
  public final static String NoteText            = "note_text";
}
