package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.internal.FndAttributeInternals;
import com.draterio.jsf.internal.FndRecordInternals;
import com.draterio.jsf.record.FndAbstractArray;
import com.draterio.jsf.record.FndAbstractRecord;
import com.draterio.jsf.record.FndArray;
import com.draterio.jsf.record.FndRecord;
import com.draterio.jsf.record.FndRecordMeta;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides static methods for serialization and deserialization of Records,
 * Arrays and Independent attributes.
 */
public final class FndBufferUtil {
    private FndBufferUtil() {
    }
    
    /**
     * Converts a byte array into a string. The bytes are assumed to contain UTF-8 text data.
     * <p/>
     * This method should be used instead of new String(byte[]) to ensure that the UTF-8 character set is used.
     * 
     * @param data The string as a byte array.
     * @return The string represented by the byte array.
     * @throws ParseException If an error occurs.
     */
    public static String toString( byte[] data ) throws ParseException {
    	try {
	        // Every Java platform must support UTF-8, so the catch is not expected to run.
	        return new String( data, "UTF-8");
    	} catch ( UnsupportedEncodingException e ) {
    		throw new ParseException( e.toString() );
    	}
    }
    
    /**
     * Converts a string into a byte array suitable for transmission. The string contains UTF-8 text data.
     * <p/>
     * This method should be used instead of String.getBytes() to ensure that the UTF-8 character set is used.
     * 
     * @param data The string.
     * @return The string as a byte array.
     * @throws ParseException If an error occurs.
     */
    public static byte[] toByteArray( String data ) throws ParseException {
    	try {
	        // A null string becomes an empty array, so the String overloads accept null.
	        return ( data != null ? data.getBytes( "UTF-8") : new byte[0] );
    	} catch ( UnsupportedEncodingException e ) {
    		throw new ParseException( e.toString() );
    	}
    }

    /**
     * Parses the bytes of the serialized data into the Record.
     *
     * @param buffer The data to parse (UTF-8).
     * @param record The record to parse.
     * @throws ParseException If an error occurs.
     */
    public static void parseRecord(String buffer,
            FndRecordSerialization record) throws ParseException {
    	parseRecord( toByteArray( buffer), record);
    }
    
    public static void parseRecord(byte[] buffer,
            FndRecordSerialization record) throws ParseException {
        FndTokenReader input = createTokenReader(buffer);
        if (record != null) {
            record.parse(input);
        }
    }
    
    
    /**
     * Parses the bytes of the serialized data into the Records.
     *
     * @param buffer The data to parse (UTF-8).
     * @param inRecord  The Input-record to parse.
     * @param outRecord The Output-record to parse.
     * @throws ParseException If an error occurs.
     */
    public static void parseRecord(String buffer,
            FndRecordSerialization inRecord,
            FndRecordSerialization outRecord) throws ParseException {
    	parseRecord( toByteArray( buffer), inRecord, outRecord);
    }
    
    
    public static void parseRecord(byte[] buffer,
            FndRecordSerialization inRecord,
            FndRecordSerialization outRecord) throws ParseException {
        // The reader is created from buffer before any record is used.
        FndTokenReader input = createTokenReader(buffer);
        // read to IN Scope level
        char ch = input.getDelimiter();
        if (ch == '\u0019') ch = input.getDelimiter();
        if (ch == '\u001b') ch = input.getDelimiter();
        if (ch == '\u0018') {
            input.getToken(); // Read and throw away version
            ch = input.getDelimiter();
        }
        if (ch == '\u001b') {
            // The input record must be read before the output record, the same order formatRecord
            // writes them.
            if (inRecord != null) {
                inRecord.parseItem(input);
            }
            if (outRecord != null) {
                outRecord.parseItem(input);
            }
        }
    }

    /**
     * Formats the Record into serialized data.
     *
     * @param record The record to format.
     * @return The bytes of the serialized data (UTF-8).
     * @throws ParseException If an error occurs.
     */
    public static byte[] formatRecord(FndRecordSerialization record) throws ParseException {
        int estimatedSize = approximateSerializedSize(record);

        FndTokenWriter output = new FndTokenWriter(estimatedSize);
        if (record != null) {
            record.format(output);
        }
        return getByteBuffer(output);
    }

    
    /**
     * Formats the Records into serialized data.
     *
     * @param inRecord  The input-record to format.
     * @param outRecord The output-record to format.
     * @return The bytes of the serialized data (UTF-8).
     * @throws ParseException If an error occurs.
     */
    public static byte[] formatRecord(FndRecordSerialization inRecord, FndRecordSerialization outRecord) throws ParseException {
        // A null record contributes 0 to the estimate.
        int estimatedSize = approximateSerializedSize(inRecord)
                          + approximateSerializedSize(outRecord);

        FndTokenWriter output = new FndTokenWriter(estimatedSize);
        // The two leading 0x1b bytes are the ones consumed by the two 0x1b checks in
        // parseRecord(byte[], in, out). The two trailing 0x1a bytes close the block.
        output.write('\u001b');
        output.write('\u001b');
        if (inRecord != null) {
            inRecord.formatItem(output);
        }
        if (outRecord != null) {
            outRecord.formatItem(output);
        }
        output.write('\u001a');
        output.write('\u001a');
        return getByteBuffer(output);
    }

