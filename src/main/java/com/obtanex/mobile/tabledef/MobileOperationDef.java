package com.obtanex.mobile.tabledef;

/**
 * Names the mobile_operation entity and table and its columns, without extending CommonDef.
 * Besides the four common column strings, it lists objstate and objevents. Several columns come in
 * pairs with a prefixed twin: wo_no and pda_wo_no, row_no and pda_row_no, plan_line_no and
 * mobile_plan_line_no. Two more columns, wo_objid and wo_objversion, stand beside the row's own
 * obj_id and obj_version. The class only declares strings, so any link between the paired columns
 * lives in the code that reads them.
 */
public class MobileOperationDef
{
  public final static String ENTITY_NAME         = "MobileOperation";
  public final static String TABLE_NAME          = "mobile_operation";

  /**
   * These four strings are equal to those in CommonDef; Objstate and Objevents have no counterpart
   * there.
   */
  public final static String HANDLER_METHOD      = "__handler_method";
  public final static String Objstate            = "objstate";
  public final static String Objevents           = "objevents";
  public final static String ObjId               = "obj_id";
  public final static String ObjVersion          = "obj_version";
  public final static String MetrixRowId             = "metrix_row_id";
  public final static String WoNo                = "wo_no";
  public final static String OrgCode             = "org_code";
  public final static String RowNo               = "row_no";
  public final static String ActionTaken         = "action_taken";
  public final static String Description         = "description";
  /**
   * PdaWoNo and PdaRowNo are columns distinct from wo_no and row_no above.
   */
  public final static String PdaWoNo             = "pda_wo_no";
  public final static String PdaRowNo            = "pda_row_no";
  public final static String PlanMen             = "plan_men";
  public final static String PlanHrs             = "plan_hrs";
  public final static String ActualStartDate     = "actual_start_date";
  public final static String ActualFinishDate    = "actual_finish_date";
  public final static String Remark              = "remark";
  public final static String ReasonCode          = "reason_code";
  public final static String ReasonNote          = "reason_note";
  public final static String RoleCode            = "role_code";
  public final static String Contract            = "contract";
  public final static String ReferenceNumber     = "reference_number";
  public final static String SignId              = "sign_id";
  public final static String Sign                = "sign";
  public final static String DateTo              = "date_to";
  public final static String DateFrom            = "date_from";
  public final static String RoleCodeDescr       = "role_code_descr";
  /**
   * State names a state column separate from objstate above.
   */
  public final static String State               = "state";
  /**
   * WoObjid and WoObjversion are distinct from the obj_id and obj_version columns declared above.
   */
  public final static String WoObjid             = "wo_objid";
  public final static String WoObjversion        = "wo_objversion";
  public final static String CatalogNo           = "catalog_no";
  public final static String CatalogContract     = "catalog_contract";
  public final static String JobId               = "job_id";
  public final static String PlanLineNo          = "plan_line_no";
  public final static String IsSynched           = "is_synched";
  /**
   * MobilePlanLineNo is a column distinct from plan_line_no.
   */
  public final static String MobilePlanLineNo    = "mobile_plan_line_no";
}
