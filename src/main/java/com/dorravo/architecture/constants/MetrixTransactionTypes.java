/*
 * Enum of fourteen transaction kinds, five of them prefixed INIT.
 */
package com.dorravo.architecture.constants;

public enum MetrixTransactionTypes {
    INSERT, UPDATE, SELECT, DELETE, OTHER, CORRECT_ERROR, TRUNC, INITREQUIRED, INITSTARTED, INITDATA, INITENDED, INITFAILED, PERFORM, PRIMARY_KEY_UPDATE
}
