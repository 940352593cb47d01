/*
 * Defines an IfsException subtype whose constructors all forward the USER_ABORT code with a
 * message and up to five string parameters. Unlike the sibling exceptions, no overload here
 * accepts a cause.
 */
package com.draterio.jsf.base;

public class UserAbortException extends IfsException {

	/**
	 * Use the overload whose arity matches the message's parameters.
	 */
	public UserAbortException(String msg) {
		super(USER_ABORT, msg);
	}

	public UserAbortException(String msg, String param1) {
		super(USER_ABORT, msg, param1);
	}

	public UserAbortException(String msg, String param1, String param2) {
		super(USER_ABORT, msg, param1, param2);
	}

	public UserAbortException(String msg, String param1, String param2, String param3) {
		super(USER_ABORT, msg, param1, param2, param3);
	}

	public UserAbortException(String msg, String param1, String param2, String param3, String param4) {
		super(USER_ABORT, msg, param1, param2, param3, param4);
	}

	public UserAbortException(String msg, String param1, String param2, String param3, String param4, String param5) {
		super(USER_ABORT, msg, param1, param2, param3, param4, param5);
	}
}
