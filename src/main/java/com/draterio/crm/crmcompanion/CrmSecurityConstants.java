/*
 * Holds the string keys for the CRM security areas and for document permissions; each value is
 * spelled exactly as the constant's name.
 */
package com.draterio.crm.crmcompanion;

public class CrmSecurityConstants {
	public static final String Prerequisites = "Prerequisites";
	public static final String CustomerManagement = "CustomerManagement";
	public static final String ContactsManagement = "ContactsManagement";
	public static final String BusinessLeadManagement = "BusinessLeadManagement";
	public static final String BusinessOpportunityManagement = "BusinessOpportunityManagement";
	public static final String BusinessActivityManagement = "BusinessActivityManagement";
	
  	/**
  	 * Document keys: the document area itself and the rights to add a new document or a new
  	 * revision.
  	 */
  	public static final String Documents = "Documents";
    public static final String AllowAddNewDocument = "AllowAddNewDocument";
    public static final String AllowAddNewDocumentRevision = "AllowAddNewDocumentRevision";

}
