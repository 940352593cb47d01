/*
 * Names the customer_contact_lov entity, its table and its four columns, with the common columns
 * inherited from CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class CustomerContactLovDef extends CommonDef
{
  public final static String ENTITY_NAME = "CustomerContactLov";
  public final static String TABLE_NAME = "customer_contact_lov";

  public final static String CustomerId = "customer_id";
  public final static String CustomerAddress = "customer_address";
  public final static String PersonId = "person_id";
  public final static String Name = "name";
}
