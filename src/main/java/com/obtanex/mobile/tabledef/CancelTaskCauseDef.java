/*
 * Names the cancel_task_cause entity, its table and its columns. The class does not extend
 * CommonDef, so it declares the four common column strings itself, with the same values.
 */
package com.obtanex.mobile.tabledef;

public class CancelTaskCauseDef 
{
  public final static String ENTITY_NAME        = "CancelTaskCause";
  public final static String TABLE_NAME         = "cancel_task_cause";

  public final static String HANDLER_METHOD     = "__handler_method";
  public final static String ObjId              = "obj_id";
  public final static String ObjVersion         = "obj_version";
  public final static String MetrixRowId        = "metrix_row_id";
  /**
   * Holds the same string as TABLE_NAME.
   */
  public final static String CancelTaskCause    = "cancel_task_cause";
  public final static String CancelTaskCauseDesc = "cancel_task_cause_desc";
}
