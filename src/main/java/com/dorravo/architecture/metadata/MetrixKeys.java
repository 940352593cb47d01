/*
 * Pairs a table name with a list of key strings, and the list starts empty.
 */
package com.dorravo.architecture.metadata;

import java.util.ArrayList;

public class MetrixKeys
{
    public String tableName;
    public ArrayList<String> keyInfo;
    
    public MetrixKeys()
    {
    	keyInfo = new ArrayList<String>();
    }
}