    /**
     * Parses the bytes of the serialized query record data into a list of Records.
     *
     * @param buffer The data to parse.
     * @param qryRecord The record to use to parse the buffer.
     * @return A list (FndAbstractRecord) of records extracted from the buffer.
     * @throws ParseException If an error occurs.
     */
    public static List<FndAbstractRecord> parseQueryRecord(String buffer,
            FndQueryRecordSerialization qryRecord) throws ParseException {
    	return parseQueryRecord( toByteArray( buffer), qryRecord);
    }
    
    
    public static List<FndAbstractRecord> parseQueryRecord(byte[] buffer,
            FndQueryRecordSerialization qryRecord) throws ParseException {
        FndTokenReader input = createTokenReader(buffer);

        // A null qryRecord yields an empty, modifiable list.
        return (qryRecord != null) ? qryRecord.parseQueryRecord(input) : new ArrayList<FndAbstractRecord>();
    }

    /**
     * Formats the Record into serialized data.
     *
     * @param qryRecord The query record to format.
     * @param  result    The resulting array.
     * @return The serialized data.
     * @throws ParseException If an error occurs.
     */
    public static byte[] formatQueryRecord(FndQueryRecordSerialization qryRecord, FndAbstractArray result) throws ParseException {
        int estimatedSize = approximateSerializedSize(qryRecord)
                          + approximateSerializedSize(result);

        FndTokenWriter output = new FndTokenWriter(estimatedSize);
        if (qryRecord != null) {
            qryRecord.formatQueryRecord(output, result);
        }
        return getByteBuffer(output);
    }
    
    /**
     * Parses the bytes of the serialized data into the Record without
     * looking for any header/footer.
     *
     * @param buffer The data to parse.
     * @param record The record to parse.
     * @throws ParseException If an error occurs.
     */
    public static void parseSimpleRecord(String buffer,
            FndRecordSerialization record) throws ParseException {
    	parseSimpleRecord( toByteArray( buffer), record);
    }
    
    public static void parseSimpleRecord(byte[] buffer,
            FndRecordSerialization record) throws ParseException {
        // Exactly one leading byte is consumed whatever delimiter it is. An empty buffer fails
        // here with EOSDELIM.
        FndTokenReader input = createTokenReader(buffer);
        // skip the leading delimiter
        input.getDelimiter();

        if (record != null) {
            record.parseBuffer(input);
        }
    }

    /**
     * Formats the Record into serialized data without any header nor footer.
     *
     * @param record The record to format.
     * @return The serialized data.
     * @throws ParseException If an error occurs.
     */
    public static byte[] formatSimpleRecord(FndRecordSerialization record) throws ParseException {
        int estimatedSize = approximateSerializedSize(record);

        FndTokenWriter output = new FndTokenWriter(estimatedSize);
        if (record != null) {
            record.formatBuffer(output);
        }
        return getByteBuffer(output);
    }

    /**
     * Parses the bytes of the serialized data into the Array.
     * Each record in the Array must correspond to the FndAbstractArray.newRecord.
     *
     * @param buffer The data to parse.
     * @param array The array to parse the buffer into.
     * @throws ParseException If an error occurs.
     */
    public static void parseRecordArray(String buffer,
            FndAbstractArray array) throws ParseException {
        parseRecordArray( toByteArray( buffer), array);
    }
    
    public static void parseRecordArray(byte[] buffer,
            FndAbstractArray array) throws ParseException {
        // A null array leaves buffer unread.
        if (array != null) {
        	FndTokenReader input = createTokenReader(buffer);
        	// Create a record type equal to the underlying record type, but with one array instance
        	FndAbstractRecord rec = array.newRecord();
        	// The data is parsed through a wrapper record holding one array attribute, and the
        	// resulting records are then loaded into the passed array.
        	FndRecord arrRec = createArrayView(rec);
        	arrRec.parse(input);
        	
        	// Find the array and load it
        	FndArray arr = (FndArray) arrRec.getAttribute("ARR");
        	FndAttributeInternals.load(array, FndAttributeInternals.getInternalRecords(arr));
        }
    }

