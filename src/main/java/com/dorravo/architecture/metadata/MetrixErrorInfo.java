package com.dorravo.architecture.metadata;

/**
 * The last error shown to the user.
 */
public class MetrixErrorInfo {
}
