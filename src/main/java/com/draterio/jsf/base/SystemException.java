/*
 * Defines an IfsException subtype whose constructors all pass the SYSTEM_ERROR code to the parent,
 * along with a message and up to five string parameters. The overloads come in two parallel sets:
 * one without a cause, and one taking a Throwable cause as its first argument.
 */
package com.draterio.jsf.base;

public class SystemException extends IfsException {

	/**
	 * The error code is fixed by this class, so callers only pick the overload that matches how
	 * many parameters the message needs.
	 */
	public SystemException(String msg) {
		super(SYSTEM_ERROR, msg);
	}

	public SystemException(String msg, String param1) {
		super(SYSTEM_ERROR, msg, param1);
	}

	public SystemException(String msg, String param1, String param2) {
		super(SYSTEM_ERROR, msg, param1, param2);
	}

	public SystemException(String msg, String param1, String param2, String param3) {
		super(SYSTEM_ERROR, msg, param1, param2, param3);
	}

	public SystemException(String msg, String param1, String param2, String param3, String param4) {
		super(SYSTEM_ERROR, msg, param1, param2, param3, param4);
	}

	public SystemException(String msg, String param1, String param2, String param3, String param4, String param5) {
		super(SYSTEM_ERROR, msg, param1, param2, param3, param4, param5);
	}

	/**
	 * In these variants the cause is forwarded to the parent ahead of the code and message,
	 * matching the parent constructor's argument order.
	 */
	public SystemException(Throwable cause, String msg) {
		super(cause, SYSTEM_ERROR, msg);
	}

	public SystemException(Throwable cause, String msg, String param1) {
		super(cause, SYSTEM_ERROR, msg, param1);
	}

	public SystemException(Throwable cause, String msg, String param1, String param2) {
		super(cause, SYSTEM_ERROR, msg, param1, param2);
	}

	public SystemException(Throwable cause, String msg, String param1, String param2, String param3) {
		super(cause, SYSTEM_ERROR, msg, param1, param2, param3);
	}

	public SystemException(Throwable cause, String msg, String param1, String param2, String param3, String param4) {
		super(cause, SYSTEM_ERROR, msg, param1, param2, param3, param4);
	}

	public SystemException(Throwable cause, String msg, String param1, String param2, String param3, String param4,
			String param5) {
		super(cause, SYSTEM_ERROR, msg, param1, param2, param3, param4, param5);
	}
}
