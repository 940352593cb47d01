/*
 * Names the customer_info_address_type entity, its table and its four columns, with the common
 * columns inherited from CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class CustomerInfoAddressTypeDef extends CommonDef
{
  public final static String ENTITY_NAME = "CustomerInfoAddressType";
  public final static String TABLE_NAME = "customer_info_address_type";

  public final static String CustomerId = "customer_id";
  public final static String AddressId = "address_id";
  public final static String AddressTypeCode = "address_type_code";
  public final static String DefAddress = "def_address";
}
