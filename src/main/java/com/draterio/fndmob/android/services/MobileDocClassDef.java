/*
 * Holds the table name, entity name and column names of the local mobile_doc_class table as string
 * constants, so code that reads or writes that table refers to these constants rather than
 * repeating literals.
 */
package com.draterio.fndmob.android.services;

public class MobileDocClassDef {
    public static final String TABLE_NAME             = "mobile_doc_class";
	public static final String ENTITY_NAME            = "MobileDocClass";
    /**
     * Same value as MobileDocumentRevisionDef.HANDLER_METHOD.
     */
    public static final String HANDLER_METHOD         = "__handler_method";
	
    /**
     * These three row columns use the same names as in MobileDocumentRevisionDef.
     */
    public static final String MetrixRowId            = "metrix_row_id";
    public static final String ObjVersion             = "obj_version";
    public static final String ObjId                  = "obj_id";
    
    public static final String MobDocClass            = "mob_doc_class";
    public static final String EditAccess             = "edit_access";
    public static final String ViewAccess             = "view_access";
    public static final String AdminAccess            = "admin_access";
    public static final String ReleasedDocuments      = "released_documents";
    public static final String NewInMobile            = "new_in_mobile";
    public static final String PushToMobile           = "push_to_mobile";
    public static final String NumberGenerator        = "number_generator";
    public static final String MobileDefault          = "mobile_default";
    public static final String MaxDocSize             = "max_doc_size";
}
