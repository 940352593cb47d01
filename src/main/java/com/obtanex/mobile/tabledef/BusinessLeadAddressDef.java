/*
 * Names the business_lead_address entity, its table and its columns, with lead_id and address_id
 * listed first, plus the common columns inherited from CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class BusinessLeadAddressDef extends CommonDef
{
  public final static String ENTITY_NAME = "BusinessLeadAddressDef";
  public final static String TABLE_NAME = "business_lead_address";

  public final static String LeadId = "lead_id";
  public final static String AddressId = "address_id";
  /**
   * These address column strings match the ones in CustomerInfoAddressDef.
   */
  public final static String Address1 = "address1";
  public final static String Address2 = "address2";
  public final static String City = "city";
  public final static String State = "state";
  public final static String ZipCode = "zip_code";
  public final static String Country = "country";
  public final static String DefaultAddressDb = "default_address_db";
}
