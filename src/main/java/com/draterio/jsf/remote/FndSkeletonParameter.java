package com.draterio.jsf.remote;

import java.io.Serializable;

/**
 *  Holds the value of a remote parameter as a byte array.
 */
public class FndSkeletonParameter implements Serializable
{
	public byte[] value;

    public FndSkeletonParameter()
    {
        super();
    }
	
    public FndSkeletonParameter( byte[] aBytes )
    {
        super();
		value = aBytes;
    }
    
}
