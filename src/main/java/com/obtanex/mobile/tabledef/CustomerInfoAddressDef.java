/*
 * Names the customer_info_address entity, its table and its columns, with the common columns
 * inherited from CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class CustomerInfoAddressDef extends CommonDef
{
  public final static String ENTITY_NAME = "CustomerInfoAddress";
  public final static String TABLE_NAME = "customer_info_address";

  public final static String CustomerId = "customer_id";
  public final static String AddressId = "address_id";
  public final static String Address1 = "address1";
  public final static String Address2 = "address2";
  public final static String City = "city";
  public final static String State = "state";
  public final static String ZipCode = "zip_code";
  public final static String Country = "country";
}