    /**
     * Formats the Array into serialized data
     * Note that the Array serialization is an attribute.
     *
     * @param  array    The  array to format
     * @return The serialized data.
     * @throws ParseException If an error occurs.
     */
    public static byte[] formatRecordArray(FndAbstractArray array) throws ParseException {
        // A null array formats to an empty byte array rather than to an empty wrapper record.
        if (array != null) {
        	// Create a record type with one array that is equal to the passed arrays underlying record type
        	FndAbstractRecord rec = array.newRecord();
        	FndRecord arrRec = createArrayView(rec);
        	
        	// copy the records in the passed array to the array in the arrRec
        	FndArray arr = (FndArray) arrRec.getAttribute("ARR"); 
        	FndAttributeInternals.load(arr, FndAttributeInternals.getInternalRecords(array));

        	FndTokenWriter output = new FndTokenWriter(approximateSerializedSize(arrRec));
        	arrRec.format(output);
        	return getByteBuffer(output);
        } else {
        	return new byte[0];
        }
    }


    /**
     * Parses the bytes of the serialized array data into a List of AbstractRecords.
     *
     * @param buffer The data to parse.
     * @param record The record to use to populate the list.
     * @return A list (FndAbstractRecord) of records extracted from the buffer.
     * @throws ParseException If an error occurs.
     */    
    public static List<FndAbstractRecord> parseArrayOfRecords( String buffer, FndAbstractRecord record ) throws ParseException {
        return parseArrayOfRecords( toByteArray( buffer ), record );

    }
    
    /**
     * The record argument serves only as a template: each element is a new instance from
     * newInstance(). The buffer must end with 0x1a, otherwise getDelimiter throws EOSDELIM.
     */
    public static List<FndAbstractRecord> parseArrayOfRecords( byte[] buffer, FndAbstractRecord record ) throws ParseException {
    	
       	FndTokenReader input = createTokenReader(buffer);
    	 
    	List<FndAbstractRecord> result = new ArrayList<FndAbstractRecord>();

    	// read to IN Scope level
        char ch = input.getDelimiter();
        // If the first delimiter is not 0x1b, it is taken as the first loop delimiter.
        if (ch == '\u001b') {
        	ch = input.getDelimiter();
        }

        while (ch != '\u001a') {
        	// 0x18 introduces a version token that precedes the record.
        	if (ch == '\u0018') {
        		// Read and discard version
        		input.getToken();                			
        	}

        	// Read and discard the delimiter preceding the record
        	input.getDelimiter();

        	record = record.newInstance();

        	record.parseBuffer(input);

        	result.add(record);
        	ch = input.getDelimiter(); 
        } 	

        return result;
    }
    
    
    
    /**
     * Creates an in memory record that can be used to restore or format an array
     * it is initialized as follows
     * MODULE_NAME: copied from passed record
     * PACKAGE_NAME: copied from passed record
     * RECORD_NAME: original + "_ARRAY"
     * ENTITY_NAME: copied from passed record
     * @return a FndRecord with one FndArray
     */
    public static FndRecord createArrayView( FndAbstractRecord record ) {

    	// setup a new in memory record meta to get the array within its own record
    	FndRecordMeta arrRecMeta = new FndRecordMeta( record.getModule(), record.getMetaPackage(), record.getType() + "_ARRAY", null, record.getEntity() );
    	FndRecord arrRec  = new FndRecord( arrRecMeta );
    	
    	// need an array representing the underlying record within
    	FndArray arr = new FndArray( "ARR");
    	// Records of the array are created from the passed record, so both share its type.
    	arr.setTemplateRecord( record );
    	FndRecordInternals.add(arrRec, arr);
    	return arrRec;
    }
    
    
    private static FndTokenReader createTokenReader(byte[] buffer) throws ParseException {
        return new FndByteArrayTokenReader(buffer);
    }
    
    /**
     * Used only for the initial writer capacity. Null counts as 0 and unrecognized types fall back
     * to 1024.
     */
    private static int approximateSerializedSize( Object obj ) {
		if ( obj == null ) {
		   return 0;	
		} else if ( obj instanceof FndAbstractRecord ) {
		   return ((FndAbstractRecord)obj).serializedSize();
		} else if ( obj instanceof FndAbstractArray ) {
		   return ((FndAbstractArray)obj).serializedSize();
		} else if ( obj instanceof FndContext ) {
		   return ((FndContext)obj).serializedSize();
		} else {
		   return 1024;
		}		
	}
    
    private static byte[] getByteBuffer(FndTokenWriter output) throws ParseException {
        byte[] result = output.getByteBuffer();
        return result;
    }

}
