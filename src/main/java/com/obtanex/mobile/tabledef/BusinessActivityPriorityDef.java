/*
 * Names the priority entity, its table and its two own columns; TABLE_NAME is written in upper
 * case, unlike most table names here.
 */
package com.obtanex.mobile.tabledef;

public class BusinessActivityPriorityDef extends CommonDef
{
  public final static String ENTITY_NAME = "BusinessActivityPriority";
  public final static String TABLE_NAME = "BUSINESS_ACTIVITY_PRIORITY";
  public final static String PriorityId = "priority_id";
  public final static String Description = "description";
}
