/*
 * Names the same entity and table as CustomerDef. This class adds currency_code and
 * user_customer_id, but has no default_language_code column and no upper-case key.
 */
package com.obtanex.mobile.tabledef;

public class CustomerInfoDef extends CommonDef
{
  public final static String ENTITY_NAME = "CustomerInfo";
  public final static String TABLE_NAME = "customer_info";

  public final static String CustomerId = "customer_id";
  public final static String CustomerCategory = "customer_category";
  /**
   * Three values listed under customer_category, the same strings as in CustomerDef.
   */
  public final static String CustomerCategoryProspectDB = "PROSPECT";
  public final static String CustomerCategoryCustomerDB = "CUSTOMER";
  public final static String CustomerCategoryEndCustomerDB = "END_CUSTOMER";
  public final static String DefaultDomain = "default_domain";
  public final static String DefaultLanguage = "default_language";
  public final static String Country = "country";
  public final static String CurrencyCode = "currency_code";
  public final static String UserCustomerId = "user_customer_id";
  public final static String Party = "party";
  public final static String Name = "name";
  public final static String PartyType = "party_type";
}
