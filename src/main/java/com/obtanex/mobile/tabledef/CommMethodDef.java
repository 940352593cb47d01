package com.obtanex.mobile.tabledef;

/**
 * Names the comm_method entity, its table and its columns, with the common columns inherited from
 * CommonDef. Mixed in are five upper-case strings that are not column names.
 */
public class CommMethodDef extends CommonDef
{
  public final static String ENTITY_NAME  = "CommMethod";
  public final static String TABLE_NAME   = "comm_method";

  public final static String CommId          = "comm_id";         
  public final static String MethodId        = "method_id";       
  public final static String Value           = "value";        
  /**
   * These five strings are upper case, unlike the column names around them. Email's value is
   * E_MAIL, so match it through the constant rather than a hand-typed literal.
   */
  public final static String Phone           = "PHONE";        
  public final static String Mobile          = "MOBILE";        
  public final static String Fax             = "FAX";        
  public final static String Email           = "E_MAIL";        
  public final static String WWW             = "WWW";
  public final static String Identity        = "identity";
  public final static String MethodDefault   = "method_default";
  public final static String PartyType       = "party_type";
}
