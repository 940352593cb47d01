package com.draterio.jsf.record;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;

/**
 * Generates universally unique IDs of object instances. The IDs are time based (version 1)
 * or random (version 4) UUIDs. See the UUID class for a description of the format.
 */
public final class FndKeyGen {

   /**
    * This is a static utility, so the constructor is private.
    */
   private FndKeyGen() {
   }


   /**
    * Generates a new time based key and returns it as a String.
    */
   public static String newId() {
      return UUID.timeBasedUUID().toString();
   }


   /**
    * Generates a new random key and returns it as a String.
    */
   public static String newRandomId() {
      return UUID.randomUUID().toString();
   }


   /**
    * Test program that prints sample ids of the given version and measures the time
    * taken to generate the given number of ids.
    */
   public static void main(String[] arg) throws Exception {
      // The first argument picks the version; 1 means time based and any other number means
      // random. The second argument is the number of ids to time.
      if (arg.length == 2) {
         int version = Integer.parseInt(arg[0]);
         long t0 = System.currentTimeMillis();
         int i;
         // Thirty sample ids are printed first; their cost counts toward the total time but not
         // the timed loop.
         for (i=0; i<30; i++) {
            UUID u;
            if (version == 1) {
               u = UUID.timeBasedUUID(); 
            } else {
               u = UUID.randomUUID(); 
            }
            String id =  u.toString();
            if (u.version() == 1) {
               System.out.println(id + " version=" + u.version() + " variant=" + u.variant() + " timestamp=" + u.timestamp() + " clockSequence=" + u.clockSequence() + " node=" + u.node());
            } else {
               System.out.println(id + " version=" + u.version());
            }
         }

         int count = Integer.parseInt(arg[1]);
         long t1 = System.currentTimeMillis();
         for (i=0; i<count; i++) {
            if (version == 1) {
               newId(); 
            } else {
               newRandomId(); 
            }
         }
         long t2 = System.currentTimeMillis();
         System.out.println("   Time: " + (t2 - t1));
         System.out.println("   Total time: " + (t2 - t0));
      } else {
         System.out.println("Usage:");
         System.out.println("   java FndKeyGen 1|4 <count>");
      }
   }


   /**
    * The class that generates the key.
    */
   private static final class UUID {

      /**
       * This is created lazily. Two threads may each build a generator; the last write wins, and
       * either one works.
       */
      private static volatile SecureRandom numberGenerator = null;

      // The timestamp counter. Synchronized in newTime() method.
      private static long lastTime = Long.MIN_VALUE;

      // This is the clock sequence and node in one long. Randomly generated at startup and not changed for the lifetime of the process.
      private static long clockSeqAndNode = initClockSeqAndNode();

      private final long mostSigBits;

      private final long leastSigBits;



      /**
       * Packs the first 16 bytes big-endian, bytes 0-7 into the high long and 8-15 into the low
       * long. The array must hold at least 16 bytes.
       */
      private UUID(byte[] data) {
         long msb = 0;
         long lsb = 0;
         int i;
         for (i=0; i<8; i++)
            msb = (msb << 8) | (data[i] & 0xff);
         for (i=8; i<16; i++) 
            lsb = (lsb << 8) | (data[i] & 0xff);
         this.mostSigBits = msb;
         this.leastSigBits = lsb;
      }


      private UUID(long mostSigBits, long leastSigBits) {
         this.mostSigBits = mostSigBits;
         this.leastSigBits = leastSigBits;
      }


      public String toString() {
         // The output is the 8-4-4-4-12 hex layout. digits() masks each part, so sign bits from
         // the arithmetic shifts never show.
         return digits(mostSigBits >> 32, 8) + "-" +
         digits(mostSigBits >> 16, 4) + "-" +
         digits(mostSigBits, 4) + "-" +
         digits(leastSigBits >> 48, 4) + "-" +
         digits(leastSigBits, 12);
      }


      // Returns val represented by the specified number of hex digits.
      private static String digits(long val, int digits) {
         // For 4 digits, hi = 0x10000. With val = 0x2A, the hex is "1002a", and dropping the
         // leading 1 keeps the zeros, giving "002a".
         long hi = 1L << (digits * 4);
         return Long.toHexString(hi | (val & (hi - 1))).substring(1);
      }


      /**
       * The version number associated with this UUID. The version
       * number describes how this UUID was generated.
       *
       * The version number has the following meaning:
       * <ul>
       * <li>1    Time-based UUID
       * <li>4    Randomly generated UUID
       * </ul>
       */
      public int version() {
         // The version nibble is bits 12-15 of the high long, set by randomUUID() or newTime().
         return (int)((mostSigBits >> 12) & 0x0f);
      }

      /**
       * The variant number associated with this UUID. The variant number 
       * describes the layout of the UUID.
       *
       * The variant number has the following meaning:
       * <ul>
       * <li>0    Reserved for NCS backward compatibility
       * <li>2    The Leach-Salz variant
       * <li>6    Reserved, Microsoft backward compatibility
       * <li>7    Reserved for future definition
       * </ul> 
       */
      public int variant() {
         int variant;
         // The unsigned shifts read the top one, two or three bits of the low long.
         if ((leastSigBits >>> 63) == 0)
            variant = 0;
         else if ((leastSigBits >>> 62) == 2)
            variant = 2;
         else
            variant = (int)(leastSigBits >>> 61);
         return variant;
      }


