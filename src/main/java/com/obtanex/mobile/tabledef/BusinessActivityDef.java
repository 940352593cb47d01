/*
 * Declares string constants for the business_activity table, its entity name and its columns. It
 * also lists values for some of those columns, three state names and one event method string for
 * each state. The class holds nothing but constants. The shared obj_id, obj_version, handler and
 * row id column names are inherited from CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class BusinessActivityDef extends CommonDef
{
  public final static String ENTITY_NAME = "BusinessActivity";
  public final static String TABLE_NAME = "business_activity";

  public final static String ActivityNo = "activity_no";
  public final static String Company = "company";
  public final static String ConnectionType = "connection_type";
  /**
   * These two are values listed under the connection_type column, not column names.
   */
  public final static String ConnectionTypeCustomerDB = "CUSTOMER";
  public final static String ConnectionTypeBusinessLeadDB = "BUSINESS_LEAD";
  /**
   * CustomerID names the connection_id column; there is no customer_id column in this list.
   */
  public final static String CustomerID = "connection_id";
  public final static String CustomerAddress = "customer_address";
  public final static String LeadContactID = "lead_contact_id";
  public final static String ActivityType = "activity_type";
  public final static String CalendarActivityType = "calendar_activity_type";
  /**
   * Appointment and task are values listed under calendar_activity_type, not columns.
   */
  public final static String CalendarActivityTypeAppointmentDB = "APPOINTMENT";
  public final static String CalendarActivityTypeTaskDB = "TASK";
  public final static String Description = "description";
  public final static String Priority = "priority";
  public final static String StartDate = "start_date";
  public final static String EndDate = "end_date";
  public final static String CompletedDate = "completed_date";
  public final static String MainContactID = "main_contact_id";
  public final static String MainRepresentativeID = "main_representative_id";
  public final static String Note = "note";
  public final static String Objstate = "objstate";

  /**
   * Upper-case key, kept apart from the lower-case activity_no column name above.
   */
  public final static String ActivityNoForDocMan = "ACTIVITY_NO";

  static public final String NotStarted = "NotStarted";
  static public final String InProgress = "InProgress";
  static public final String Completed = "Completed";

  /**
   * One method string for each of the three states above, in the same order.
   */
  public static final String SetNotStartedStateEventMethod = "Set_Not_Started__";
  public static final String SetInProgressStateEventMethod = "Set_In_Progress__";
  public static final String SetCompletedStateEventMethod = "Set_Completed__";
}
