/*
 * Lists the column names of customer_address_visit. Only a table name is given, with no entity
 * name and no common columns. The list pairs a customer's name with address fields.
 */
package com.obtanex.mobile.tabledef;

public class CustomerAddressVisitViewDef
{
  public final static String TABLE_NAME = "customer_address_visit";

  public final static String Name = "name";
  public final static String CustomerId = "customer_id";
  public final static String AddressId = "address_id";
  public final static String Address1 = "address1";
  public final static String Address2 = "address2";
  public final static String City = "city";
  public final static String State = "state";
  public final static String ZipCode = "zip_code";
  public final static String Country = "country";
}
