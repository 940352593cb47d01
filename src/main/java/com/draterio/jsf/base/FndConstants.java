/*
 * Holds shared constant strings for security role and user names, the default locale and language,
 * and two one-character separators; the private constructor keeps the class from being
 * instantiated.
 */
package com.draterio.jsf.base;

import java.util.Locale;

/**
 * Contains different system constants.
 */
public final class FndConstants {
    
    public static final String JBOSS_SECURITY_DOMAIN = "IFSApplications";
    public static final String TRUSTED_MODULE_ROLE = "IFSTrustedExternalModule";
    public static final String USER_ROLE           = "IFSUser";
    public static final String PLSQL_GATEWAY_ROLE  = "PLSQLGateway";
    public static final String PLSQL_GATEWAY       = "PLSQL GATEWAY";
    public static final String IMPERSONATE_USER    = "IMPERSONATE USER";
    public static final String SYSTEM_USER         = "IFSSYS";
    public static final String CONNECT             = "CONNECT";
    
    public static final Locale defaultLocale = Locale.US;
    /**
     * Derived from the default locale when the class loads, so it holds "en".
     */
    public static final String defaultLanguage = defaultLocale.getLanguage();
    
    /**
     * Each separator is a one-character string, built from character codes 30 and 31.
     */
    public static final String RECORD_SEPARATOR =  new String(new char[]{(char)30});
    public static final String FIELD_SEPARATOR  =  new String(new char[]{(char)31});
    
    private FndConstants() {}
}
