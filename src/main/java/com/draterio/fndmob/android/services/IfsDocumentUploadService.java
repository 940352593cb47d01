/*
 * Runs on the IntentService worker thread and scans the local mobile_document_revision table for
 * rows in state WaitingForUpload that carry a client unique id. For each row it lists the upload
 * folder derived from that id and looks for the file whose name matches the row's file name,
 * ignoring case. If the file is not already in the document folder derived from class, number,
 * revision and sheet, it is copied there. It is then handed to
 * IfsDocumentServiceAssistant.initiateUpload, unless an upload marker or a pending upload already
 * exists for that document. Exceptions are printed and the cursor is closed in finally.
 */
package com.draterio.fndmob.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import com.dorravo.architecture.database.MetrixDatabaseManager;

import java.io.File;
import java.io.IOException;

@Deprecated
public class IfsDocumentUploadService extends IntentService
{    
	public static final String BROADCAST_TAG = "com.obtanex.touchapps.services.IfsDocumentUploadService.DOWNLOAD_MSG";
	/**
	 * Passed to super() as the name of the IntentService worker thread.
	 */
	public static final String TAG = "com.obtanex.touchapps.services.IfsDocumentUploadService";           
    
	private static final String DOCMAN_TARGET = "mWorkOrder.DocmanOperations";
	
	public IfsDocumentUploadService() {
		//must call super() with a name.
		super(TAG);
	}
	
		
	@Override
	protected void onHandleIntent(Intent intent) {		
		
		Cursor cursor = null;
		StringBuilder sb = new StringBuilder("");
		
		try{
			// Selects exactly the nine columns read back below by name; the state value is bound
			// as a query argument rather than concatenated.
			sb.append("select ")
			  .append(MobileDocumentRevisionDef.LuName).append(",")
			  .append(MobileDocumentRevisionDef.KeyRef).append(",")
			  .append(MobileDocumentRevisionDef.DocClass).append(",")
			  .append(MobileDocumentRevisionDef.DocNo).append(",")
			  .append(MobileDocumentRevisionDef.DocRev).append(",")
			  .append(MobileDocumentRevisionDef.DocSheet).append(",")
			  .append(MobileDocumentRevisionDef.FileNo).append(",")
			  .append(MobileDocumentRevisionDef.CliUniId).append(",")
			  .append(MobileDocumentRevisionDef.FileName).append(" from ")
			  .append(MobileDocumentRevisionDef.TABLE_NAME)
			  .append(" where ").append(MobileDocumentRevisionDef.DocLineState).append(" = ? ")
			  .append(" and ").append(MobileDocumentRevisionDef.CliUniId).append(" is not null ");
			
			cursor = MetrixDatabaseManager.rawQuery(sb.toString(),new String[]{"WaitingForUpload"});
									
			if(cursor != null){

				String luName = "",keyRef = "",docClass = "", docNo = "",docRev = "";
				String docSheet = "",fileNameToUpload = "",cliUID = "",uploadDir = "";
				// Placeholder until the first row is read; each row overwrites it.
				double fileNo = -1;				
				int len = 0;
				
				while (cursor.moveToNext()) {											
					luName 		 	= cursor.getString(cursor.getColumnIndex(MobileDocumentRevisionDef.LuName));
					keyRef 		 	= cursor.getString(cursor.getColumnIndex(MobileDocumentRevisionDef.KeyRef));
					docClass     	= cursor.getString(cursor.getColumnIndex(MobileDocumentRevisionDef.DocClass));
					docNo        	= cursor.getString(cursor.getColumnIndex(MobileDocumentRevisionDef.DocNo));
					docRev 		 	= cursor.getString(cursor.getColumnIndex(MobileDocumentRevisionDef.DocRev));
					docSheet     	= cursor.getString(cursor.getColumnIndex(MobileDocumentRevisionDef.DocSheet));
					fileNameToUpload = cursor.getString(cursor.getColumnIndex(MobileDocumentRevisionDef.FileName));
					cliUID  	 	= cursor.getString(cursor.getColumnIndex(MobileDocumentRevisionDef.CliUniId));
					fileNo 		 	= cursor.getDouble(cursor.getColumnIndex(MobileDocumentRevisionDef.FileNo));
					
					// Files waiting for upload sit in a folder keyed by the row's client unique
					// id.
					uploadDir  = IfsDocumentServiceAssistant.getUploadFileSavePath(cliUID);
					File file = new File(uploadDir);
					String[] listedFilesList = file.list();
					
					// File.list returns null when the path is not a directory or cannot be read;
					// len 0 then makes the inner loop do nothing for this row.
					if(listedFilesList != null)
					{
						len = listedFilesList.length;
					}	
					else
					{
						len = 0;
					}
												
					// Only rows with a file number above zero are processed; 0 or -1 skip the row.
					if(!(fileNo <= 0))
					{
						if(cliUID == null || cliUID.length() <= 0)
							continue;
	
						if(fileNameToUpload == null )
							continue;
						
						for(int i = 0;i < len;i++) {						
							// Case-insensitive match, so "Photo.JPG" matches a row naming
							// "photo.jpg"; every outcome below ends with break, so at most one
							// file per row is handled.
							if (listedFilesList[i].toUpperCase().equals(fileNameToUpload.toUpperCase())) {							
								
								String dwnDir = IfsDocumentServiceAssistant.getDocPathForDocInfo(docClass, docNo, docRev, docSheet);
								
								File docDir = new File(dwnDir);								
								// If the document folder neither exists nor can be created, this
								// row is dropped and the scan moves on.
								if (!docDir.exists() && !docDir.mkdirs()) {									
									break;
								}
								
								File downloadedfile = new File(dwnDir, listedFilesList[i]);								
								// Copying only when the file is absent keeps a rerun from copying
								// the same file again.
								if(!downloadedfile.exists()) {
									try {
										IfsDocumentServiceAssistant.copyFileToDesinationFolder(uploadDir+File.separator+listedFilesList[i], dwnDir);
									} catch (IOException ioe) {
										ioe.printStackTrace();
										break;
									}
								}
								
								// Only the four key fields are filled, which are the fields
								// MobileDocumentRevisionInfo.equals compares.
								MobileDocumentRevisionInfo mdrInfo = new MobileDocumentRevisionInfo();
								mdrInfo.setDocClass(docClass);
								mdrInfo.setDocNo(docNo);
								mdrInfo.setDocRev(docRev);
								mdrInfo.setDocSheet(docSheet);
								
								// Skipping here keeps a second upload from starting for a document
								// that already has a marker or a queued upload.
								if (IfsDocumentServiceAssistant.doesUploadMarkerExists(dwnDir) || IfsDocumentServiceAssistant.isPendingUpload(mdrInfo)) {
									break;
								}
								 
								IfsDocumentServiceAssistant.initiateUpload(this, docClass, docNo, docRev, docSheet, fileNo, listedFilesList[i],luName,keyRef,true);								
								break;
							}
						}
					}
				}
			}
		}catch (Exception e) {
			// Any exception ends the whole scan; rows not yet reached stay in WaitingForUpload.
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}
}
