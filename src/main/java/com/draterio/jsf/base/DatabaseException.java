package com.draterio.jsf.base;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * DatabaseException is used report database errors in the application.
 * The error types are limited to cover the most basic errors.
 */
public class DatabaseException extends ApplicationException {
    
    /**
     * Unique constraint violated.
     */
    public static final ErrorType UNIQUE_CONSTRAINT = ErrorType.UNIQUE_CONSTRAINT;
    
    /**
     * Null value specified on mandatory attribute.
     */
    public static final ErrorType NULL_VALUE_CONSTRAINT = ErrorType.NULL_VALUE_CONSTRAINT;
    
    /**
     * Entity instance not found.
     */
    public static final ErrorType INSTANCE_NOT_FOUND = ErrorType.INSTANCE_NOT_FOUND;
    
    /**
     * Database table or view does not exist.
     */
    public static final ErrorType TABLE_DOES_NOT_EXIST = ErrorType.TABLE_DOES_NOT_EXIST;
    
    /**
     * Error type.
     */
    private final ErrorType type;
    
    /**
     * Information regarding which database record that caused this exception.
     */
    private String recordName = null;
    
    private String extraInfo;
    
    /**
     * Constructs a new database exception without a specified record name.
     * 
     * @param type error type
     * @param msg the exception message
     */
    public DatabaseException(ErrorType type, String msg) {
        // The stored message is the type text plus ". (&1)", with msg as its only parameter. For
        // UNIQUE_CONSTRAINT and msg "dup", getMessage drops the DBERRUC id and gives "Unique index
        // constraint violated. (dup)".
        super(type.toString() + ". (&1)", msg);
        // Replaces the APPLICATION_ERROR set by ApplicationException, so getType reports
        // DATABASE_ERROR.
        this.error = DATABASE_ERROR;
        this.type = type;
    }
    
    /**
     * Constructs a new database exception with a specified record name.
     * 
     * @param type error type
     * @param msg the exception message
     * @param recordName name of the record that caused the exception
     */
    public DatabaseException(ErrorType type, String msg, String recordName) {
        super(type.toString() + ". (&1)", msg);
        this.error = DATABASE_ERROR;
        this.type = type;
        this.recordName = recordName;
    }
    
    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }
    
    /**
     * Returns an empty string when no record name is set; hasRecordName tells unset from empty.
     */
    public String getRecordName() {
        return recordName != null ? recordName : "";
    }
    
    public boolean hasRecordName() {
        return recordName != null;
    }
    
    /**
     * Returns the type of this exception.
     *
     * @return the error type
     */
    public ErrorType getErrorType() {
        return type;
    }
    
    @Override
    public String getExtraInfo() {
        return extraInfo;
    }
    
    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }
    
    /**
     * Error type. Defines the different types of errors that a database
     * can generate.
     */
    public static final class ErrorType implements Serializable {
        
        private static int nextOrdinal = 0;
        private String value;
        /**
         * Each constant gets its creation index, from UNKNOWN 0 to TABLE_DOES_NOT_EXIST 4.
         */
        private int ordinal = nextOrdinal++;
        
        public static final ErrorType UNKNOWN                 = new ErrorType("DBERRUK:Unknown database error type");
        public static final ErrorType UNIQUE_CONSTRAINT       = new ErrorType("DBERRUC:Unique index constraint violated");
        public static final ErrorType NULL_VALUE_CONSTRAINT   = new ErrorType("DBERRNONULL:Null value not allowed");
        public static final ErrorType INSTANCE_NOT_FOUND      = new ErrorType("DBERRNOINST:Entity instance not found");
        public static final ErrorType TABLE_DOES_NOT_EXIST    = new ErrorType("DBERRNOTAB:Table or view does not exist");

        /**
         * Must list the constants in declaration order, because readResolve looks them up by
         * ordinal. A new constant has to be appended here as well.
         */
        private static final ErrorType[] VALUES = { UNKNOWN,
                                                    UNIQUE_CONSTRAINT,
                                                    NULL_VALUE_CONSTRAINT,
                                                    INSTANCE_NOT_FOUND,
                                                    TABLE_DOES_NOT_EXIST };


        private ErrorType(String value) {
            this.value = value;
        }

        // Keeps the constants unique after deserialization.
        private Object readResolve() throws ObjectStreamException {
            // Returns the shared constant, so == comparisons still hold for a deserialized type.
            return VALUES[ordinal];
        }

        @Override
        public String toString() {
            return value;
        }
        
        /**
         * Only the exact text of UNIQUE_CONSTRAINT is recognised. Null and every other string,
         * including the other types' texts, give UNKNOWN.
         */
        public static ErrorType parseString(String s) {
            if (s == null) {
                return UNKNOWN;
            } else {
                if (s.equals(UNIQUE_CONSTRAINT.toString())) {
                    return UNIQUE_CONSTRAINT;
                } else {
                    return UNKNOWN;
                }
            }
        }

    }
    
    
}
