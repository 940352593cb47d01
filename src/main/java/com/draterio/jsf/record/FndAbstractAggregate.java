/*
 * An AGGREGATE-typed attribute whose value is at most one record, falling back to a template
 * record supplied by subclasses through getTemplateRecord. internalGetRecord is the central
 * accessor: when the value is null it installs the template, connects it and marks the attribute
 * non-existent. Serialization wraps the record between ESC and SUB delimiters, and parsing reads
 * records until SUB, replacing the value with a fresh instance for each record. Assignment, copy
 * and clone duplicate the held record and connect it to the receiving aggregate.
 */
package com.draterio.jsf.record;

import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

public abstract class FndAbstractAggregate extends FndCompoundAttribute
{
   public FndAbstractAggregate()
   {
      super(FndAttributeType.AGGREGATE);
   }

   public FndAbstractAggregate(String name)
   {
      super(FndAttributeType.AGGREGATE, name);
   }

   public FndAbstractAggregate(FndAttributeMeta meta)
   {
      super(meta);
      // The meta-based superclass constructor takes no type, so the type is set to AGGREGATE
      // afterwards.
      setType(FndAttributeType.AGGREGATE);
   }

   public FndAbstractAggregate(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
   {
      super(meta, parentKeyInParent, FndAttributeType.AGGREGATE);
   }

   public boolean customQuery()
   {
      // No custom query, use default
      return false;
   }

   /**
    * A null record clears the value without connecting anything.
    */
   protected final void internalSetRecord(FndAbstractRecord rec)
   {
      internalSetValue(rec);
      if (rec != null)
         connectElement(rec);
   }

   protected final void markStateRecursively(FndRecordState recordState)
   {
      // Checking the raw value first keeps internalGetRecord from installing a template just to
      // mark its state.
      if (internalGetValue() != null)
      {
         FndAbstractRecord rec = internalGetRecord();
         if (rec != null)
         {
            rec.setState(recordState);
         }
      }
   }

   @Override
   public final void setNonExistent()
   {
      // As in markStateRecursively, the raw-value check avoids installing a template, which would
      // itself call setNonExistent.
      if (internalGetValue() != null)
      {
         FndAbstractRecord rec = internalGetRecord();
         if (rec != null)
         {
            rec.setNonExistent();
         }
      }
      super.setNonExistent();
   }

   protected final FndAbstractRecord internalGetRecord()
   {
      FndAbstractRecord rec = (FndAbstractRecord)internalGetValue();
      if (rec == null)
      {
         rec = getTemplateRecord();
         // The template may be null, in which case null is returned and the value stays unset.
         if (rec != null)
         {
            value = rec;
            connectElement(rec);
            setNonExistent();
         }
      }
      return rec;
   }

   protected abstract FndAbstractRecord getTemplateRecord();

   @Override
   protected final void formatValue(FndTokenWriter stream, boolean clear) throws ParseException
   {
      // Start-format delimiter (ESC)
      stream.write('\u001b');
      internalGetRecord().formatItem(stream);
      // End-format delimiter (SUB)
      stream.write('\u001a');
      // Dropping the value after writing means the next read falls back to the template.
      if (clear)
         value = null;
   }

   @Override
   int serializedValueSize(FndAbstractRecord.ChangedValueMode changedValueMode)
   {
      // For example, a record whose item size is 40 gives 1 + 40 + 1 = 42.
      int serializedValueSize = 0;

      // Start-format character
      serializedValueSize += 1;

      serializedValueSize += internalGetRecord().serializedItemSize(changedValueMode);

      // End-format character
      serializedValueSize += 1;

      return serializedValueSize;
   }

   @Override
   protected final void parseBuffer(FndTokenReader stream) throws ParseException
   {
      char tokenDelimiter = stream.getDelimiter();

      // Skip the start-format delimiter (ESC)
      if (tokenDelimiter == '\u001b')
         tokenDelimiter = stream.getDelimiter();

      // Read records until the end-format delimiter (SUB)
      while (tokenDelimiter != '\u001a')
      {
         FndAbstractRecord rec = internalGetRecord();
         // Record with name? (CAN)
         if (tokenDelimiter == '\u0018')
         {
            // Qualified names are ignored, first needs
            // to be the associated record.
            stream.getToken();
         }
         FndAbstractRecord newRec;
         // Create a new instance
         if (rec != null)
            newRec = rec.newInstance();
         else
            newRec = new FndRecord("NONAME");

         // Let this record be a query record
         newRec.setState(FndRecordState.QUERY_RECORD);

         // Connect, parse and add
         connectElement(newRec);

         newRec.parse(stream);

         // Set the associated instance and move to next
         value = newRec;

         set();
         setExistent();

         tokenDelimiter = stream.getDelimiter();
      }
   }

   @Override
   protected final void assign(FndAttribute attr) throws SystemException
   {
      if (!(attr instanceof FndAbstractAggregate))
         throw new SystemException("AGGASSIGN:Could not assign &1 to &2 since &1 is not an aggregate.", attr.getName(), getName());

      try
      {
         FndAbstractAggregate aggr = (FndAbstractAggregate)attr;

         // Clone if not null
         if (!attr.exist() || attr.isNull())
            return;

         internalSetRecord((FndAbstractRecord)aggr.internalGetRecord().clone());
      }

      // Won't happen
      catch (CloneNotSupportedException e)
      {
         throw new SystemException("AGGASSIGNCLONE:Could not assign &1 to &2.", attr.getName(), getName());
      }
   }

   @Override
   protected final void copy(FndAttribute dest, boolean reparent) throws CloneNotSupportedException, SystemException
   {
      super.copy(dest, reparent);

      FndAbstractAggregate destAggr = (FndAbstractAggregate)dest;
      // Do not clone null-records
      if (!isNull())
      {
         FndAbstractRecord rec = destAggr.internalGetRecord();

         // If the destination holds a view that is not an instance of its template's class, the
         // contents are transformed into the template and the template is installed instead.
         if (rec instanceof FndView)
         {

            FndView view = (FndView)rec;

            FndAbstractRecord newRec = destAggr.getTemplateRecord();

            // Check so the template structure is compatible
            if (newRec != null && !newRec.getClass().isInstance(rec))
            {
               // Transform contents
               view.transformView((FndView)newRec);

               rec = newRec;

               destAggr.internalSetRecord(rec);
            }
         }
         destAggr.connectElement(rec);
      }
   }

   @Override
   protected final Object cloneValue() throws CloneNotSupportedException
   {
      // A null aggregate clones to a null value rather than to a template.
      return isNull() == false ? ((FndAbstractRecord)internalGetRecord()).clone() : null;
   }

   // Clone the object
   @Override
   public final Object clone() throws CloneNotSupportedException
   {
      FndAbstractAggregate obj = (FndAbstractAggregate)super.clone();
      if (!isNull())
      {
         // The copied record is connected to the new aggregate obj rather than to this one.
         FndAbstractRecord rec = obj.internalGetRecord();
         if (rec != null)
            obj.connectElement(rec);
      }

      return obj;
   }

   @Override
   protected abstract FndAttribute newAttribute(FndAttributeMeta meta);
}
