/*
 * An exception that carries an optional Android string resource id and message code next to a
 * plain message. getMessage(Context) returns the resource text when a resource id was given, and
 * otherwise the plain message.
 */
package com.draterio.fndmob.android.services;

import android.content.Context;

public class InnerTranslatableCodeRefException extends Exception{
	
	private static String DEF_ERR_MSG_CODE = "E00";
	/**
	 * -99 means no resource was given; the one-argument constructor keeps it, and also leaves
	 * messageCode null.
	 */
	private int resourceCode            = -99;
	private String messageCode          = null;
	private String untranslatableMessage = null;
	
	public InnerTranslatableCodeRefException(int resourceCode,String messageCode,String message){
		super(message);
		this.resourceCode = resourceCode;
		this.messageCode = messageCode;
		this.untranslatableMessage = message;
	}
	public InnerTranslatableCodeRefException(String message){
		super(message);
		untranslatableMessage = message;
	}
	
	/**
	 * Gives message code E00, an empty message and no resource id.
	 */
	public InnerTranslatableCodeRefException()
	{
		this(-99,DEF_ERR_MSG_CODE,"");
	}
	
	@Override
	@Deprecated
	public String getMessage(){
		return untranslatableMessage;
	}
	
	public String getMessage(Context context){
		// For example, new InnerTranslatableCodeRefException("disk full") keeps -99 and returns
		// "disk full".
		if(this.resourceCode != -99)
	        return context.getString(resourceCode);
		else
			return this.getMessage();
	}
	
	public String getMessageCode(){
		return messageCode;
	}
	
	public int getResourceCode(){
		return resourceCode;
	}
	
	//Prevent Explicit Use Of This Method
	@Override
	@Deprecated
	public String getLocalizedMessage(){
		return super.getLocalizedMessage();
	}
}
