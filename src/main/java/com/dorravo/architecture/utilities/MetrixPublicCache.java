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
	
	public void addItem(String key,Object item)
	{
		instance.cache.put(key.toLowerCase(), item);
	}
	
	public Object getItem(String key)
	{
		return instance.cache.get(key.toLowerCase());
	}
	
	public void removeItem(String key)
	{
		instance.cache.remove(key.toLowerCase());
	}

	public boolean containsKey(String key)
	{
		return instance.cache.containsKey(key.toLowerCase());
	}

	public Context getApplicationContext(){
		Context context = (Context)this.getItem(Global.MobileApplication);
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
