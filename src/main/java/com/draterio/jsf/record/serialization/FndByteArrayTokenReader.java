/*
 * Reads serialized record tokens straight from a byte array by moving a position index through it.
 * Callers alternate getDelimiter, which consumes one control byte in the range 14 to 28, with a
 * token method that reads the data after it. getToken stops at the next delimiter without
 * consuming it. The binary and length-prefixed readers take their sizes from prefixes instead of
 * scanning for a delimiter.
 */
package com.draterio.jsf.record.serialization;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.buffer.BufferUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Token reader reading from a byte array.
 */
final public class FndByteArrayTokenReader extends FndTokenReader {
	
    private byte[] buf;
    private int    len;
    /**
     * Index of the next unread byte in buf; every read method advances it and checks it against
     * len.
     */
    private int    pos;

    public FndByteArrayTokenReader(byte[] buf) {
        super(new ByteArrayInputStream(buf));
        this.buf = buf;
        this.len = buf.length;
        this.pos = 0;
    }

    public char getDelimiter() throws ParseException {
        if (pos >= len) {
            throw new ParseException("EOSDELIM: Expecting delimiter but found end-of-stream");
        }
        byte ch = (byte) buf[pos++];
        
        if ( !isDelimiter( ch ) ) {
            throw new ParseException("NODELIM: Expecting delimiter but found character code " + ch);
        }

        return (char)ch;
    }

    /**
     * Scans to the first delimiter byte and decodes the bytes before it as UTF-8, leaving pos on
     * that delimiter. Example: bytes 65, 66, 30 return a two-character string with pos at index 2.
     * If no delimiter follows, EOSTOKEN is thrown.
     */
    public String getToken() throws ParseException {
        int endPos = pos;
        
        String retVal = null;
        
        for (int i = pos; i < len; i++) {
            if ( isDelimiter( buf[i] ) ) {
                try {
                    retVal = new String(buf, pos, endPos - pos, "UTF-8");
                    pos = endPos;
                    return retVal;
                }
                catch (UnsupportedEncodingException ex) {
                    throw new ParseException(ex, ex.toString() );
                }
            } else {
                endPos++;
            }
        }
        throw new ParseException("EOSTOKEN: Expecting token but found end-of-stream");
    }

    public byte[] getBinaryToken() throws ParseException {
        byte[] data;
        if (pos >= len) {
            throw new ParseException("EOSBINTOKEN: Expecting binary token but found end-of-stream");
        }
        // A leading byte 33 selects raw data with a 4-byte length; any other byte means a
        // delimited token decoded by FndUtil.fromBase64Text.
        if (buf[pos] == 33) {
            // read 4-byte unsigned length prefixed data
            pos++;
            int bytes = getBinaryLengthPrefix();
            // A length with its top bit set comes back negative from toInt and is rejected here,
            // as is any length longer than the bytes that remain.
            if (bytes < 0 || (len - pos) < bytes) {
                throw new ParseException("EOSBINDATA: Expecting length prefixed token data but found end-of-stream");
            }
            data = new byte[bytes];
            System.arraycopy(buf, pos, data, 0, bytes);
            pos += bytes;
        } else {
            // read ASCII encoded data (to be decoded using BASE64)
            try {
              String encData = getToken();
              data = FndUtil.fromBase64Text(encData);
            }
            catch (IOException ex) {
                throw new ParseException(ex, "BASE64ERROR: Error while decoding BASE64 data: &1", ex.getMessage());
            }
        }
        return data;
    }

    public String getLPStringToken() throws ParseException {
        if (pos >= len) {
            throw new ParseException("EOSBINTOKEN: Expecting binary token but found end-of-stream");
        }
        try {
            // The prefix is read at pos, and pos then moves past it by the size
            // BufferUtil.getPrefixSize reports for that value.
            int bytes = getStringLengthPrefix();
            if ((len - pos) < bytes) {
                throw new ParseException("EOSLPSTRDATA: Expecting length prefixed token data but found end-of-stream");
            }
            String data = new String(buf, pos, bytes, "UTF-8");
            pos += bytes;
            return data;
        }
        catch (UnsupportedEncodingException ex) {
            throw new ParseException(ex, ex.getMessage());
        }
    }

    private int getStringLengthPrefix() {
        int prefixVal = BufferUtil.readLengthPrefix(buf, pos);
        pos += BufferUtil.getPrefixSize(prefixVal);
        return prefixVal;
    }

    private int getBinaryLengthPrefix() throws ParseException {
        if ((len - pos) < 4) {
            throw new ParseException("EOSLPLEN: Expecting length prefixed token length but found end-of-stream");
        }
        int retVal = toInt(buf, pos);
        pos += 4;
        return retVal;
    }

	/**
	 * Bytes are signed, so every byte of 0x80 or above, as in multi-byte UTF-8 sequences, is
	 * negative and never counts as a delimiter.
	 */
	private boolean isDelimiter( byte ch ) {
		// delimiters are the control characters 0x0E to 0x1C
		boolean result = true;
        switch ( ch ) {
        	case 14:
        	case 15:
        	case 16:
        	case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            	break;
        	default:
        		result = false;
        }
        return result;
	}

	/**
	 * Reads four bytes big-endian; for example 0, 0, 1, 2 give 258.
	 */
	private static int toInt( byte[] bytes, int index ) {
    	return ((bytes[index + 0]&0xFF)<<24) + ((bytes[index + 1]&0xFF)<<16) + ((bytes[index + 2]&0xFF)<<8) + (bytes[index + 3]&0xFF);
    }
    


}
