/*
 * A single instance holds a map of named objects. Each of its methods lowercases the key before
 * touching the map, so an item added under one spelling is found, replaced or removed under any
 * other.
 */
package com.dorravo.architecture.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide cache behind MetrixPublicCache.instance. Keys are case-insensitive.
 */
public class MetrixPrivateCache {
	private static final MetrixPrivateCache instance = new MetrixPrivateCache();

	Map<String, Object> cache = new HashMap<String, Object>();

	private MetrixPrivateCache() {
	}

	public static MetrixPrivateCache getInstance() {
		return instance;
	}

	public void addItem(String key,Object item)
	{
		// A null key throws NullPointerException from toLowerCase before the map is reached.
		cache.put(key.toLowerCase(), item);
	}
	
	public Object getItem(String key)
	{
		return cache.get(key.toLowerCase());
	}
	
	public void removeItem(String key)
	{
		cache.remove(key.toLowerCase());
	}

	public boolean containsKey(String key)
	{
		return cache.containsKey(key.toLowerCase());
	}
}
