/*
 * Five string constants whose values are mixed-case words; the two mixed-case fields equal their
 * own names, and the three upper-case fields hold the camel-case form.
 */
package com.dorravo.architecture.constants;

public class MetrixCacheType {
    public static final String MetrixLocationManager = "MetrixLocationManager";
    public static final String METRIX_INIT_ADAPTER = "MetrixInitAdapter";
    public static final String METRIX_QUERY_ADAPTER = "MetrixQueryAdapter";
    public static final String METRIX_UPDATE_ADAPTER = "MetrixUpdateAdapter";
    public static final String MetrixUser = "MetrixUser";

}