      /**
       * The timestamp value associated with this UUID. The 60 bit timestamp value is constructed from the time_low,
       * time_mid and time_hi fields of this UUID. The resulting timestamp is measured in
       * 100-nanosecond units since midnight, October 15, 1582 UTC.
       * The timestamp value is only meaningful in a time-based UUID.
       */
      public long timestamp() {
         if (version() != 1) {
            throw new UnsupportedOperationException("Not a time-based UUID");
         }
         
         // This reverses the layout built by newTime(). time_hi (low 12 bits) goes to bits 48-59,
         // time_mid to 32-47, and time_low from the top 32 bits. The unsigned shift keeps sign
         // bits out.
         long result = (mostSigBits & 0xFFFL) << 48;
         result |= ((mostSigBits >> 16) & 0xFFFFL) << 32;
         return result | (mostSigBits >>> 32);
      }


      public int clockSequence() {
         if (version() != 1)
            throw new UnsupportedOperationException("Not a time-based UUID");
         // The clock sequence is the 14 bits at positions 48-61 of the low long.
         return (int)((leastSigBits & 0x3FFF000000000000L) >>> 48);
      }


      public long node() {
         if (version() != 1)
            throw new UnsupportedOperationException("Not a time-based UUID");
         return leastSigBits & 0xFFFFFFFFFFFFL;
      }


      /**
       * Obtains a random (version 4) UUID.
       * 
       * @return a random UUID
       */
      public static UUID randomUUID() {
         SecureRandom ng = numberGenerator;
         if (ng == null) {
            try {
               // If the named provider or algorithm is missing, any failure falls back to the
               // default SecureRandom.
               ng = SecureRandom.getInstance("SHA1PRNG", "SUN");
               numberGenerator = ng;
            } catch (Exception e) {
               ng = new SecureRandom();
               numberGenerator = ng;
            }
         }
         
         byte[] randomBytes = new byte[16];
         ng.nextBytes(randomBytes);
         // Byte 6 holds the version nibble and byte 8 the variant bits; all other bits stay
         // random.
         randomBytes[6]  &= 0x0f;  /* clear version        */
         randomBytes[6]  |= 0x40;  /* set to version 4     */
         randomBytes[8]  &= 0x3f;  /* clear variant        */
         randomBytes[8]  |= 0x80;  /* set to IETF variant  */
         return new UUID(randomBytes);
      }


      /**
       * Time based UUID. This is the current time plus a fixed clock sequence and node for this process.
       */
      public static UUID timeBasedUUID() {
         // Only the time part changes between calls; the clock sequence and node are fixed for the
         // process.
         final UUID uuid = new UUID(newTime(), clockSeqAndNode);
         return uuid;
      }


      /**
       * Builds the clock sequence and node from an MD5 hash of host and system information
       * and a random clock sequence.
       */
      private static long initClockSeqAndNode() {      
         final StringBuilder randInfo = new StringBuilder();
         
         // The time, host name, an identity hash code and all system property values are mixed to
         // seed the node.
         randInfo.append(System.currentTimeMillis());
         try {
            final InetAddress address = InetAddress.getLocalHost();
            randInfo.append(address.getHostName());
         } catch (UnknownHostException e) {
            randInfo.append("Host Unknown");
         }
         randInfo.append(new Object().hashCode());
         
         final Collection<Object> info = System.getProperties().values();
         for (Iterator<Object> it = info.iterator(); it.hasNext();) {
            randInfo.append(it.next());
         }

         MessageDigest md5;
         try {
            md5 = MessageDigest.getInstance("MD5");
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
         }
         md5.update(randInfo.toString().getBytes());
         byte[] seed = md5.digest();
         
         // The node is the low six bytes, taken from the hash
         byte[] raw = new byte[8];
         // Bytes 0-1 stay zero for the clock sequence. The six hash bytes fill the 48-bit node in
         // bytes 2-7.
         System.arraycopy(seed, 0, raw, 2, 6);
         raw[2] |= 0x80; // set the high bit of the node's first byte
         
         long id = 0;
         for (int i = 0; i < 8; i++)
            id = (id << 8) | (raw[i] & 0xff);
         // Math.random() * 16383.0 yields 0 to 16382, which fits the 14-bit clock sequence at bits
         // 48-61.
         return id | 0x8000000000000000L | (((long)(Math.random() * 16383.0)) << 48);
      }

      
      // Returns the next timestamp in 100-nanosecond units since October 15, 1582,
      // laid out as time low, time mid and time hi with version 1
      private synchronized static long newTime() {
         // Milliseconds times 10000 gives 100-nanosecond units. The constant moves the count from
         // the 1970 epoch to October 15, 1582.
         long timeMillis = (System.currentTimeMillis() * 10000) + 0x01B21DD213814000L;
         long time;
         // When the clock has not advanced, the counter is bumped by one. Two calls in the same
         // millisecond give T and T+1, so ids stay distinct within the process.
         if (timeMillis > lastTime) {
            lastTime = timeMillis;
         } else {
            timeMillis = ++lastTime;
         }
         
         // time low
         time = timeMillis << 32;
         
         // time mid
         time |= (timeMillis & 0xFFFF00000000L) >> 16;
         
         // time hi and version
         time |= 0x1000 | ((timeMillis >> 48) & 0xFFF); // version 1

       return time;
      }
   }
}
