package com.draterio.jsf.base;

/**
 * ApplicationException is used for reporting errors in the application
 * caused by background problems or when processing data.
 */
public class ApplicationException extends IfsException {
    
    /**
     * Constructs a new application exception without any translation parameters
     * @param msg the message
     */
    public ApplicationException(String msg) {
        // getType returns APPLICATION_ERROR. With no parameter, IfsException stores NO_PARAMETER
        // as the first parameter, so an &1 left in msg shows that literal text instead of
        // vanishing.
        super(APPLICATION_ERROR, msg);
    }
    
    /**
     * Constructs a new application exception with
     * one translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     */    
    public ApplicationException(String msg, String param1) {
        // The message is translated only when getMessage is called. param1 is kept as given and
        // replaces every &1 then; a null param1 deletes each &1.
        super(APPLICATION_ERROR, msg, param1);
    }
    
    /**
     * Constructs a new application exception with
     * two translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     */
    public ApplicationException(String msg, String param1, String param2) {
        // The remaining slots are null, so any &3, &4 or &5 in msg is removed from the translated
        // message.
        super(APPLICATION_ERROR, msg, param1, param2);
    }
    
    /**
     * Constructs a new application exception with
     * three translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     */
    public ApplicationException(String msg, String param1, String param2, String param3) {
        super(APPLICATION_ERROR, msg, param1, param2, param3);
    }
    
    /**
     * Constructs a new application exception with
     * four translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     */    
    public ApplicationException(String msg, String param1, String param2, String param3, String param4) {
        super(APPLICATION_ERROR, msg, param1, param2, param3, param4);
    }
    
    /**
     * Constructs a new application exception with
     * five translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     * @param param5 fifth translation parameter
     */ 
    public ApplicationException(String msg, String param1, String param2, String param3, String param4, String param5) {
        // Placeholders are filled in order from &1 to &5, so text in param1 that contains "&2" is
        // itself replaced by param2 afterwards.
        super(APPLICATION_ERROR, msg, param1, param2, param3, param4, param5);
    }
    
    /**
     * Constructs a new application exception without any translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     */
    public ApplicationException(Throwable cause, String msg) {
        // Unlike the constructor without a cause, this one stores no first parameter, so an &1 in
        // msg is removed rather than shown as NO_PARAMETER.
        super(cause, APPLICATION_ERROR, msg);
    }
    
    /**
     * Constructs a new application exception with
     * one translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     */    
    public ApplicationException(Throwable cause, String msg, String param1) {
        super(cause, APPLICATION_ERROR, msg, param1);
    }
    
    /**
     * Constructs a new application exception with
     * two translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     */
    public ApplicationException(Throwable cause, String msg, String param1, String param2) {
        super(cause, APPLICATION_ERROR, msg, param1, param2);
    }
    
    /**
     * Constructs a new application exception with
     * three translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     */
    public ApplicationException(Throwable cause, String msg, String param1, String param2, String param3) {
        super(cause, APPLICATION_ERROR, msg, param1, param2, param3);
    }
    
    /**
     * Constructs a new application exception with
     * four translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     */    
    public ApplicationException(Throwable cause, String msg, String param1, String param2, String param3, String param4) {
        super(cause, APPLICATION_ERROR, msg, param1, param2, param3, param4);
    }
    
    /**
     * Constructs a new application exception with
     * five translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     * @param param5 fifth translation parameter
     */ 
    public ApplicationException(Throwable cause, String msg, String param1, String param2, String param3, String param4, String param5) {
        // cause is attached with initCause after the message and parameters are stored, and
        // getCause returns it. getMessage still shows only the translated msg.
        super(cause, APPLICATION_ERROR, msg, param1, param2, param3, param4, param5);
    }
    
}
