package com.draterio.jsf.record;

import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsRuntimeException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.record.serialization.FndRecordArraySerialization;
import com.draterio.jsf.record.serialization.FndRecordFormat;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base class for arrays of records.
 *
 */
public abstract class FndAbstractArray
    extends FndCompoundAttribute
    implements FndRecordArraySerialization
{
    private List<FndAbstractRecord> records = new ArrayList<FndAbstractRecord>();
    
   /**
    * The template record is used to create new instances of the records
    * added to this array, so that the actual record subclass is created.
    */
    private FndAbstractRecord templateRecord = null;
    
    
    /** Creates a new instance of FndAbstractArray */
    public FndAbstractArray()
    {
        super(FndAttributeType.ARRAY);
    }
    
    public FndAbstractArray(FndAttributeMeta meta)
    {
        super(meta);
        setType(FndAttributeType.ARRAY);
    }
    
    public FndAbstractArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
    {
        super(meta, parentKeyInParent, FndAttributeType.ARRAY);
    }
    
    public FndAbstractArray(String name)
    {
        super(FndAttributeType.ARRAY, name);
    }

    @Override
    protected abstract FndAttribute newAttribute(FndAttributeMeta meta);
    
    
    /**
     * Sets the template used to create new records added to this array
     */
    public final void setTemplateRecord(FndAbstractRecord record) {
        templateRecord = record;
    }

    /**
     * Returns the template used to create new records added to this array
     */
    public final FndAbstractRecord getTemplateRecord() {
		return templateRecord;
	}

	/**
     * Removes all records and marks the attribute value as null.
     */
    @Override
	public final void setNull()
    {
        // Records are disconnected from this container before the list is emptied.
        disconnectElementsFromContainer();
        records.clear();
        internalSetValue(null);
    }

    /**
     * Marks this array as nonexistent
     */
    @Override
	public final void setNonExistent()
    {
        disconnectElementsFromContainer();
        records.clear();
        unset();
        super.setNonExistent();
    }
    
    /**
     * Returns <code>true</code> if value is null, <code>false</code> otherwise.
     */
    @Override
	public final boolean isNull()
    {
        // An empty array counts as null, whatever value was set.
        return records.size() < 1;
    }
    
    /**
     * Returns true.
     */
    @Override
    public final boolean isVector() {
        return true;
    }
    
    /**
     * Removes all values from an attribute.
     */
    @Override
    public final void clear()
    {
        records.clear();
        
        super.clear();      
    }

    protected final boolean internalAdd(FndAbstractRecord obj)
    {
        return internalAdd(obj, true);
    }
    
    protected final boolean internalAdd(FndAbstractRecord obj, boolean setDirty)
    {
        // Every add marks the array existent and set. Only dirty marking is optional.
        connectElement(obj);
    	records.add(obj);
        
    	if(setDirty)
    		setDirty();
    	
        setExistent();
        set();
        
        return true;
    }
    
    protected final void internalAdd(int index, FndAbstractRecord obj)
    {
        records.add(index, obj);
        connectElement(obj);
        
        setDirty();
        setExistent();
        set();
    }
    
    protected final void internalAdd(FndAbstractArray array)
    {
        for(int i = 0; i < array.size(); i++)
            internalAdd(array.internalGet(i));
    }
    
    protected final boolean internalContains(FndAbstractRecord field)
    {
        return records.contains(field);
    }

    protected final boolean internalEquals(FndAbstractRecord obj)
    {
        return records.equals(obj);
    }
    
    @Override
    public final int hashCode()
    {
    	return records.hashCode();
    }

    protected final FndAbstractRecord internalFirstElement()
    {
        // On an empty array this throws IndexOutOfBoundsException unwrapped, not the ARRAYINDEX
        // error of internalGet.
        return records.get(0);
    }
    
    protected final FndAbstractRecord internalGet(int index)
    {
        try
        {
            return records.get(index);
        }
        catch(IndexOutOfBoundsException ex)
        {
            // Index errors are rethrown with the index, the current size and the attribute path.
            throw new IfsRuntimeException(ex, "ARRAYINDEX: Index &1 out of range 0 .. &2 in array &3",
                String.valueOf(index), String.valueOf(records.size()), getPath());
        }
    }
    
    protected final int internalIndexOf(FndAbstractRecord field)
    {
        return records.indexOf(field);
    }
    
    protected final FndAbstractRecord internalLastElement()
    {
        // On an empty array this throws IndexOutOfBoundsException.
        return records.get(records.size()-1);
    }
    
    protected final int internalLastIndexOf(FndAbstractRecord field)
    {
        return records.lastIndexOf(field);
    }

    protected final FndAbstractRecord internalRemove(int index)
    {
        // Removing does not mark the array dirty.
        FndAbstractRecord removedObj = records.remove(index);
        disconnectElement(removedObj);
        
        return removedObj;
    }
    
    protected final FndAbstractRecord internalSet(int index, FndAbstractRecord field)
    {
        connectElement(field);
        setDirty();
        set();
        
        // Returns the record previously at index.
        return records.set(index, field);
    }
    
    /**
     * Resets attribute array. After this method has been called,
     * the attribute will be null, non-existent and unset.
     */
    public final void reset()
    {
        disconnectElementsFromContainer();
        // A fresh list replaces the old one instead of clearing it, so a list shared through
        // assign() or getInternalRecords() keeps its contents.
        records = new ArrayList<FndAbstractRecord>();
        
        setNonExistent();
        unset();
    }   
    
    protected final List<FndAbstractRecord> getInternalRecords()
    {
        return records;
    }
    
    protected final void load(List<FndAbstractRecord> values)
    {
    	disconnectElementsFromContainer();
    	// The given list is used as is, not copied. An empty list leaves the existence, query and
    	// set flags as they were.
    	records = values;
    	
    	if(values != null && values.size() > 0)
    	{
            for(int i = 0; i < values.size(); i++)
    		{
                connectElement(internalGet(i));
    		}
    		
    		setExistent();
            setQuery(false);
            set();
    	}
    }
    
    public final int size()
    {
        return records.size();
    }
    
    @Override
    public final int getLength()
    {
        return size();
    }
    
    @Override
    protected final void formatValue(FndTokenWriter stream, boolean cleanUp) throws ParseException
    {
        // The array start delimiter, matching the one parseBuffer skips and the 2 counted in
        // serializedValueSize.
        stream.write('\u001b');
        
        for(int i = 0; i < records.size(); i++)
        {
            FndAbstractRecord rec = records.get(i);
            rec.formatItem(stream);
            
            if(cleanUp) {
            	// prevent retaining references in array
            	// will allow gc to clean up records
            	records.set(i, null);
            }
        }
        
        // The end delimiter, which stops the parse loop in parseBuffer.
        stream.write('\u001a');

        if(cleanUp) {
            records = null;	
            templateRecord = null;
        }
    }
    
    @Override
    int serializedValueSize(FndAbstractRecord.ChangedValueMode valueMode) 
    {
        final int MIN_BUFFER_SIZE = 2; // array start and end delimiters
        int neededCapacity = MIN_BUFFER_SIZE;
        int records = size();
        for (int recendx = 0; recendx < records; recendx++) {
            FndAbstractRecord fndrecord = (FndAbstractRecord)internalGet(recendx);
            neededCapacity += fndrecord.serializedItemSize(valueMode);
        }
        return neededCapacity;
    } 
    
    public final int serializedSize() {
        FndAbstractRecord parentRec = getParentRecord();
        FndContext.getCurrentContext();
        return super.serializedSize(FndAbstractRecord.getChangedValueMode(parentRec));
    }
 

    
    public final void sort(String orderBy)
    {
        // An empty array returns before the order-by clause is parsed.
        if(records.size() == 0)
            return;
        
        // Each record gets a sort key built from the parsed order-by fields and a
        // tertiary-strength collator for the current language. The keys are cleared again after
        // sorting.
        FndSort.OrderBy orderByFields = FndSort.parseOrderByClause(orderBy);
        Collator collator = FndSort.getCollator(FndContext.getCurrentLanguage());
        collator.setStrength(Collator.TERTIARY);

        for(int i=0; i < records.size(); i++)
        {
            FndAbstractRecord rec = (FndAbstractRecord)records.get(i);
            FndSortKey sortKey = new FndSortKey(rec, orderByFields, collator);
            rec.setSortKey(sortKey);
        }
        
        FndRecordComparator comparator = new FndRecordComparator();
        Collections.sort(records, comparator);
        
        // Clean up to save memory
        for(int i=0; i < records.size(); i++)
            records.get(i).setSortKey(null);
    }
    
    public final void sort(FndSortField[] arrayOrderBy) throws SystemException
    {
        // The clause is built from the first record, so an empty array must return first or
        // internalGet(0) would throw.
        if(records.size() == 0)
            return;
        
        FndAbstractRecord first = internalGet(0);
        
        String orderByStr = FndSort.formatOrderByClause(first, arrayOrderBy);
        sort(orderByStr);
    }
    
    public final void sortOnAttribute(FndAttribute field)
    {
        sortOnAttribute(field.getName());
    }
    
    public final void sortOnAttribute(String attributeName)
    {
        FndRecordComparator comp = new FndRecordComparator(attributeName);
        Collections.sort(records, comp);
    }
    
    /**
     * Performs sort on attribute
     * with possibility to reverse order
     * @param field Attribute to sort on
     * @param descending true if descending sort order, false (default) if ascending
     */
    public final void sortOnAttribute(FndAttribute field, boolean descending)
    {
    	sortOnAttribute(field.getName());
    	// The sort is ascending, then reversed. Collections.sort is stable, so records with equal
    	// values end up in reverse of their original order.
    	if(descending)
            Collections.reverse(records);
    }

    /**
     * Performs sort on attribute
     * with possibility to reverse order
     * @param attributeName Name of attribute to use for sort algorithm
     * @param descending true if descending sort order, false (default) if ascending
     */
    public final void sortOnAttribute(String attributeName, boolean descending)
    {
    	sortOnAttribute(attributeName);
    	if(descending)
            Collections.reverse(records);
    }
    
    /**
     * Sorts the records in the array using another sort algorithm than the standard one.
     * See java.util.Collections.sort().
     */
    public final void sort(Comparator<FndAbstractRecord> comparator)
    {
        Collections.sort(records, comparator);
    }
    
    /**
     * Sorts the records in this array based on their states rather than any attribute values.
     * No guarantees are given as to how the records will be sorted within each state group.
     */
    public final void sortOnState()
    {
        StateComparator comp = new StateComparator();
        Collections.sort(records, comp);
    }

    
    private class StateComparator
        implements Comparator<FndAbstractRecord> 
    {
        @Override
        public int compare(FndAbstractRecord o1, FndAbstractRecord o2)
        {
            FndRecordState state1 = o1.getState();
            FndRecordState state2 = o2.getState();
            
            // records without state are treated as query records
            if (state1 == null)
            	state1 = FndRecordState.QUERY_RECORD;

            if (state2 == null)
            	state2 = FndRecordState.QUERY_RECORD;
            
            // Equal states compare as 0. Otherwise the order follows lessThan.
            return state1.equals(state2) 
            ? 0 
            : state1.lessThan(state2) ? -1 : 1;
        }        
    }
    
    
    /**
     * Returns a new instance of the record once added to this array
     */
    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
    	FndAbstractRecord rec;
    	
    	// use the template to create a new instance if available,
    	// otherwise create a new FndRecord from the stream
    	
    	if (templateRecord != null) {
    		// A template copy is parsed from the stream. Without a template, FndRecord reads the
    		// stream in its constructor.
    		rec = templateRecord.newInstance();
            rec.parse(stream);		
    	} else {
    		rec = new FndRecord(stream);
    	}
    	
        return rec;
    }
    
    /**
     * Returns a new instance of the record once added to this array
     */
    public FndAbstractRecord newRecord() {
    	return templateRecord != null ? templateRecord.newInstance() : new FndRecord();
    }

    /**
     * Generic parsing method for arrays
     */
    @Override
    protected final void parseBuffer(FndTokenReader stream) throws ParseException
    {
        FndAbstractRecord rec;
        set();
        
        // A leading start delimiter is optional and skipped. Parsing stops at the end delimiter.
        char delim = stream.getDelimiter();
        
        if(delim == '\u001b')
            delim = stream.getDelimiter();
        
        while(delim != '\u001a')
        {
            if(delim == '\u0018')
                stream.getToken();              // Skip token
            
            rec = newRecord();
            // Parsed records start as query records and are connected before parsing. They are
            // appended directly, so the array is not marked dirty.
            rec.setState(FndRecordState.QUERY_RECORD);
            connectElement(rec);
            rec.parse(stream);
            records.add(rec);
            
            delim = stream.getDelimiter();
        }
    }
    
    
    // FndRecordArraySerialization implementation...
    
    @Override
    public final void parseRecordArray(FndTokenReader stream) throws ParseException {
        parseBuffer(stream);
    }
    
    @Override
    public final void formatRecordArray(FndTokenWriter stream) throws ParseException {
        FndContext ctx = FndContext.getCurrentContext();
        // Serializing for the client also cleans up, so the array is unusable after formatting in
        // that case.
        formatValue(stream, ctx.getSerializationTarget() == FndRecordFormat.CLIENT);
    }


    
    public final void assign(FndAbstractArray array)
    {
        disconnectElementsFromContainer();
        // The list itself is taken over, not copied, so this array and the source hold the same
        // list and see each other's later adds and removes. The records are connected to this
        // array.
        records = array.getInternalRecords();

        for(int i = 0; i < records.size(); i++)
            connectElement(internalGet(i));

        setDirty();
        setExistent();
        set();  
    }

    protected final void assign(FndAbstractArray array, boolean clone) throws SystemException
    {
        try
        {
            if(!clone)
            {
                disconnectElementsFromContainer();
                records = array.getInternalRecords();

                for(int i = 0; i < records.size(); i++)
                    connectElement(internalGet(i));

                setDirty();
                setExistent();
                set();
            }
            else
            {
                reset();

                for(int i = 0; i < array.records.size(); i++)
                {
                    FndAbstractRecord rec = (FndAbstractRecord) array.internalGet(i).clone();
                    internalAdd(rec);
                }
            }
        }
        catch(CloneNotSupportedException e)
        {
            throw new SystemException("ARRASSIGNCLONE:Could not assign &1 to &2.", array.getName(), getName());
        }
    }
    
    @Override
    protected final void assign(FndAttribute field) throws SystemException
    {
        if(!(field instanceof FndAbstractArray))
            throw new SystemException("ARRASSIGN:Can not assign &1 to &2 since &1 is not an array.",
                                      field.getName(), getName());

        // Assigning through the generic attribute path always clones, so the source's list and
        // records are not shared.
        assign((FndAbstractArray)field, true);
    }
    
    public final boolean addAll(FndAbstractArray array)
    {
        // A null source, which means an empty one, returns false and leaves this array's flags
        // unchanged.
        if(array.isNull())
            return false;
        
        for(int i = 0; i < array.size(); i++)
        {
            // The same record instances are added, not copies, and connected to this array.
            records.add(array.internalGet(i));
            connectElement(array.internalGet(i));
        }
        
        setDirty();
        setExistent();
        set();
        
        return true;
    }
    
    private void disconnectElementsFromContainer()
    {
        for(int i = 0; i < records.size(); i++)
            disconnectElement(internalGet(i));
    }
    
    /**
     * Sets state on records in current collection
     * and all of its children.
     * This should be used to set query state, new record state etc.
     * for the complete collection and all of the records
     * dependent of the collection.
     */
    public final void setState(FndRecordState newState)
    {
    	markStateRecursively(newState);
    }
    
    /**
     * Marks new state for all collections and records in current collection
     * and their children
     * @param newState The new state
     */
    protected final void markStateRecursively(FndRecordState newState)
	{
    	// Only NEW_RECORD marks the array itself dirty. Every other state is only passed to the
    	// records.
    	if(newState == FndRecordState.NEW_RECORD)
            setDirty();
    	
        for(int i = 0; i < records.size(); i++)
        {
            FndAbstractRecord rec = internalGet(i);
            rec.setState(newState);
        }
	}
    
    @Override
    protected final void copy(FndAttribute field, boolean clone) throws CloneNotSupportedException, SystemException
    {
        // The target's records are replaced. Without clone the same record instances move into the
        // target's list and are connected to it.
        super.copy(field, clone);
        FndAbstractArray array = (FndAbstractArray)field;
        
        array.records.clear();
        
        for(int i = 0; i < records.size(); i++)
        {
        	FndAbstractRecord r;
        	if(! clone) {
        		r = records.get(i);
        	} else
        		r = (FndAbstractRecord) records.get(i).clone();
        	
        	// if record is subclass of Views, we may need to convert
        	// the values to the other array's subclass
        	if (r instanceof FndView) {
        		// try to find corresponding FndView class to the r instance
        		FndAbstractRecord template = array.newRecord();
        		
        		// if the instances match, just copy r
        		if (template.getClass().isInstance(r)) {
        			array.connectElement(r);
        			array.records.add(r);
        		} else {
        			// they are different, so transform the record into the template
        			((FndView) r).transformView((FndView) template);
        			array.connectElement(template);
        			array.records.add(template);
        		}
        	} else {
        		// no need to think: just copy
    			array.connectElement(r);
    			array.records.add(r);
        	}
        }
    }
    
    @Override
    public final Object clone() throws CloneNotSupportedException
    {
    	// super.clone() shares the list reference, so a new list is created. Each record is cloned
    	// and connected to the clone.
    	FndAbstractArray att = (FndAbstractArray)super.clone();
        
        att.records = new ArrayList<FndAbstractRecord>();
        
        for(int i = 0; i < records.size(); i++)
        {
        	FndAbstractRecord r = (FndAbstractRecord) records.get(i).clone();
            att.connectElement(r);
            att.records.add(r);
        }
        
        return att;
    }
    
    
    /**
     * Finds the record in this collection that represents the data in the provided record.
     * @param rec The record whose representation we seek
     * @return The record in this collection that represents the data in the provided record.
     */
    final FndAbstractRecord findRecord(FndAbstractRecord rec) 
    {
        // Looks for an element that represents rec. If rec has a primary key with at least one
        // attribute, only the key attributes are compared, by name. Otherwise attributes are
        // compared by position. Returns null when nothing matches.
        FndAttribute [] pkeyFields = null;
        FndAbstractRecord match = null, record;
        int nfields = 0;
        
        FndCompoundReference pkey = rec.getPrimaryKey();
        if (pkey != null) {
            int keyno = 0;
            nfields = pkey.getAttributeCount();
            pkeyFields = new FndAttribute[nfields];
            FndAttribute.Iterator iter = pkey.iterator();
            while (iter.hasNext()) {
                pkeyFields[keyno++] = iter.next();
            }
        }
        
        /*
         * Primary key matching is used whenever rec has a primary key with
         * attributes. Otherwise all attributes are compared in order.
         */
        
        for (int recno = 0; recno < this.size(); recno++) {
            record = this.internalGet(recno);
            
            // A candidate is skipped only when both its meta and its name differ from rec's.
            // Either one being the same is enough to compare it.
            if (rec.meta != record.meta
                    && !rec.getName().equals(record.getName())) {
                continue;
            }
            
            boolean matching = false;
            
            if (nfields > 0) {
                for (int keyno = 0; keyno < nfields; keyno++) {
                    FndAttribute a1 = pkeyFields[keyno];
                    FndAttribute a2 = record.getAttribute(a1.getName());

                    // A candidate without an attribute of that name, or whose attribute is not a
                    // key, fails at once.
                    if (a2 == null) {
                        matching = false;
                        break;
                    }
                    
                    if (!a2.isKey()) {
                        matching = false;
                        break;
                    }
                    
                    if (!a2.isNull()) {
                        if (a2.internalGetValue().equals(a1.internalGetValue())) {
                            matching = true;
                        } else {
                            matching = false;
                            break;
                        }
                    } else {
                        // A null key value matches only a null key value.
                        if (a1.isNull()) {
                            matching = true;
                        } else {
                            matching = false;
                            break;
                        }
                    }
                }
                
                if (matching == true) {
                    // rec matched the primary keys of record
                    match = record;
                    break;
                }
            } else {
                /*
                 * If primary keys are undefined in the query object, a simple
                 * downward compare is made to find the object.
                 */
                int no_of_atts = Math.min(rec.getAttributeCount(),
                        record.getAttributeCount());
                matching = false;
                
                for (int attno = 0; attno < no_of_atts; attno++) {
                    FndAttribute a1 = rec.getAttribute(attno);
                    FndAttribute a2 = record.getAttribute(attno);
                    
                    if (!a1.isNull()) {
                        if (a1.internalGetValue().equals(a2.internalGetValue())) {
                            matching = true;
                        } else {
                            matching = false;
                        }
                        
                    } else {
                        if (a2.isNull()) {
                            matching = true;
                        } else {
                            matching = false;
                        }
                    }
                    
                    if (!matching) {
                        // An encountered attribute in rec did not match with
                        // the object at the current position in the array.
                        break;
                    }
                }
                
                if (matching) {
                    // rec matched the array record with all attributes.
                    match = record;
                    break;
                }
            }
        }
        return match;
    }
    
    public boolean customQuery()
    {
        return false;
    }    
    
    
    /**
     * Transforms FndAbstractArray containing FndRecords into
     * FndArray. Views are transformed into records.
     * 
     * @return FndAbstractArray object containing FndRecords
     */
    public FndArray transformToRecordArray() throws SystemException
    {
        // The result has the same name. Views become records and other records are added as the
        // same instances.
        FndArray result = new FndArray(getName());
        
        int recordCount = records.size();
        
        for(int i=0; i<recordCount; ++i)
        {
            FndAbstractRecord rec = records.get(i);
            
            if(rec instanceof FndView) {
                rec = ((FndView)rec).transformToRecord();
            }

            result.add(rec);
        }
        
        return result;
    }
}
