package com.draterio.jsf.base;

/**
 * EncryptionException is used for reporting errors in the application
 * where encryption has been involved.
 */
public class EncryptionException extends IfsException {
    
    /**
     * Constructs a new encryption exception without any translation parameters
     * @param msg the message
     */
    public EncryptionException(String msg) {
        // getType returns ENCRYPTION_ERROR. IfsException stores NO_PARAMETER as the first
        // parameter here, so an &1 left in msg shows that literal text.
        super(ENCRYPTION_ERROR, msg);
    }
    
    /**
     * Constructs a new encryption exception with
     * one translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     */    
    public EncryptionException(String msg, String param1) {
        // Parameters are kept as given and substituted each time getMessage runs; a null param1
        // deletes every &1.
        super(ENCRYPTION_ERROR, msg, param1);
    }
    
    /**
     * Constructs a new encryption exception with
     * two translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     */
    public EncryptionException(String msg, String param1, String param2) {
        super(ENCRYPTION_ERROR, msg, param1, param2);
    }
    
    /**
     * Constructs a new encryption exception with
     * three translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     */
    public EncryptionException(String msg, String param1, String param2, String param3) {
        // The unused slots are null, so &4 and &5 in msg are removed from the message.
        super(ENCRYPTION_ERROR, msg, param1, param2, param3);
    }
    
    /**
     * Constructs a new encryption exception with
     * four translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     */    
    public EncryptionException(String msg, String param1, String param2, String param3, String param4) {
        super(ENCRYPTION_ERROR, msg, param1, param2, param3, param4);
    }
    
    /**
     * Constructs a new encryption exception with
     * five translation parameters
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     * @param param5 fifth translation parameter
     */ 
    public EncryptionException(String msg, String param1, String param2, String param3, String param4, String param5) {
        // Substitution runs from &1 to &5, so param1 text containing "&3" is later replaced by
        // param3.
        super(ENCRYPTION_ERROR, msg, param1, param2, param3, param4, param5);
    }
    
    /**
     * Constructs a new encryption exception without any translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     */
    public EncryptionException(Throwable cause, String msg) {
        // No first parameter is stored when a cause is given, so an &1 in msg is removed rather
        // than shown as NO_PARAMETER.
        super(cause, ENCRYPTION_ERROR, msg);
    }
    
    /**
     * Constructs a new encryption exception with
     * one translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     */    
    public EncryptionException(Throwable cause, String msg, String param1) {
        super(cause, ENCRYPTION_ERROR, msg, param1);
    }
    
    /**
     * Constructs a new encryption exception with
     * two translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     */
    public EncryptionException(Throwable cause, String msg, String param1, String param2) {
        super(cause, ENCRYPTION_ERROR, msg, param1, param2);
    }
    
    /**
     * Constructs a new encryption exception with
     * three translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     */
    public EncryptionException(Throwable cause, String msg, String param1, String param2, String param3) {
        super(cause, ENCRYPTION_ERROR, msg, param1, param2, param3);
    }
    
    /**
     * Constructs a new encryption exception with
     * four translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     */    
    public EncryptionException(Throwable cause, String msg, String param1, String param2, String param3, String param4) {
        super(cause, ENCRYPTION_ERROR, msg, param1, param2, param3, param4);
    }
    
    /**
     * Constructs a new encryption exception with
     * five translation parameters
     * @param cause the cause of this exception
     * @param msg the message
     * @param param1 first translation parameter
     * @param param2 second translation parameter
     * @param param3 third translation parameter
     * @param param4 fourth translation parameter
     * @param param5 fifth translation parameter
     */ 
    public EncryptionException(Throwable cause, String msg, String param1, String param2, String param3, String param4, String param5) {
        // cause is attached after the message and parameters are stored and is returned by
        // getCause. getMessage shows only the translated msg.
        super(cause, ENCRYPTION_ERROR, msg, param1, param2, param3, param4, param5);
    }
    
}
