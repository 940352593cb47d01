/*
 * Base checked exception that carries an error category string and up to five message parameters.
 * Each shorter constructor fills the missing parameters with null and chains to the full form; the
 * cause overloads chain the same way and then attach the cause. getMessage hands the stored
 * message and parameters to FndTranslation.translate on every call, so formatting happens on
 * request, not at construction. Subclasses pick the category and can replace it through the
 * protected error field.
 */
package com.draterio.jsf.base;

/**
 * IfsException is the super class of most exceptions in the framework.
 * The message of these exceptions is translated when it is requested.
 */
public abstract class IfsException extends Exception {
    
    /**
     * Built with new String, so each constant is a distinct object: equals matches any equal text,
     * while == matches only these fields.
     */
    public static final String APPLICATION_ERROR = new String("APP_ERROR");
    public static final String SYSTEM_ERROR      = new String("SYS_ERROR");
    public static final String PARSE_ERROR       = new String("PARSE_ERROR");
    public static final String SECURITY_ERROR    = new String("SECURITY");
    public static final String MANUAL_DECISION   = new String("DECISION");
    public static final String UNKNOWN           = new String("UNKNOWN");
    public static final String VALIDATION_ERROR  = new String("VALIDATION_ERROR");
    public static final String DATABASE_ERROR    = new String("DATABASE_ERROR");
    public static final String USER_ABORT        = new String("USER_ABORT");
    public static final String ENCRYPTION_ERROR  = new String("ENCRYPTION_ERROR");
    public static final String TIMEOUT_ERROR     = new String("TIMEOUT_ERROR");
    
    protected String error;
    private String param1;
    private String param2;
    private String param3;
    private String param4;
    private String param5;
    
    /**
     * Unlike every other overload, this one passes "NO_PARAMETER" as param1 rather than null, so
     * an &1 in the message shows that word.
     */
    protected IfsException(String error, String msg) {
        this(error, msg, "NO_PARAMETER", null, null, null, null);
    }
    
    protected IfsException(String error, String msg, String param1) {
        this(error, msg, param1, null, null, null, null);
    }
    
    protected IfsException(String error, String msg, String param1, String param2) {
        this(error, msg, param1, param2, null, null, null);
    }
    
    protected IfsException(String error, String msg, String param1, String param2, String param3) {
        this(error, msg, param1, param2, param3, null, null);
    }
    
    protected IfsException(String error, String msg, String param1, String param2, String param3, String param4) {
        this(error, msg, param1, param2, param3, param4, null);
    }
    
    protected IfsException(String error, String msg, String param1, String param2, String param3, String param4, String param5) {
        super(msg);
        this.error = error;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
    }
    
    /**
     * Passes null for param1, so here an &1 is removed from the message instead.
     */
    protected IfsException(Throwable cause, String error, String msg) {
        this(cause, error, msg, null, null, null, null, null);
    }
    
    protected IfsException(Throwable cause, String error, String msg, String param1) {
        this(cause, error, msg, param1, null, null, null, null);
    }
    
    protected IfsException(Throwable cause, String error, String msg, String param1, String param2) {
        this(cause, error, msg, param1, param2, null, null, null);
    }
    
    protected IfsException(Throwable cause, String error, String msg, String param1, String param2, String param3) {
        this(cause, error, msg, param1, param2, param3, null, null);
    }
    
    protected IfsException(Throwable cause, String error, String msg, String param1, String param2, String param3, String param4) {
        this(cause, error, msg, param1, param2, param3, param4, null);
    }
    
    protected IfsException(Throwable cause, String error, String msg, String param1, String param2, String param3, String param4, String param5) {
        this(error, msg, param1, param2, param3, param4, param5);
        // Succeeds because super(msg) sets no cause, and initCause may be called only once.
        initCause(cause);
    }
    
    @Override
    public String getMessage() {
        // Recomputed on each call from Throwable's raw message; a leading "ID: " prefix is dropped
        // by the translation.
        return FndTranslation.translate(super.getMessage(), param1, param2, param3, param4, param5);
    }
    
    public String getType() {
        return error;
    }
    
    /**
     * May contain extra information that could be used for various
     * purposes.
     * 
     * @return any extra information, or null
     */
    public String getExtraInfo() {
        return null;
    }
    
}
