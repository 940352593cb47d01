/*
 * Holds the fields of one outgoing message as plain public values.
 */
package com.draterio.fndmob.android.touchapps.services;

public class IfsMessageOut 
{
	public int message_id;
	public String transaction_type;
	public String table_name;
	public int metrix_log_id;
	public String label;
	public String message;
}
