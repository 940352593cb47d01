/*
 * Names the business_lead_contact entity, its table and its columns, with the common columns
 * inherited from CommonDef. Besides contact details, it lists two upper-case keys.
 */
package com.obtanex.mobile.tabledef;

public class BusinessLeadContactDef extends CommonDef
{
  public final static String ENTITY_NAME = "BusinessLeadContact";
  public final static String TABLE_NAME = "business_lead_contact";

  public final static String LeadId = "lead_id";
  public final static String ContactId = "contact_id";
  public final static String PersonId = "person_id";
  public final static String NewPerson = "new_person";
  public final static String Name = "name";
  public final static String Phone = "phone";
  public final static String Fax = "fax";
  public final static String Email = "email";
  public final static String Mobile = "mobile";

  /**
   * Upper-case keys, kept apart from the lower-case lead_id and contact_id column names above.
   */
  public final static String LeadIdForDocMan = "LEAD_ID";
  public final static String ContactIdForDocMan = "CONTACT_ID";
}
