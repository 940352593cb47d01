/*
 * Names the IsoCurrency entity, its upper-case table name and its two columns, with the common
 * columns inherited from CommonDef.
 */
package com.obtanex.mobile.tabledef;

public class IsoCurrency extends CommonDef
{
  public final static String ENTITY_NAME = "IsoCurrency";
  public final static String TABLE_NAME = "ISO_CURRENCY";

  public final static String CurrencyCode = "currency_code";
  public final static String Description = "description";
}
