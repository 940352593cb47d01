/*
 * Names the business_activity_type entity, its table and its two columns, on top of the common
 * columns inherited from CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class BusinessActivityTypeDef extends CommonDef
{
  public final static String ENTITY_NAME = "BusinessActivityType";
  public final static String TABLE_NAME = "business_activity_type";
  public final static String ActivityType = "activity_type";
  public final static String Description = "description";
}
