/*
 * Names the business_representative entity, its table and two columns. BusinessRepresentativeDef
 * holds the same four strings.
 */
package com.obtanex.mobile.tabledef;

public class BusinessRepresentative extends CommonDef
{
  public static final String ENTITY_NAME = "BusinessRepresentative";
  public static final String TABLE_NAME = "business_representative";

  public static final String RepresentativeId = "representative_id";
  public static final String Name = "name";
}
