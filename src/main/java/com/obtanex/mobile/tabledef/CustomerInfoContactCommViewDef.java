/*
 * Lists the column names of customer_info_contact_comm. Only a table name is given, with no entity
 * name and no common columns inherited.
 */
package com.obtanex.mobile.tabledef;

public class CustomerInfoContactCommViewDef
{
  public final static String TABLE_NAME = "customer_info_contact_comm";

  public final static String CustomerId       = "customer_id";
  public final static String PersonId         = "person_id";
  public final static String Guid             = "guid";
  public final static String MethodId         = "method_id";
  public final static String Name             = "name";
  public final static String Value            = "value";
}
