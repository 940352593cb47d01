/*
 * Names the crm_cust_info entity, its table and its columns, with the common columns inherited
 * from CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class CrmCustInfoDef extends CommonDef
{
  public final static String ENTITY_NAME = "CrmCustInfo";
  public final static String TABLE_NAME = "crm_cust_info";

  public final static String CustomerID = "customer_id";
  public final static String KeyAccount = "key_account";
  public final static String MainRepresentativeID = "main_representative_id";
  public final static String Note = "note";
}
