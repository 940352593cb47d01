package com.draterio.jsf.base;

/**
 * SecurityException is used for reporting errors in the application
 * caused by incorrect security conditions. Please note that
 * the name is the same as the standard SecurityException.
 * If you need the standard security exception
 * you have to explicitly specify it's fully qualified name, that is:
 * java.lang.SecurityException
 */
public class SecurityException extends IfsException {
    
    /**
     * Constructs a new security exception without any translation parameters
     * @param msg the message
     */
    public SecurityException(String msg) {
        // getType returns SECURITY_ERROR. IfsException stores NO_PARAMETER as the first parameter
        // here, so an &1 left in msg shows that literal text.
        super(SECURITY_ERROR, msg);
    }
    
    /**
     * Constructs a new security exception with
     * one translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     */    
    public SecurityException(String msg, String param1) {
        // Parameters are kept as given and substituted each time getMessage runs. A null param1
        // deletes every &1.
        super(SECURITY_ERROR, msg, param1);
    }
    
    /**
     * Constructs a new security exception with
     * two translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     */
    public SecurityException(String msg, String param1, String param2) {
        super(SECURITY_ERROR, msg, param1, param2);
    }
    
    /**
     * Constructs a new security exception with
     * three translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     */
    public SecurityException(String msg, String param1, String param2, String param3) {
        // param4 and param5 are null here, so any &4 or &5 in msg is removed.
        super(SECURITY_ERROR, msg, param1, param2, param3);
    }
    
    /**
     * Constructs a new security exception with
     * four translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     */    
    public SecurityException(String msg, String param1, String param2, String param3, String param4) {
        super(SECURITY_ERROR, msg, param1, param2, param3, param4);
    }
    
    /**
     * Constructs a new security exception with
     * five translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     * @param param5 fifth translation parameter
     */ 
    public SecurityException(String msg, String param1, String param2, String param3, String param4, String param5) {
        // Substitution runs from &1 to &5, so param1 text containing "&5" is later replaced by
        // param5.
        super(SECURITY_ERROR, msg, param1, param2, param3, param4, param5);
    }
    
    /**
     * Constructs a new security exception without any translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     */
    public SecurityException(Throwable cause, String msg) {
        // No first parameter is stored when a cause is given, so an &1 in msg is removed rather
        // than shown as NO_PARAMETER.
        super(cause, SECURITY_ERROR, msg);
    }
    
    /**
     * Constructs a new security exception with
     * one translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     */    
    public SecurityException(Throwable cause, String msg, String param1) {
        super(cause, SECURITY_ERROR, msg, param1);
    }
    
    /**
     * Constructs a new security exception with
     * two translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     */
    public SecurityException(Throwable cause, String msg, String param1, String param2) {
        super(cause, SECURITY_ERROR, msg, param1, param2);
    }
    
    /**
     * Constructs a new security exception with
     * three translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     */
    public SecurityException(Throwable cause, String msg, String param1, String param2, String param3) {
        super(cause, SECURITY_ERROR, msg, param1, param2, param3);
    }
    
    /**
     * Constructs a new security exception with
     * four translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     */    
    public SecurityException(Throwable cause, String msg, String param1, String param2, String param3, String param4) {
        super(cause, SECURITY_ERROR, msg, param1, param2, param3, param4);
    }
    
    /**
     * Constructs a new security exception with
     * five translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     * @param param5 fifth translation parameter
     */ 
    public SecurityException(Throwable cause, String msg, String param1, String param2, String param3, String param4, String param5) {
        // cause is attached after the message and parameters are stored, and getCause returns it.
        // getMessage shows only the translated msg.
        super(cause, SECURITY_ERROR, msg, param1, param2, param3, param4, param5);
    }

}
