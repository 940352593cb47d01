/*
 * Unchecked exception that stores a message and up to five parameters, and formats them through
 * FndTranslation.translate each time getMessage is called. Every constructor chains to the
 * seven-argument form, filling absent parameters with null. Unlike IfsException, it holds no error
 * category.
 */
package com.draterio.jsf.base;

public class IfsRuntimeException extends RuntimeException {
    
    private String param1;
    private String param2;
    private String param3;
    private String param4;
    private String param5;
    
    public IfsRuntimeException(Throwable cause, String msg, String param1, String param2, String param3, String param4, String param5) {
        super(msg);
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
        // Skipping initCause on null leaves the cause unset, so a caller can still set it once
        // later.
        if (cause != null) {
            initCause(cause);
        }
    }
    
    public IfsRuntimeException(Throwable cause, String msg) {
        this(cause, msg, null, null, null, null, null);
    }
    
    public IfsRuntimeException(Throwable cause, String msg, String param1) {
        this(cause, msg, param1, null, null, null, null);
    }
    
    public IfsRuntimeException(Throwable cause, String msg, String param1, String param2) {
        this(cause, msg, param1, param2, null, null, null);
    }
    
    public IfsRuntimeException(Throwable cause, String msg, String param1, String param2, String param3) {
        this(cause, msg, param1, param2, param3, null, null);
    }
    
    public IfsRuntimeException(Throwable cause, String msg, String param1, String param2, String param3, String param4) {
        this(cause, msg, param1, param2, param3, param4, null);
    }
    
    /**
     * No overload takes a fifth parameter without a cause; pass a null cause to the seven-argument
     * constructor to set param5.
     */
    public IfsRuntimeException(String msg) {
        this(null, msg, null, null, null, null, null);
    }
    
    public IfsRuntimeException(String msg, String param1) {
        this(null, msg, param1, null, null, null, null);
    }
    
    public IfsRuntimeException(String msg, String param1, String param2) {
        this(null, msg, param1, param2, null, null, null);
    }
    
    public IfsRuntimeException(String msg, String param1, String param2, String param3) {
        this(null, msg, param1, param2, param3, null, null);
    }
    
    public IfsRuntimeException(String msg, String param1, String param2, String param3, String param4) {
        this(null, msg, param1, param2, param3, param4, null);
    }
    
    @Override
    public String getMessage() {
        // With all parameters null, every placeholder from &1 to &5 is removed, so "Failed &1"
        // becomes "Failed ".
        return FndTranslation.translate(super.getMessage(), param1, param2, param3, param4, param5);
    }
    
}
