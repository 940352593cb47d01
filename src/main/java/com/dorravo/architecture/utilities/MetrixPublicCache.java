/*
 * Exposes one process-wide cache object, obtained from MetrixPrivateCache when this class loads,
 * for holding shared items such as the application context.
 */
package com.dorravo.architecture.utilities;

import android.content.Context;

public class MetrixPublicCache {
	public static MetrixPrivateCache instance;
	
	private MetrixPublicCache()
	{
		
	}
	
	static {
		instance = MetrixPrivateCache.getInstance();
	}
	
	public Context getApplicationContext(){
		// When no context is stored, this logs an error and prints a stack trace, then still
		// returns null to the caller.
		Context context = (Context)instance.getItem(Global.MobileApplication);
		if( context == null){
			try {
				LogManager.getInstance().error("Application context is null!");
				throw new Exception("Application context is null!");
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return context;
	}
}
