/*
 * Names the business_lead entity, its table and its columns, with the common columns inherited
 * from CommonDef, plus one upper-case key.
 */
package com.obtanex.mobile.tabledef;

public class BusinessLeadDef extends CommonDef
{
  public final static String ENTITY_NAME = "BusinessLead";
  public final static String TABLE_NAME = "business_lead";

  public final static String LeadId = "lead_id";
  public final static String Name = "name";
  public final static String Country = "country";
  public final static String UserLeadId = "user_lead_id";
  public final static String StageId = "stage_id";
  public final static String DefaultLanguage = "default_language";
  public final static String Note = "note";
  public final static String MainRepresentativeID = "main_representative_id";
  /**
   * Upper-case key, kept apart from the lower-case lead_id column name.
   */
  public final static String LeadIdForDocMan = "LEAD_ID";
}
