package com.draterio.jsf.internal;

import com.draterio.jsf.record.FndAbstractRecord;
import com.draterio.jsf.record.FndAttribute;
import com.draterio.jsf.record.FndInternals;

import java.util.List;

/**
 * Same forwarding pattern for record-level operations. Its internals field is separate from the
 * one in FndAttributeInternals and must be set through this class's own setFndInternals.
 */
public final class FndRecordInternals
{
   // Force loading and initialization of the FndInternals class
   static
   {
      // Class.forName with initialize set to true runs FndInternals' static initialization before
      // any method of this class can be called.
      Class<FndInternals> fndInternalsClass = FndInternals.class;
      try
      {
         Class.forName(fndInternalsClass.getName(), true, fndInternalsClass.getClassLoader());
      }
      catch (ClassNotFoundException e)
      {
         // A missing class is only printed, not rethrown. Initialization of this class still
         // completes, and internals stays null until setFndInternals is called.
         e.printStackTrace();
      }
   }
   // Internal implementation
   private static FndInternals internals;

   /**
    * Sets the internal implementation object that the methods of this class delegate to.
    * @param fndInternals Internal implementation object that implements the <link>FndInternals</link> interface.
    */
   public static void setFndInternals(FndInternals fndInternals)
   {
      internals = fndInternals;
   }

   /** Private constructor to indicate that no instances of this class is needed. */
   private FndRecordInternals()
   {}

   // =========================================================================
   // ========= Implementation of methods delegated to FndInternals ========
   // =========================================================================
   public static boolean add(FndAbstractRecord record, FndAttribute attribute)
   {
      return internals.add(record, attribute);
   }

   public static Object getAttributeValue(FndAbstractRecord record, String attributeName)
   {
      return internals.getAttributeValue(record, attributeName);
   }

   public static int getAttributeIndex(FndAbstractRecord record, String attributeName)
   {
      return internals.getAttributeIndex(record, attributeName);
   }

   public static boolean addRecord(FndAbstractRecord record, FndAbstractRecord recordToAdd)
   {
      return internals.addRecord(record, recordToAdd);
   }

   public static void remove(FndAbstractRecord record, FndAttribute attribute)
   {
      internals.remove(record, attribute);
   }

   public static List<FndAbstractRecord> getRecords(FndAbstractRecord record)
   {
      return internals.getRecords(record);
   }

   public static String getIdentity(FndAbstractRecord record)
   {
      return internals.getIdentity(record);
   }

   public static void setIdentity(FndAbstractRecord record, String identity)
   {
      internals.setIdentity(record, identity);
   }

   public static void setImporting(FndAbstractRecord record, boolean importing)
   {
      internals.setImporting(record, importing);
   }
   // =========================================================================
   // ========= End of methods delegated ==================
   // =========================================================================
}
