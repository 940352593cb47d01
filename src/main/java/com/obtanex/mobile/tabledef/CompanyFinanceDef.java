/*
 * Names the company_finance entity, its table and its company and description columns.
 */
package com.obtanex.mobile.tabledef;

public class CompanyFinanceDef extends CommonDef
{
  public final static String ENTITY_NAME = "CompanyFinance";
  public final static String TABLE_NAME = "company_finance";

  public final static String Company = "company";
  public final static String Description = "description";
}
