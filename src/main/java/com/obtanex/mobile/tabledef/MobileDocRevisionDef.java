/*
 * Names the mobile_document_revision entity and table and its columns, without extending
 * CommonDef. MobileDocumentRevisionDef names the same entity and table with the same constants, so
 * choosing one class over the other changes only the column that DocType gives.
 */
package com.obtanex.mobile.tabledef;

public class MobileDocRevisionDef
{
  public final static String ENTITY_NAME        = "MobileDocumentRevision";
  public final static String TABLE_NAME         = "mobile_document_revision";

  /**
   * These four strings are equal to those in CommonDef.
   */
  public final static String HANDLER_METHOD     = "__handler_method";
  public final static String ObjId              = "obj_id";
  public final static String ObjVersion         = "obj_version";
  public final static String MetrixRowId            = "metrix_row_id";
  public final static String DocClass           = "doc_class";
  public final static String DocNo              = "doc_no";
  public final static String DocSheet           = "doc_sheet";
  public final static String DocRev             = "doc_rev";
  public final static String CliUniId           = "cli_uni_id";
  public final static String FileType           = "file_type";
  public final static String DocLineState       = "doc_line_state";
  public final static String Title              = "title";
  public final static String KeyRef             = "key_ref";
  /**
   * The Old* constants name columns separate from doc_no, doc_sheet and doc_rev above.
   * OldDocRevRec further down names one more such column.
   */
  public final static String OldDocNo           = "old_doc_no";
  public final static String OldDocSheet        = "old_doc_sheet";
  public final static String OldDocRev          = "old_doc_rev";
  public final static String FileNo             = "file_no";
  public final static String OldDocRevRec       = "old_doc_rev_rec";
  /**
   * Here DocType names document_type. MobileDocumentRevisionDef.DocType names doc_type instead, so
   * the two classes point at different columns under the same constant name.
   */
  public final static String DocType            = "document_type";
  public final static String DocRevText         = "doc_rev_text";
  public final static String NewDocRevAdded     = "new_doc_rev_added";
  public final static String Path               = "path";
  public final static String LuName             = "lu_name";
  public final static String FileName           = "file_name";
}
