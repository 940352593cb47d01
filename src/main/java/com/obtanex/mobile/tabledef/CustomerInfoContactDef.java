/*
 * Names the customer_info_contact entity, its table and its columns, with the common columns
 * inherited from CommonDef. The class also lists three upper-case keys.
 */
package com.obtanex.mobile.tabledef;

public class CustomerInfoContactDef extends CommonDef
{
  public final static String ENTITY_NAME = "CustomerInfoContact";
  public final static String TABLE_NAME = "customer_info_contact";

  public final static String CustomerId = "customer_id";
  public final static String PersonId = "person_id";
  
  public final static String BlockedForCrmObjects = "blocked_for_crm_objects";
  
  public final static String Role = "role";

  public final static String Guid = "guid";
  
  
  public final static String UserPersonId = "user_person_id";
  public final static String ContactRole = "contact_role";
  public final static String CustomerAddress = "customer_address";
  
  
  /**
   * Upper-case keys, kept apart from the lower-case customer_id, person_id and guid column names
   * above.
   */
  public final static String CustomerIdForDocMan = "CUSTOMER_ID";
  public final static String PersonIdForDocMan = "PERSON_ID";
  public final static String GuidForDocMan = "GUID";
}
