/*
 * Holds a small case-insensitive map of string attributes for a designer field, backed by an array
 * of key/value pairs that grows by one slot for each new key. Values come from a storage node's
 * attributes or from other maps, can be read back as text, float, boolean or int, and are written
 * to a storage node by save. Entries keyed "$c" are kept in memory but are skipped by save and
 * ignored by isEmpty.
 */
package com.draterio.fndmob.android.designer;

class DesignerExtraAttributes
{
	class KeyValue
	{
		final String key;
		final String value;
		KeyValue(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
	}

	private KeyValue[] data = null;
	
	DesignerExtraAttributes()
	{
	}

	/**
	 * Copies every attribute of the node in index order. Attributes whose value is null are
	 * skipped, and a later name that matches an earlier one ignoring case replaces it.
	 */
	DesignerExtraAttributes( DesignerStorage.StorageNode node ) throws Exception
	{
		int count = node.getAttributeCount();

		for( int i = 0; i < count; i++ )
		{
			String name = node.getAttributeName( i );
			String value = node.getAttributeValue( i );
			
			if( value != null )
				put( name, value );
		}
	}

	DesignerExtraAttributes merge( KeyValue[] values )
	{
		if( values != null )
		{
			for( int i = 0; i < values.length; i++ )
				put( values[ i ].key, values[ i ].value );
		}
		return this;
	}

	void addAll( DesignerExtraAttributes source )
	{
		if( source == null || source.data == null )
			return;
		for( int i = 0; i < source.data.length; i++ )
		{
			put( source.data[ i ].key, source.data[ i ].value );
		}
	}

	void save( DesignerStorage.StorageNode node ) throws Exception
	{
		if( data != null )
		{
			for( int i = 0; i < data.length; i++ )
			{
				if( !"$c".equals( data[ i ].key ) )
					node.add( data[ i ].key, data[ i ].value );
			}
		}
	}

	/**
	 * Keys match ignoring case, and a match is replaced in place with the new spelling. With data
	 * ["label"], put("LABEL","x") overwrites slot 0, while put("weight","2") copies into a new
	 * array of length 2 and fills slot 1.
	 */
	void put( String key, String value )
	{
		int index = 0;
		if( data == null || data.length <= 0 )
			data = new KeyValue[ 1 ];
		else
		{
			for( int i = 0; i < data.length; i++ )
			{
				if( data[ i ].key.equalsIgnoreCase( key ) )
				{
					data[ i ] = new KeyValue( key, value );
					return;
				}
			}
			index = data.length;
			KeyValue[] temp = new KeyValue[ index + 1 ];
			System.arraycopy( data, 0, temp, 0, index );
			data = temp;
		}

		data[ index ] = new KeyValue( key, value );
	}

	String get( String key, String defVal )
	{
		if( data != null )
		{
			for( int i = 0; i < data.length; i++ )
				if( data[ i ].key.equalsIgnoreCase( key ) )
					return data[ i ].value;
		}
		return defVal;
	}

	void put( String key, float value )
	{
		put( key, Float.toString( value ) );
	}
	
	/**
	 * The default is used only when the key is absent; stored text that is not a valid float makes
	 * parseFloat throw.
	 */
	float get( String key, float defVal )
	{
		String temp = get( key, null );
		return temp != null ? Float.parseFloat( temp ) : defVal;
	}
	
	void put( String key, boolean value )
	{
		put( key, Boolean.toString( value ) );
	}
	
	boolean get( String key, boolean defVal )
	{
		String temp = get( key, null );
		return temp != null ? Boolean.parseBoolean( temp ) : defVal;
	}

	void put( String key, int value )
	{
		put( key, Integer.toString( value ) );
	}
	
	int get( String key, int defVal )
	{
		String temp = get( key, null );
		return temp != null ? Integer.parseInt( temp ) : defVal;
	}

	boolean isEmpty()
	{
		if( data == null || data.length == 0 )
			return true;
		for( int i = 0; i < data.length; i++ )
		{
			if( !"$c".equals( data[ i ].key ) )
				return false;
		}
		
		return true;
	}
}
