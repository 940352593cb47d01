/*
 * Holds enumeration names, not column names; it has no entity or table name. It still extends
 * CommonDef, so the common column strings are reachable through it as well.
 */
package com.obtanex.mobile.tabledef;

public class EnumerationValuesDef extends CommonDef
{
  public final static String AddressTypeCode = "AddressTypeCode";
  public final static String BusinessActivityStates = "BusinessActivityStates";
  public final static String BusinessObjectType = "BusinessObjectType";
  public final static String BusinessOpportunityStates = "BusinessOpportunityStates";
  public final static String BusinessOpportunityTypeLookup = "BusinessOpportunityTypeLookup";
  public final static String CalendarActivityType = "CalendarActivityType";
  public final static String CommMethodCode = "CommMethodCode";
  /**
   * ContactRole, IsoCountry and IsoLanguage hold names ending in Lookup, so their values differ
   * from the constant names. The other constants hold their own names as values.
   */
  public final static String ContactRole = "ContactRoleLookup";
  public final static String CustomerCategory = "CustomerCategory";
  public final static String FndBoolean = "FndBoolean";
  public final static String IdentifierRefValidation = "IdentifierRefValidation";
  public final static String IsoCountry = "IsoCountryLookup";
  public final static String IsoLanguage = "IsoLanguageLookup";
  public final static String PartyType = "PartyType";
}
