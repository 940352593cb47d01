/*
 * Names the business_opportunity entity, its table and its columns, with the common columns
 * inherited from CommonDef, plus one upper-case key. Two of the constants name the same column.
 */
package com.obtanex.mobile.tabledef;

public class BusinessOpportunityDef extends CommonDef
{
  public final static String ENTITY_NAME = "BusinessOpportunity";
  public final static String TABLE_NAME = "business_opportunity";

  public final static String OpportunityNo = "opportunity_no";
  public final static String Company = "company";
  public final static String CustomerId = "customer_id";
  public final static String CustomerAddress = "customer_address";
  public final static String MainContactID = "main_contact_id";
  public final static String BusinessType = "business_type";
  public final static String OpportunityType = "opportunity_type";
  public final static String Probability = "probability";
  public final static String CurrencyCode = "currency_code";
  /**
   * DeliveryDate and WantedDeliveryDate, further down, both hold wanted_delivery_date, so either
   * constant names the same column.
   */
  public final static String DeliveryDate = "wanted_delivery_date";
  public final static String EstOpportunityValue = "est_opportunity_value";
  public final static String Description = "description";
  public final static String MainRepresentativeID = "main_representative_id";
  public final static String Note = "note";
  public final static String WantedDeliveryDate = "wanted_delivery_date";
  public final static String Objstate = "objstate";

  /**
   * Upper-case key, kept apart from the lower-case opportunity_no column name.
   */
  public final static String OpportunityNoForDocMan = "OPPORTUNITY_NO";
}
