package com.draterio.jsf.base;

/**
 * ParseException is used for reporting errors in the application
 * caused by parsing of data.
 */
public class ParseException extends IfsException {
    
    /**
     * Constructs a new parse exception without any translation parameters
     * @param msg the message
     */
    public ParseException(String msg) {
        // getType returns PARSE_ERROR. With no parameter, NO_PARAMETER is stored as the first
        // parameter, so a stray &1 in msg prints that text.
        super(PARSE_ERROR, msg);
    }
    
    /**
     * Constructs a new parse exception with
     * one translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     */    
    public ParseException(String msg, String param1) {
        // Parameters are substituted only when getMessage is called. A null param1 removes every
        // &1 from the message.
        super(PARSE_ERROR, msg, param1);
    }
    
    /**
     * Constructs a new parse exception with
     * two translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     */
    public ParseException(String msg, String param1, String param2) {
        super(PARSE_ERROR, msg, param1, param2);
    }
    
    /**
     * Constructs a new parse exception with
     * three translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     */
    public ParseException(String msg, String param1, String param2, String param3) {
        // param4 and param5 are null here, so &4 and &5 in msg disappear.
        super(PARSE_ERROR, msg, param1, param2, param3);
    }
    
    /**
     * Constructs a new parse exception with
     * four translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     */    
    public ParseException(String msg, String param1, String param2, String param3, String param4) {
        super(PARSE_ERROR, msg, param1, param2, param3, param4);
    }
    
    /**
     * Constructs a new parse exception with
     * five translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     * @param param5 fifth translation parameter
     */ 
    public ParseException(String msg, String param1, String param2, String param3, String param4, String param5) {
        // Replacement goes from &1 to &5, so a param2 containing "&4" is replaced by param4
        // afterwards.
        super(PARSE_ERROR, msg, param1, param2, param3, param4, param5);
    }
    
    /**
     * Constructs a new parse exception without any translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     */
    public ParseException(Throwable cause, String msg) {
        // With a cause, the first parameter is null, so an &1 in msg is deleted instead of showing
        // NO_PARAMETER.
        super(cause, PARSE_ERROR, msg);
    }
    
    /**
     * Constructs a new parse exception with
     * one translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     */    
    public ParseException(Throwable cause, String msg, String param1) {
        super(cause, PARSE_ERROR, msg, param1);
    }
    
    /**
     * Constructs a new parse exception with
     * two translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     */
    public ParseException(Throwable cause, String msg, String param1, String param2) {
        super(cause, PARSE_ERROR, msg, param1, param2);
    }
    
    /**
     * Constructs a new parse exception with
     * three translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     */
    public ParseException(Throwable cause, String msg, String param1, String param2, String param3) {
        super(cause, PARSE_ERROR, msg, param1, param2, param3);
    }
    
    /**
     * Constructs a new parse exception with
     * four translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     */    
    public ParseException(Throwable cause, String msg, String param1, String param2, String param3, String param4) {
        super(cause, PARSE_ERROR, msg, param1, param2, param3, param4);
    }
    
    /**
     * Constructs a new parse exception with
     * five translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     * @param param5 fifth translation parameter
     */ 
    public ParseException(Throwable cause, String msg, String param1, String param2, String param3, String param4, String param5) {
        // cause is attached after the fields are stored and is reachable through getCause.
        // getMessage returns only the translated msg.
        super(cause, PARSE_ERROR, msg, param1, param2, param3, param4, param5);
    }
    
}
