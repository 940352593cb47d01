/*
 * Static helpers that turn byte arrays into text and back (Base64 and upper-case hex), copy and
 * compare byte arrays, Java-serialize objects to bytes and back, convert camel-case names to
 * upper-case underscore names, and create record instances by reflection. The class holds no
 * fields, so each method works only on its arguments and calls may come in any order. The private
 * intToHex and hexToInt pair back toHexText and fromHexText. The metadata overload of newRecord
 * resolves a class name and then defers to the string overload. Failures in serialization and
 * record creation are wrapped in the framework's ParseException or SystemException with a coded
 * message.
 */
package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.record.FndAbstractRecord;
import com.draterio.jsf.record.FndRecordMeta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class FndUtil 
{
	
	/**
	 * Private so the class cannot be instantiated, since every member is static.
	 */
	private FndUtil()
	{
//		never used
	}
	
	public static String toBase64Text( byte[] buf) throws IOException 
	{
		ByteArrayInputStream in = new ByteArrayInputStream( buf );
		// The output stream is presized from Base64.encodedSize for the input length.
		int len = Base64.encodedSize( buf.length, true );
		ByteArrayOutputStream out = new ByteArrayOutputStream( len );
		Base64 base64 = new Base64();
		base64.encode( in, out );
		
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		return out.toString();
	}

	public static byte[] fromBase64Text( String text ) 
	throws  IOException 
	{
		// getBytes also uses the platform default charset, matching toBase64Text.
		byte[] buf = text.getBytes();
		ByteArrayInputStream in = new ByteArrayInputStream( buf );
		// The flag tells decodedSize whether a line break appears after the first character; it
		// only sizes the initial buffer, which can still grow.
		int len = Base64.decodedSize( buf, text.indexOf( '\n' ) > 0 );
		ByteArrayOutputStream out = new ByteArrayOutputStream( len );
		Base64 base64 = new Base64();
		base64.decode( in, out );
		
		byte[] result = out.toByteArray();
		return result;
	}
	
	/**
	 * Maps 0..15 to '0'..'9' and 'A'..'F'; any other value yields the NUL character.
	 */
	private static char intToHex( int val ) 
	{
		char ch;
		switch( val ) {
			case 0:  ch = '0'; break;
			case 1:  ch = '1'; break;
			case 2:  ch = '2'; break;
			case 3:  ch = '3'; break;
			case 4:  ch = '4'; break;
			case 5:  ch = '5'; break;
			case 6:  ch = '6'; break;
			case 7:  ch = '7'; break;
			case 8:  ch = '8'; break;
			case 9:  ch = '9'; break;
			case 10: ch = 'A'; break;
			case 11: ch = 'B'; break;
			case 12: ch = 'C'; break;
			case 13: ch = 'D'; break;
			case 14: ch = 'E'; break;
			case 15: ch = 'F'; break;
			default: ch = 0;
		}
		return ch;
	}
	
	/**
	 * Inverse of intToHex, accepting upper-case digits only; any other character returns -1.
	 */
	private static int hexToInt( char ch ) 
	{
		int val;
		switch( ch ) {
			case '0' : val = 0; break; 
			case '1' : val = 1; break; 
			case '2' : val = 2; break; 
			case '3' : val = 3; break; 
			case '4' : val = 4; break; 
			case '5' : val = 5; break; 
			case '6' : val = 6; break; 
			case '7' : val = 7; break; 
			case '8' : val = 8; break; 
			case '9' : val = 9; break; 
			case 'A' : val = 10; break; 
			case 'B' : val = 11; break; 
			case 'C' : val = 12; break; 
			case 'D' : val = 13; break; 
			case 'E' : val = 14; break; 
			case 'F' : val = 15; break; 
			default  : val = -1;
		}
		return val;
	}
	
	public static String toHexText( byte[] buf ) 
	{
		int len = buf.length;
		FndAutoString result = new FndAutoString( 2*len );
		for( int i=0; i<len; i++ ) {
			// The byte sign-extends into an int, but masking with 0xF keeps each nibble in 0..15,
			// so byte -1 gives "FF" and 0x3C gives "3C".
			int ch = buf[i];
			result.append( intToHex( (ch>>4)&0xF ) );
			result.append( intToHex( ch&0xF ) );
		}
		return result.toString();
	}


	public static byte[] fromHexText( String text ) 
	throws IOException 
	{
		int len = text.length();
		// Two characters make one byte, high nibble first, so "3C" rebuilds 0x3C.
		byte[] buf = new byte[len/2];
		int i, j;
		for( i=0, j=0; i<len; i+=2, j++ ) {
			int h = hexToInt( text.charAt( i ) );
			int l = hexToInt( text.charAt( i+1 ) );
			buf[j] = (byte)( (h<<4) | l );
		}
		
		return buf;
	}


	public static byte[] copyBArray( byte[] aSrc ) 
	{
		// A fresh array, so later writes to either array do not show in the other.
		byte[] theCopy = new byte[aSrc.length];
		for( int i=0; i<aSrc.length; i++ ) {
			theCopy[i] = aSrc[i];
		}
		
		return theCopy;
	}


	/**
	 *   equalBArray - Makes a byte-by-byte comparison of two byte arrays.
	 */
	public static boolean equalBArray( byte[] aArr1, byte[] aArr2 ) 
	{
		boolean returnValue = false;
		
		// Arrays of different lengths are unequal without looking at contents; inside, the loop
		// returns false at the first differing byte.
		if( aArr1.length == aArr2.length ) {
			for( int i=0; i<aArr1.length; i++ ) {
				if( aArr1[i] != aArr2[i] ) {
					return returnValue;
				}
			}
			returnValue = true;
		}
		
		return returnValue;
	}
	
	
	/**
	 *  serializeObject - Serializes a Java object and returns it as a byte array.
	 */
	public static byte[] serializeObject( Object aObj ) throws ParseException 
	{
		byte[] returnValue;
		
		// A null object maps to a null array rather than to a serialized null.
		if( aObj == null ) {
			returnValue = null;
		}
		else {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream( bytes );
				out.writeObject( aObj );
				// Closing flushes the object stream's buffered data into bytes before toByteArray
				// reads it.
				out.close();
				returnValue = bytes.toByteArray();
			}
			catch( IOException err ) {
				throw new ParseException( err, "SERIALOBJECT: Error during serialization of an Object: &1", err.toString() );
			}
			
		}
		return returnValue;
	}


	/**
	 *  deserializeObject - Deserializes a Java object which has been serialized and returned as a byte arrays.
	 */
	public static Object deserializeObject( byte[] aBytes ) throws ParseException 
	{
		Object returnValue;
		
		// A null array yields null, mirroring serializeObject.
		if( aBytes == null  ) {
			returnValue = null;
		}
		else {
			try {
				ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( aBytes ) );
				returnValue = in.readObject();
				in.close();
			}
			catch( IOException e ) {
				throw new ParseException( e, "DESERIALOBJECT: Error during deserialization of an Object: &1", e.toString() );
			}
			catch( ClassNotFoundException e ) {
				throw new ParseException( e, "DESERIALOBJECT: Error during deserialization of an Object: &1", e.toString() );
			}
		}

		return returnValue;
	}

	/**
	 * Upper-cases a camel-case name, inserting '_' before a capital that starts a new run, or
	 * before the last capital of a run when a lower-case letter follows it.
	 */
	public static String toUpperCaseName( String word )
	{
		StringBuffer newWord = new StringBuffer( word.length() + 5 );		
		boolean upper = false;
		// Counts consecutive upper characters; a value of 1 means the current one starts a new
		// run.
		int lastCharRepeated = 0;
		for( int i=0, len=word.length(); i<len; i++ ) 
		{
			char ch = word.charAt(i);
			char upch = Character.toUpperCase(ch);
			// Digits and other non-letters equal their upper case, so they count as upper; the
			// first character always does.
			upper = (i==0) ? true : ( ch==upch ) ;
			if( upper ) {
				lastCharRepeated++;
			}
			else {
				lastCharRepeated = 0;
			}
			// Trace: "orderNo" gives "ORDER_NO" because 'N' starts a run, and "HTMLText" gives
			// "HTML_TEXT" because the second 'T' is followed by 'e'.
			if( i>0 && upper && 
				(
					(lastCharRepeated == 1) ||
					(i+1<len && Character.isLowerCase(word.charAt(i+1)) && !Character.isDigit(ch))
				) ) 
			{
								
				newWord.append('_');
			}
			newWord.append(upch);
		}
		return newWord.toString();
	}


	
	/**
     *   newRecord - Creates a new Record object.
     */
    public static FndAbstractRecord newRecord( FndRecordMeta aMeta ) throws SystemException
    {		
		String className = aMeta.getViewClassName();
		// Metadata without a view class name fails at once, with the view type in the message.
		if( className == null ) {
			throw new SystemException( "NO_VIEW_CLASS_NAME:View class name missing in meta data for view '&1'", aMeta.getType() );
		}
		return newRecord( className );
    }

	
	/**
	 *   newRecord - Creates a new Record object.
	 */
	public static FndAbstractRecord newRecord( String aClassName ) throws SystemException
	{		
		try {
			// Needs an accessible no-argument constructor; the cast throws an uncaught
			// ClassCastException if the class is not a FndAbstractRecord.
			Class<?> recCls = Class.forName( aClassName );
			return (FndAbstractRecord)recCls.newInstance();
		}
		catch( ClassNotFoundException e ) {
			throw new SystemException( "CANT_LOAD_CLASS:Unable to load class '&1': &2", aClassName, e.getMessage() );
		}
		catch( InstantiationException e ) {
			throw new SystemException( "INSTANTIATION_EX:Error instantiating class '&1': &2", aClassName, e.getMessage() );
		}
		catch( IllegalAccessException e ) {
			throw new SystemException( "ILLEGAL_ACCESS_EX:Error accessing class '&1': &2", aClassName, e.getMessage() );
		}
	}		
	
}
