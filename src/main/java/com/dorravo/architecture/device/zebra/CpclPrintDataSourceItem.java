/*
 * Holds print data as a string, a stream or raw bytes; the setters and the SetSource overloads
 * write the same fields. The first getByteData call made while no bytes are held encodes the
 * string as UTF-8 and caches the result. Later string changes therefore do not alter the bytes. If
 * encoding throws, it returns whatever bytes were already held.
 */
package com.dorravo.architecture.device.zebra;

import java.io.InputStream;

public class CpclPrintDataSourceItem 
 {
	  private byte[] byteData;
      public String getStr() {
          return str;
      }
      public void setStr(String value) {
          str = value;
      }
      public InputStream getStream() {
          return stream;
      }
      public void setStream(InputStream value) {
          stream = value;
      }
      public byte[] getByteData()  {
          byte[] returnValue;

          try
          {
              if (byteData == null && str != null)
              {
                  int dataLength = str.length();
                  byteData = new byte[dataLength];
                  char[] strData = new char[dataLength];

                  byte[] data = toByteArray(str.toCharArray(), "UTF-8");
                  byteData = data;

              }
              returnValue = byteData;
          } catch (Exception e){
              returnValue = byteData;
          }

          return returnValue;
      }
      
      /**
       * Throws if the charset name is not supported; getByteData catches that.
       */
      public static byte[] toByteArray(char[] carr, String charset) throws Exception {
    	  return (new String(carr)).getBytes(charset);
      }

      public void setByteData(byte[] value) {
          byteData = value;
      }

      private String str;

      private InputStream stream;

      public void SetSource(String value)
      {
          str = value;
      }

      public void SetSource(InputStream value)
      {
          stream = value;
      }

      public void SetSource(byte[] value)
      {
          byteData = value;
      }
      
 }
