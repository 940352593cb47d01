/*
 * FndContext subclass adding no state; assign just delegates to the superclass.
 */
package com.draterio.jsf.remote;

import com.draterio.jsf.base.FndContext;

public class FndRemoteContext extends FndContext
{
	public FndRemoteContext()
	{	   
	}
	
	@Override
	public void assign( FndContext ctx )
	{
		super.assign( ctx );
	}	
}
