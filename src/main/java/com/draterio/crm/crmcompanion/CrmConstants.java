/*
 * Declares an empty public class with no fields or methods.
 */
package com.draterio.crm.crmcompanion;

public class CrmConstants {
}
