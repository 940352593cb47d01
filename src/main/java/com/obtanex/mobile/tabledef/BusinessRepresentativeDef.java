/*
 * Holds the same entity, table and column strings as BusinessRepresentative, with the id constant
 * spelled RepresentativeID instead of RepresentativeId.
 */
package com.obtanex.mobile.tabledef;

public class BusinessRepresentativeDef extends CommonDef
{
  public final static String ENTITY_NAME = "BusinessRepresentative";
  public final static String TABLE_NAME = "business_representative";

  public final static String RepresentativeID = "representative_id";
  public final static String Name = "name";

}
