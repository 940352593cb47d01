/*
 * Builds string ids by concatenating hex parts: a per-process base from the local IP address plus
 * a random number, then the current date, the time of day, a cycling sequence mixed with
 * randomness, and one more random value. The base is computed once in the static initializer.
 * newId and nextSeq share the static calendar, the random source and the counter.
 */
package com.draterio.fndmob.android.system;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Class to generate unique keys
 */
public final class KeyGenerator {

   private static final Random ran = new Random();
   private static final Calendar calendar = Calendar.getInstance();
   private static String baseString;
   private static int seqNo;

   private KeyGenerator() {}

   static {
      StringBuffer sBuff = new StringBuffer(15);
      String s;
      try {
         s = InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException uhe) {
         // Use IP zero
         s = "0.0.0.0";
      }
      List<String> list = getTokens(s, '.');
      for (String element : list)
         sBuff.append(element);
      // Combine a random number with the digits of the local IP address
      baseString = Long.toHexString(ran.nextInt() + Long.parseLong(sBuff.toString()));
   }
   
   public static List<String> getTokens(String str, char sep) {
      int begIdx = 0;
      // A leading separator is skipped, so ".a.b" yields [a, b]; adjacent separators give an empty
      // token, so "a..b" yields [a, "", b].
      if (str.charAt(0) == sep) {
         begIdx = 1;
      }
      int endIdx = str.indexOf(sep, begIdx);
      List<String> arr = new ArrayList<String>();
      while (true) {
         String arg;
         if (endIdx == -1) { // Last iteration
             arg = str.substring(begIdx);
         }
         else {
             arg = str.substring(begIdx, endIdx);
         }
          arr.add(arg);
          if (endIdx==-1) {
            break;
          }
          begIdx = endIdx + 1;
          endIdx = str.indexOf(sep, begIdx);
      }
      return arr;
  }


   private static int nextSeq() {
      // Counts 1 through 256, then wraps to 0 on the next call.
      if (seqNo < 256)
         seqNo++;
      else
         seqNo = 0;
      return seqNo + ran.nextInt();
   }

   public static String newId() {
      calendar.setTime(new Date());
      // MONTH is zero-based and HOUR uses the 12-hour clock; for example, 3:07:09 gives hs 30709,
      // which is hex "77f5". Negative random values print as eight-digit unsigned hex.
      int yd = (calendar.get(Calendar.YEAR) * 10000) + (calendar.get(Calendar.MONTH) * 100) + calendar.get(Calendar.DAY_OF_MONTH);
      int hs = (calendar.get(Calendar.HOUR) * 10000) + (calendar.get(Calendar.MINUTE) * 100) + calendar.get(Calendar.SECOND);
      // Pad the base string with current date-info;
      return new StringBuffer(40).append(baseString)
            .append(Integer.toHexString(yd))
            .append(Integer.toHexString(hs))
            .append(Integer.toHexString(nextSeq()))
            .append(Integer.toHexString(ran.nextInt()))
            .toString();
   }

}
