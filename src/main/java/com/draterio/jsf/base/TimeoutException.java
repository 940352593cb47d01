/*
 * Defines an IfsException subtype whose constructors all forward the TIMEOUT_ERROR code to the
 * parent, with a message and zero to five string parameters. The overloads come in two matching
 * sets, one without and one with a leading Throwable cause. This lets a timeout either be raised
 * directly or wrap the exception that signalled it.
 */
package com.draterio.jsf.base;

public class TimeoutException extends IfsException {

    /**
     * The error code is fixed by this class, so callers only choose the overload that matches
     * their parameter count.
     */
    public TimeoutException(String msg) {
        super(TIMEOUT_ERROR, msg);
    }

    public TimeoutException(String msg, String param1) {
        super(TIMEOUT_ERROR, msg, param1);
    }

    public TimeoutException(String msg, String param1, String param2) {
        super(TIMEOUT_ERROR, msg, param1, param2);
    }

    public TimeoutException(String msg, String param1, String param2, String param3) {
        super(TIMEOUT_ERROR, msg, param1, param2, param3);
    }

    public TimeoutException(String msg, String param1, String param2, String param3, String param4) {
        super(TIMEOUT_ERROR, msg, param1, param2, param3, param4);
    }

    public TimeoutException(String msg, String param1, String param2, String param3, String param4, String param5) {
        super(TIMEOUT_ERROR, msg, param1, param2, param3, param4, param5);
    }

    /**
     * Cause-taking variants pass the cause to the parent ahead of the code, matching the parent
     * constructor's argument order.
     */
    public TimeoutException(Throwable cause, String msg) {
        super(cause, TIMEOUT_ERROR, msg);
    }

    public TimeoutException(Throwable cause, String msg, String param1) {
        super(cause, TIMEOUT_ERROR, msg, param1);
    }

    public TimeoutException(Throwable cause, String msg, String param1, String param2) {
        super(cause, TIMEOUT_ERROR, msg, param1, param2);
    }

    public TimeoutException(Throwable cause, String msg, String param1, String param2, String param3) {
        super(cause, TIMEOUT_ERROR, msg, param1, param2, param3);
    }

    public TimeoutException(Throwable cause, String msg, String param1, String param2, String param3, String param4) {
        super(cause, TIMEOUT_ERROR, msg, param1, param2, param3, param4);
    }

    public TimeoutException(Throwable cause, String msg, String param1, String param2, String param3, String param4,
            String param5) {
        super(cause, TIMEOUT_ERROR, msg, param1, param2, param3, param4, param5);
    }
}
