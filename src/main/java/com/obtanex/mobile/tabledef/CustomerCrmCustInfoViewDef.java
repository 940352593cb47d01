/*
 * Lists the column names of customer_crm_cust_info. Only a table name is given, with no entity
 * name and no common columns inherited.
 */
package com.obtanex.mobile.tabledef;

public class CustomerCrmCustInfoViewDef
{
  public final static String TABLE_NAME = "customer_crm_cust_info";

  public final static String Country = "country";
  public final static String CustomerCategory = "customer_category";
  public final static String CustomerId       = "customer_id";
  public final static String KeyAccount       = "key_account";
  public final static String MainRepresentativeID       = "main_representative_id";
  public final static String Name             = "name";
}
