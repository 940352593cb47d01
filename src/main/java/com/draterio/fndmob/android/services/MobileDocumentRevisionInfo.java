/*
 * Mutable holder for one document revision line: the key of class, number, revision and sheet,
 * plus file number, file name, client unique id, line state and a notification id. Fields are set
 * one by one, all at once through setValues, or cleared by reset. equals compares only the four
 * key fields, so holders for different files of the same revision count as equal.
 */
package com.draterio.fndmob.android.services;

public class MobileDocumentRevisionInfo {
	private String docClass = null;
	private String docNo = null;
	private String docRev = null;
	private String docSheet = null;
	private String fileName = null;
	private String clientUniqueId = null;
	private String docLineState = null;
	/**
	 * Starts at 0 on construction, while reset sets it to -1.
	 */
	private double fileNo;
	/**
	 * Neither setValues nor reset touches this field.
	 */
	private int notificationId = 0;
	
	public MobileDocumentRevisionInfo() {		
	}
	
	public MobileDocumentRevisionInfo(String docClass, String docNo, String docRev, String docSheet, double fileNo, String fileName,String clientUniqueId,String docLineState) {
		setValues(docClass,docNo,docRev,docSheet,fileNo,fileName,clientUniqueId,docLineState);
	}

	public String getDocClass() {
		return docClass;
	}

	public void setDocClass(String docClass) {
		this.docClass = docClass;
	}

	public String getDocNo() {
		return docNo;
	}

	public void setDocNo(String docNo) {
		this.docNo = docNo;
	}

	public String getDocRev() {
		return docRev;
	}

	public void setDocRev(String docRev) {
		this.docRev = docRev;
	}

	public String getDocSheet() {
		return docSheet;
	}

	public void setDocSheet(String docSheet) {
		this.docSheet = docSheet;
	}

	public double getFileNo() {
		return fileNo;
	}

	public void setFileNo(double fileNo) {
		this.fileNo = fileNo;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setNotificationId(int id) {
		this.notificationId = id;
	}

	public int getNotificationId() {
		return notificationId;
	}
	
	public void setClientUniqueId(String clientUniqueId)
	{
		this.clientUniqueId = clientUniqueId;
	}
	
	public String getClientUniqueId()
	{
		return clientUniqueId;
	}
	
	public void setDocLineState(String docLineState)
	{
		this.docLineState = docLineState;
	}
	
	public String getDocLineState()
	{
		return docLineState;
	}
	
	/**
	 * Sets every field except notificationId.
	 */
	public void setValues(String docClass, String docNo, String docRev, String docSheet, double fileNo, String fileName,String clientUniqueId,String docLineState) {
		this.docClass = docClass;
		this.docNo = docNo;
		this.docRev = docRev;
		this.docSheet = docSheet;
		setFileNo(fileNo);
		setFileName(fileName);
		this.setClientUniqueId(clientUniqueId);
		this.setDocLineState(docLineState);
	}
	
	public void reset() {
		docClass = null;
		docNo = null;
		docRev = null;
		docSheet = null;
		setFileNo(-1); 
		setFileName(null);
		setClientUniqueId(null);
		setDocLineState(null);
	}
	
	@Override
	public boolean equals(Object o) {

		// Stays false unless o is another holder whose four key fields match.
		boolean value=false;	
		if(o instanceof MobileDocumentRevisionInfo)
		{
			MobileDocumentRevisionInfo ref = (MobileDocumentRevisionInfo)o;
			// Compares the key fields allowing null; two null fields count as equal,
			// a null field on only one side gives false.
			if(same(ref.docClass, docClass) && same(ref.docNo, docNo) && same(ref.docRev, docRev) && same(ref.docSheet, docSheet))
					return true;
		}
		else
		{
			// o is null or of another class here, so Object's identity check gives false.
			value = super.equals(o);
		}
		return value;
	}

	/**
	 * Two nulls count as equal, while null on one side only gives false.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

}
