package com.draterio.jsf.record;

import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.IfsRuntimeException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.base.ValidationException;
import com.draterio.jsf.internal.FndRecordInternals;
import com.draterio.jsf.record.serialization.FndBufferUtil;
import com.draterio.jsf.record.serialization.FndRecordFormat;
import com.draterio.jsf.record.serialization.FndRecordSerialization;
import com.draterio.jsf.record.serialization.FndSerializationUtil;
import com.draterio.jsf.record.serialization.FndTokenReader;
import com.draterio.jsf.record.serialization.FndTokenWriter;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the super class for all record classes.
 */
public abstract class FndAbstractRecord
        implements FndRecordSerialization, Externalizable, Cloneable {

   protected FndRecordMeta meta = null;
   private List<FndAttribute> attributes;
   private List<FndAbstractRecord> records;

   // Optimization: use a byte for all boolean fields instead of an integer
   private byte flags = 0;
   private static final int RECORD_STATE_MASK = 112;
   private static final int RECORD_STATE_SHIFT = 4;
   private static final int RECORD_STATE_CLEAR_MASK = 15;
   private static final int RECORD_STATE_COUNT = 4;
   private static final int DIRTY = 1;
   private static final int DEFAULTING = 2;
   public static final int REMOVE_NOT_ALLOWED = 4;
   private static final int IMPORTING = 8;

   private FndSortKey sortKey;
   private String identity = null;
   private ArrayList<FndCompoundReference> references;
   private FndCompoundReference parentKey;
   private FndCompoundReference primaryKey;

   protected FndCompoundAttribute container = null;

   public FndAbstractRecord() {
      attributes = new ArrayList<FndAttribute>(4);
   }

   public FndAbstractRecord(FndRecordMeta meta) {
      this();
      this.meta = meta;
   }

   public FndAbstractRecord(FndRecordMeta meta, FndTokenReader stream)
           throws ParseException {
      this();
      this.meta = meta;
      parse(stream);
   }

   public FndAbstractRecord(FndTokenReader stream) throws ParseException {
      this();
      parse(stream);
   }

   public FndAbstractRecord(String type) {
      this();
      meta = new FndRecordMeta(type);
   }

   // --- State and flag management ------------------------------------------

   String getRecordName() {
      return null;
   }

   private boolean isFlagSet(int flag) {
      return (flags & flag) != 0;
   }

   final void setFlag(int flag) {
      flags |= flag;
   }

   final void setFlags(FndAbstractRecord from) {
      flags = from.flags;
   }

   private void unsetFlag(int flag) {
      flags &= ~flag;
   }

   private int getRecordStateOrdinal() {
      return (flags & RECORD_STATE_MASK) >>> RECORD_STATE_SHIFT;
   }

   private void setRecordStateOrdinal(int ordinal) {
      flags = (byte) ((flags & RECORD_STATE_CLEAR_MASK) | (ordinal <<
                                                           RECORD_STATE_SHIFT));
   }

   private boolean hasAction() {
      return isDefaulting() || !isRemoveAllowed();
   }

   private String formatAction() {
      String action = "";

      if (isDefaulting()) {
         action += "D";
      }
      if (!isRemoveAllowed()) {
         action += "R";
      }

      return action;
   }

   private void parseAction(String action) {
      defaulting(action.indexOf("D") != -1);
      setRemoveAllowed(action.indexOf("R") == -1);
   }

   public final void defaulting(boolean defaulting) {
      if (defaulting) {
         setFlag(DEFAULTING);
      } else {
         unsetFlag(DEFAULTING);
      }
   }

   public final boolean isDefaulting() {
      return isFlagSet(DEFAULTING);
   }

   final void setImporting(boolean flag) {
	   if (flag) 
		   setFlag(IMPORTING);
	  	else 
	   unsetFlag(IMPORTING);
   }
   
   final boolean isImporting() {
	   return isFlagSet(IMPORTING);
   }
   
   public final void setRemoveAllowed(boolean allowed) {
      if (!allowed) {
         setFlag(REMOVE_NOT_ALLOWED);
      } else {
         unsetFlag(REMOVE_NOT_ALLOWED);
      }
   }

   public final boolean isRemoveAllowed() {
      return !isFlagSet(REMOVE_NOT_ALLOWED);
   }

   final void setSortKey(FndSortKey sortKey) {
      this.sortKey = sortKey;
   }

   final FndSortKey getSortKey() {
      return sortKey;
   }

   // ------------------------------------------------------------------------

   public void writeExternal(ObjectOutput out) throws IOException {
      try {
         byte[] buf = FndSerializationUtil.formatRecord(this);
         out.writeInt(buf.length);
         out.write(buf);
         out.flush();
      } catch (IfsException e) {
         throw new IOException("Failed serializing record: " + e.getMessage());
      }
   }

   public void readExternal(ObjectInput in)
           throws IOException, ClassNotFoundException {
      try {
         int length = in.readInt();
         if (length < 0) {
            throw new IOException("Failed de-serializing record: invalid length " +
                                  length);
         }
         // Read in chunks so that memory grows with the data actually present
         // in the stream rather than with the announced length.
         ByteArrayOutputStream bytes =
                 new ByteArrayOutputStream(Math.min(length, 8192));
         byte[] chunk = new byte[Math.min(length, 8192)];
         int remaining = length;
         while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            bytes.write(chunk, 0, n);
            remaining -= n;
         }
         byte[] buf = bytes.toByteArray();
         FndBufferUtil.parseRecord(buf, this);
      } catch (IfsException e) {
         throw new IOException("Failed de-serializing record: " +
                               e.getMessage());
      }
   }

   protected final void assign(FndAbstractRecord from)
           throws SystemException {

      if (meta != from.meta) {
         throw new SystemException("RECASSIGNMETA:Could not assign &1 to &2 since record types does not match.",
                                   from.getName(), getName());
      }

      setRecordStateOrdinal(from.getRecordStateOrdinal());

      int numAttrs = Math.min(getAttributeCount(), from.getAttributeCount());
      for (int i = 0; i < numAttrs; i++) {
         FndAttribute toAttr = getAttribute(i);
         FndAttribute fromAttr = from.getAttribute(i);
         if (toAttr.getMeta() == fromAttr.getMeta()) {
            toAttr.assign(fromAttr);
         }
      }
   }

   protected final void replaceAllContent(FndRecord from)
           throws SystemException {

      // This method will only perform a replace if this an instance of FndRecord
      if ( !(this instanceof FndRecord) ) {
         throw new SystemException("REPLACEERROR:Could not assign &1 to &2 since target is not an FndRecord.",
                                   from.getName(), getName());
      }

      try {

         meta = from.getMeta();

         // First clone all record attributes

         int size = from.getAttributeCount();
         List<FndAttribute>newAttributes = new ArrayList<FndAttribute>(size);

         for (int i = 0; i < size; i++) {
            FndAttribute attr = from.getAttribute(i);
            newAttributes.add((FndAttribute)attr.clone());
         }

         // Second clone all sub records to this record

         List<FndAbstractRecord>sourceRecords = FndRecordInternals.getRecords(from);
         size = sourceRecords.size();
         List<FndAbstractRecord>newRecords = new ArrayList<FndAbstractRecord>(size);

         for (int i = 0; i < size; i++) {
            FndAbstractRecord record = sourceRecords.get(i);
            newRecords.add((FndAbstractRecord)record.clone());
         }

         // Lastly set or remove each component from this record

         attributes = newAttributes;

         records = newRecords;
         
         // Also update the internal record variables (flags and identity)

         flags = ((FndAbstractRecord) from).flags;
         identity = from.getIdentity();

      } catch (CloneNotSupportedException e) {
         throw new SystemException("RECREPCONTCLONE:Could not assign &1 to &2.",
                 from.getName(), getName());
      }
   }


   public Object clone() throws CloneNotSupportedException {
      FndAbstractRecord r = newInstance();

      int aSize = r.getAttributeCount();

      for (int i = 0; i < aSize; i++) {
         FndAttribute oldAttr = getAttribute(i);
         FndAttribute newAttr = r.getAttribute(i);

         try {
            oldAttr.copy(newAttr, true);
         } catch (SystemException e) {
            throw new CloneNotSupportedException(e.getMessage());
         }
      }

      int thisAttrSize = getAttributeCount();
      
      // Normally aSize equals thisAttrSize. If the new instance holds fewer
      // attributes, the remaining ones are cloned from this record.
      for (int i = aSize; i < thisAttrSize; i++) {
    	  FndAttribute attr = getAttribute(i);
    	  r.add((FndAttribute)attr.clone());
      }
      
      int rSize = (records != null ? records.size() : 0);
      for (int i = 0; i < rSize; i++) {
         FndAbstractRecord subRec = records.get(i);
         r.addRecord((FndAbstractRecord)subRec.clone());
      }

      String name = getRecordName();
      if(name != null) {
         r.setName(name);
      }
      
      r.flags = flags;
      r.identity = identity;
      
      return r;
   }

   // --- Name and type --------------------------------------------------------

   public String getType() {
      return meta != null ? meta.getType() : getRecordName();
   }

   public String getName() {
      String name = getRecordName();
      
      if(name == null) {
         name = meta != null ? meta.getType() : "";
      }
      
      return name;
   }

   protected void setName(String name) {
      throw new IfsRuntimeException(
              "FNDRECSETNAME: Cannot set name in FndAbstractRecord of type &1",
              getClass().getName());
   }

   // --- Record state management -------------------------------------------

   public final FndRecordState getState() {
      int ordinal = getRecordStateOrdinal();

      return ordinal == RECORD_STATE_COUNT ? null :
              FndRecordState.getInstance(ordinal);
   }

   public void setState(FndRecordState state) {
      setState(state, true);
   }

   public void setState(FndRecordState state, boolean recursively) {
      setRecordStateOrdinal( state == null ? RECORD_STATE_COUNT : state.getOrdinal() );

      if (recursively) {
         if (state == null || state == FndRecordState.QUERY_RECORD) {
            int aSize = attributes.size();
            for (int i = 0; i < aSize; i++) {
               attributes.get(i).setDirty(false);
            }
         }
         if ((state == FndRecordState.REMOVED_RECORD) ||
             (state == FndRecordState.NEW_RECORD)) {
            markAllDetailsRecursively(state, true);
            if (container != null) {
               container.setDirty();
            }
         } else if ((state == FndRecordState.QUERY_RECORD) ||
                    state == null) {
            markAllDetailsRecursively(state, false);
         } else if ((state == FndRecordState.MODIFIED_RECORD) &&
                    container != null) {
            container.setDirty();
         }
      }
   }

   public final void setQuery(boolean query) {
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         attributes.get(i).setQuery(query);
      }
   }

   void setDirty() {
      setFlag(DIRTY);
   }

   final void clearDirty() {
      unsetFlag(DIRTY);
   }

   public final boolean isDirty() {
      return isFlagSet(DIRTY);
   }

   boolean makeParentDirty() {
      return true;
   }

   void propagateModify(boolean compound) {
      FndRecordState state = getState();

      // If the record is new, we must keep it in new state
      if( state == FndRecordState.QUERY_RECORD || state == null)
         setState(FndRecordState.MODIFIED_RECORD, false);

      if (container != null) {
         container.setDirty();

         if (makeParentDirty()) {
            container.setParentDirty();
         }
      }
      if (!compound) {
         setDirty();
      }
   }

   protected final void setParentKey(FndCompoundReference ref) {
      parentKey = ref;
   }

   protected final void setContainer(FndCompoundAttribute container) {
      this.container = container;
   }

   public final FndCompoundReference getParentKey() {
      return parentKey;
   }

   public final FndCompoundAttribute getContainer() {
      return container;
   }

   // ---------------------------------------------------------------------

   private void markAllDetailsRecursively(FndRecordState state,
                                          boolean dependentDetailsOnly) {

      FndAttribute.Iterator iterator = details();

      while (iterator.hasNext()) {
         FndCompoundAttribute detail = (FndCompoundAttribute) iterator.next();
         boolean cascade = true;

         if (dependentDetailsOnly) {
            cascade = detail.containsDependentDetails();
         }
         if (cascade) {
            if (detail.exist() && detail.isVector()) {
               ((FndAbstractArray) detail).markStateRecursively(state);
            } else if (detail.exist() && detail.isCompound()) {
               ((FndAbstractAggregate) detail).markStateRecursively(state);
            }
         }
      }
   }

   protected final boolean hasDirtyPersistentAttributes() {
      boolean result = false;
      int aSize = attributes.size();
      for (int i = 0; i < aSize; i++) {
         FndAttribute attr = attributes.get(i);
         if (attr.isDirty() && !attr.isCompound()) {
            result = true;
            break;
         }
      }
      return result;
   }

   public final void excludeQueryResults() {
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         attributes.get(i).exclude();
      }
   }

   public final void includeQueryResults() {
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         attributes.get(i).include();
      }
   }

   /**
    * Set the type of this record instance. Creates the record meta if missing.
    *
    * @param type Record type.
    */
   protected final void setType(String type) {
      if (meta == null) {
         meta = new FndRecordMeta(type);
      } else {
         meta.setType(type);
      }
   }

   public final void clear() {
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         attributes.get(i).clear();
      }

      int rSize = (records != null ? records.size() : 0);
      for (int i = 0; i < rSize; i++) {
         records.get(i).clear();
      }
   }

   public final void setNonExistent() {
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         attributes.get(i).setNonExistent();
      }

      int rSize = (records != null ? records.size() : 0);
      for (int i = 0; i < rSize; i++) {
         records.get(i).setNonExistent();
      }
   }

   public final void setNull() {
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         attributes.get(i).setNull();
      }

      int rSize = (records != null ? records.size() : 0);
      for (int i = 0; i < rSize; i++) {
         records.get(i).setNull();
      }
   }

   // Mark all attributes and sub records as existent.
   public final  void setExistent() {
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         attributes.get(i).setExistent();
      }

      int rSize = (records != null ? records.size() : 0);
      for (int i = 0; i < rSize; i++) {
         records.get(i).setExistent();
      }
   }
   
   protected final boolean add(FndAttribute attribute) {
      FndAttributeMeta attributeMeta = attribute.getMeta();
      if (attributeMeta.getRecordMeta() == null) {
         attributeMeta.setRecordMeta(meta);
      }
      attribute.setParentRecord(this);
      return attributes.add(attribute);
   }

   protected Object getAttributeValue(String name) {
      Object value;
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         FndAttribute attribute = attributes.get(i);
         if (attribute.getName().equals(name)) {
            value = attribute.internalGetValue();
            return value;
         }
      }
      value = null;
      return value;
   }

   protected Object getAttributeValue(int pos) {
      Object value;
      if (pos < attributes.size()) {
         FndAttribute attribute = attributes.get(pos);
         value = attribute.internalGetValue();
      }
      else value = null;
      return value;
   }

   protected final int getAttributeIndex(String name) {
      int i;
      int aSize = attributes.size();

      for (i = 0; i < aSize; i++) {
         FndAttribute attribute = attributes.get(i);
         if (attribute.getName().equals(name)) {
            return i;
         }
      }
      i = -1;
      return i;
   }


   /**
    * Searching from aPreviousIndex +1 to the end of the attribute array and when reached the end continuing
    * from the beginning to aPreviousIndex (inclusive).
    *
    * @param aSeekingAttribute name of the attribute to find
    * @param aPreviousIndex index of the previously found attribute
    * @return the index of the attribute, or -1 if not found
    */
   protected final int getAttributeIndex(String aSeekingAttribute, int aPreviousIndex)
   {
      int aSize = attributes.size();
      for (int i = aPreviousIndex + 1; i < aSize; i++) {
         FndAttribute aAttribute = attributes.get(i);
         if (aAttribute.getName().equals(aSeekingAttribute)) {
            return i;
         }
      }
      for (int i = 0; i <= aPreviousIndex; i++) {
         FndAttribute aAttribute = attributes.get(i);
         if (aAttribute.getName().equals(aSeekingAttribute)) {
            return i;
         }
      }
      return -1;
   }

   public final FndAttribute getAttribute(String name) {
      FndAttribute attribute;
      int aSize = attributes.size();

      for (int i = 0; i < aSize; i++) {
         attribute = attributes.get(i);
         if (attribute.getName().equals(name)) {
            return attribute;
         }
      }
      attribute = null;
      return attribute;
   }

   public final FndAttribute getAttribute(FndAttribute match) {
      FndAttributeMeta matchMeta = match.getMeta();
      FndAttribute attribute;

      int aSize = attributes.size();
      for (int i = 0; i < aSize; i++) {
         attribute = attributes.get(i);
         if (matchMeta == attribute.getMeta()) {
            return attribute;
         }
      }

      if (match.getMeta() instanceof FndCompoundAttributeMeta) {
         for (int i = 0; i < aSize; i++) {
            attribute = attributes.get(i);
            if (attribute.getMeta() instanceof FndCompoundAttributeMeta) {
               FndCompoundAttributeMeta compoundMatchMeta =
                       ((FndCompoundAttribute) match).getCompoundMeta();
               FndCompoundAttributeMeta compoundMeta =
                       ((FndCompoundAttribute) attribute).getCompoundMeta();
               if ((compoundMatchMeta.getParentKeyInParent() ==
                    compoundMeta.getParentKeyInParent()) &&
                   (compoundMatchMeta.getParentKeyInElement() ==
                    compoundMeta.getParentKeyInElement())) {
                  return attribute;
               }
            }
         }
      }
      attribute = null;
      return attribute;
   }

   private List<FndAttribute> getAttributes() {
      return attributes;
   }

   final void removeAttribute(FndAttribute attr) {
      attributes.remove(attr);
   }

   final void setAttributeList(List<FndAttribute> attributes) {
      this.attributes = attributes;
   }

   final List<FndAbstractRecord> getRecords() {
      if (records == null) {
         records = new ArrayList<FndAbstractRecord>(0);
      }
      return records;
   }

   protected final boolean addRecord(FndAbstractRecord record) {
      if (records == null) {
         records = new ArrayList<FndAbstractRecord>(1);
      }
      return records.add(record);
   }

   protected final FndAbstractRecord getRecord(String name) {
      FndAbstractRecord record;
      int rSize = (records != null ? records.size() : 0);

      for (int i = 0; i < rSize; i++) {
         record = records.get(i);
         if (record.getName().equals(name)) {
            return record;
         }
      }
      record = null;
      return record;
   }

   // Serialize all attributes and sub records if they exists.
   public final void formatBuffer(FndTokenWriter stream) throws ParseException {
      // Retrieve the context
      FndContext ctx = FndContext.getCurrentContext();

      ChangedValueMode mode = getChangedValueMode(this);

      boolean releaseMemory;

      if (ctx.getSerializationTarget() == FndRecordFormat.CLIENT) {
         releaseMemory = true; // free memory on exhaustive attributes
      } else {
         releaseMemory = false;
      }

      stream.write('\u001b'); // ESC

      int aSize = attributes.size();
      for (int i = 0; i < aSize; i++) {
         FndAttribute attribute = attributes.get(i);
         if (attribute.exist()) {
            attribute.format(stream, mode, releaseMemory);
         }
      }

      int rSize = (records != null ? records.size() : 0);
      for (int i = 0; i < rSize; i++) {
         FndAbstractRecord record = records.get(i);

         if (record.getName() != null) {
            stream.write('\u0018');                    // CAN
            stream.write(record.getName());
         }
         if (record.getType() != null) {
            stream.write('\u0017');                    // ETB
            stream.write(record.getType());
         }

         FndRecordState state = record.getState();
         if (state != null) {
            stream.write('\u0016');                    // SYN
            stream.write(state.toString());
         }
         if (record.hasAction() ) {
            stream.write('\u001c');                    // FS (file separator)
            stream.write(record.formatAction());
         }
         if (record.identity != null) {
            stream.write('\u000E');                    // Identity
            stream.write(record.identity);
         }
         record.formatBuffer(stream);
      }
      stream.write('\u001A');                        // SUB
   }

   final int serializedBufferSize(ChangedValueMode changedValueMode) {
      int size = 2; // ESC SUB
      int count = getAttributeCount();
      for (int i = 0; i < count; i++) {
         FndAttribute attr = getAttribute(i);
         if(attr.exist())
            size += attr.serializedSize(changedValueMode);
      }
      int recordCount = (records == null ? 0 : records.size());
      for (int i = 0; i < recordCount; i++) {
         FndAbstractRecord elem = records.get(i);
         String name = elem.getName();
         if (name != null)
            size += name.length() + 1 /* CAN */;
         String type = elem.getType();
         if (type != null)
            size += type.length() + 1 /* ETB */;
         FndRecordState state = elem.getState();
         if (state != null)
            size += state.toString().length() + 1 /* SYN */;
         if (elem.hasAction())
            size += 2 /* FS + action */;
         if (elem.identity != null)
            size += elem.identity.length() + 1 /* identity marker */;
         size += elem.serializedBufferSize(changedValueMode);
      }
      return size;
   }

   public final void formatItem(FndTokenWriter stream) throws ParseException {

      FndRecordState state = getState();
      String type = getType();
      String pkg = getMetaPackage();

      stream.write('\u0018');         // CAN
      stream.write("DATA");

      if (type != null) {
         stream.write('\u0017');       // ETB
         if (pkg != null) {
            stream.write(pkg);
            stream.write(".");
         }
         stream.write(type);
      }

      if (state != null) {
         stream.write('\u0016');       // SYN
         stream.write(state.toString());
      }

      if (hasAction()) {
         stream.write('\u001c');    // FS (file separator)
         stream.write(formatAction());
      }

      if (identity != null) {
         stream.write('\u000E');       // Identity
         stream.write(identity);
      }

      formatBuffer(stream);
   }

   final int serializedItemSize(ChangedValueMode changedValueMode) {
      int size = 5/* CAN 'DATA' */;
      String recType = getType();
      if (recType != null) {
         size += recType.length() + 1 /* ETB */;
         String pkg = getMetaPackage();
         if (pkg != null)
            size += pkg.length() + 1 /* package separator ('.') */;
      }
      FndRecordState state = getState();
      if (state != null)
         size += state.toString().length() + 1 /* SYN */;
      if (hasAction())
         size += 2 /* FS + action */;
      if (identity != null)
         size += identity.length() + 1 /* identity marker */;
      return size + serializedBufferSize(changedValueMode);
   }

   public final void format(FndTokenWriter stream) throws ParseException {

      String type = getType();

      stream.write('\u001b');             // ESC
      if (type != null) {
         stream.write('\u0018');          // CAN
         stream.write(type);
      }
      stream.write('\u001b');             // ESC
      formatItem(stream);
      stream.write('\u001a');             // SUB
      stream.write('\u001a');             // SUB
   }

   final int serializedSize(ChangedValueMode changedValueMode) {
      int size = 4 /* 2 x ESC + 2 x SUB */;
      String type = getType();
      if (type != null)
         size += type.length() + 1 /* CAN */;
      return size + serializedItemSize(changedValueMode);
   }

   public final int serializedSize() {
      return serializedSize(getChangedValueMode(this));
   }

   protected final static FndAttribute newFndAttribute(FndAttributeType type,
           String name) {
      FndAttribute attribute;

      if (type == FndAttributeType.ALPHA) {
         attribute = new FndAlpha(name);
      } else if (type == FndAttributeType.BINARY) {
         attribute = new FndBinary(name);
      } else if (type == FndAttributeType.SIMPLE_ARRAY) {
         attribute = new FndSimpleArray(name);
      } else if (type == FndAttributeType.BOOLEAN) {
         attribute = new FndBoolean(name);
      } else if (type == FndAttributeType.DATE) {
         attribute = new FndDate(name);
      } else if (type == FndAttributeType.DECIMAL) {
         attribute = new FndDecimal(name);
      } else if (type == FndAttributeType.ENUMERATION) {
         attribute = new FndEnumeration(name);
      } else if (type == FndAttributeType.INTEGER) {
         attribute = new FndInteger(name);
      } else if (type == FndAttributeType.NUMBER) {
         attribute = new FndNumber(name);
      } else if (type == FndAttributeType.TEXT) {
         attribute = new FndText(name);
      } else if (type == FndAttributeType.TIME) {
         attribute = new FndTime(name);
      } else if (type == FndAttributeType.TIMESTAMP) {
         attribute = new FndTimestamp(name);
      } else if (type == FndAttributeType.AGGREGATE) {
         attribute = new FndAggregate(name);
      } else if (type == FndAttributeType.ARRAY) {
         attribute = new FndArray(name);
      } else {
         attribute = new FndAttribute(name);
      }

      return attribute;
   }

   public void parseBuffer(FndTokenReader stream) throws ParseException {
      FndAttribute attribute;
      String name;
      String typeString;
      int attrIndex = -1;
      char ch = stream.getDelimiter();

      while (ch != '\u001A') {                 // SUB
         attribute = null;
         name = null;

         if (ch == '\u0018') {                 // CAN
            name = stream.getToken();
            attrIndex = getAttributeIndex(name, attrIndex);
            if (attrIndex >= 0) {
               attribute = getAttribute(attrIndex);
            } else {
                // Unknown attribute name: move on to the next delimiter
                ch = stream.getDelimiter();
            }
         }

         if (ch == '\u0017') {                 // ETB
            typeString = stream.getToken();

            FndAttributeType type =
                    FndAttributeType.toAttributeType(typeString);

            if (type != null) {
               attribute = newFndAttribute(type, name);
               attribute.handleTypeString(typeString);
               add(attribute);
            } else {
                // Unknown attribute type: move on to the next delimiter
                ch = stream.getDelimiter();
            }
         }
         if (attribute != null) {
            attribute.parse(stream);
            ch = stream.getDelimiter();
         } else {

            String state = null;

            if (ch == '\u0016') {                 // SYN
               state = stream.getToken();
               ch = stream.getDelimiter();
            }

            if (ch == '\u001c') {                 // FS (file separator)
               parseAction(stream.getToken());
               ch = stream.getDelimiter();
            }

            if (ch == '\u000E') {                 // Identity
               identity = stream.getToken();
               ch = stream.getDelimiter();
            }

            boolean changeValue = false;
            if (ch == '\u0010') {                 // DLE (changed value marker)
               changeValue = true;
               ch = stream.getDelimiter();
            }

            switch (ch) {
               case '\u0015':                       // NAK
                  FndAttribute attribute1 = new FndAttribute(FndAttributeType.UNKNOWN, name, stream.getToken());
                  attribute1.setState(state);
                  if(changeValue)
                     attribute1.setChangedValue();
                  add(attribute1);
                  break;

               case '\u0014':                       // DC4
                  attribute1 =
                          new FndAttribute(FndAttributeType.UNKNOWN, name);
                  attribute1.setState(state);
                  attribute1.setExistent();
                  if(changeValue)
                     attribute1.setChangedValue();
                  add(attribute1);
                  break;

               case '\u000F':                       // SI (Marker)
                  throw new ParseException("UNCHANGED_VALUE_MARKER: Parsing of UNCHANGED_VALUE_MARKER is not supported on server-side");

               case '\u0013':                       // DC3
                  attribute1 =
                          new FndAttribute(FndAttributeType.UNKNOWN, name);
                  attribute1.setState(state);
                  attribute1.setExistent();
                  if(changeValue)
                     attribute1.setChangedValue();
                  add(attribute1);
                  break;

               case '\u001B':                       // ESC
                  FndAbstractRecord record;
                  if (name.equals("__COMPOUND")) {
                     record = new FndCondition();
                     record.setState(FndRecordState.QUERY_RECORD);
                  } else if (name.equals("__SIMPLE")) {
                     record = new FndSimpleCondition();
                     record.setState(FndRecordState.QUERY_RECORD);
                  } else if (name.equals("__DETAIL")) {
                     record = new FndDetailCondition();
                  } else {
                     record = new FndRecord(name);
                  }

                  if(record instanceof FndCondition)
                     ((FndCondition)record).setOwner(this);

                  record.parseBuffer(stream);
                  addRecord(record);
                  break;

               default:
                  throw new ParseException(
                          "Expecting '*', '=' or '(' but found character code " +
                          (int) ch);
            }
            ch = stream.getDelimiter();
         }
      }
   }
   
   public final void parse(FndTokenReader stream) throws ParseException {

      String name = null;
      char ch = stream.getDelimiter();

      setNonExistent();

      if (ch == '\u0019') {              // EM
         setName(stream.getToken());
         ch = stream.getDelimiter();
      }

      if (ch == '\u001B') {              // ESC (skip if message)
         ch = stream.getDelimiter();
      }

      if (ch == '\u0018') {              // CAN (message is preceeded by message name)
         name = stream.getToken();
         if (getRecordName() == null && this instanceof FndRecord) {
            setName(name);
         }
         if (meta == null) {
            meta = new FndRecordMeta(name);
         }
         ch = stream.getDelimiter();
      }

      if (ch == '\u001B') {              // ESC (skip if message data)
         ch = stream.getDelimiter();
      }

      if (ch == '\u0018') {              // CAN
         name = stream.getToken();
         ch = stream.getDelimiter();     // Expect next token
      }

      if (ch == '\u0017') {              // ETB
         name = stream.getToken();

         // Strip the package: packagename.RecordName  ==> RecordName
         int i = name.lastIndexOf('.');
         if (i > 0)
            name = name.substring(i + 1);

         if (getRecordName() == null && this instanceof FndRecord) {
            setName(name);
         }
         if (meta == null) {
            meta = new FndRecordMeta(name);
         }
         ch = stream.getDelimiter();
      } else if (name != null) {
         if (meta == null) {
            meta = new FndRecordMeta(name);
         }
      }

      if (ch == '\u0016') {              // SYN
         FndRecordState recState =
                 FndRecordState.parseString(stream.getToken());

         setState(recState);
         ch = stream.getDelimiter();
      } else {
         setState(null);
      }

      // File separator
      if (ch == '\u001C') {              // FS
         parseAction(stream.getToken());
         ch = stream.getDelimiter();
      }

      // Identity
      if (ch == '\u000E') {              // Identity
         identity = stream.getToken();
         ch = stream.getDelimiter();
      }

      if (ch == '\u001B') {              // ESC
         parseBuffer(stream);
      }
   }

   public final void parseItem(FndTokenReader stream) throws ParseException {
      String name = null;
      char ch = stream.getDelimiter();

      setNonExistent();

      if (ch == '\u0018') {              // CAN (item is preceeded by a name)
         name = stream.getToken();
         ch = stream.getDelimiter();     // Expecting ETB
      }

      if (ch == '\u0017') {              // ETB
         name = stream.getToken();

         // Strip the package: packagename.RecordName  ==> RecordName
         int i = name.lastIndexOf('.');
         if (i > 0)
            name = name.substring(i + 1);

         if (getRecordName() == null && this instanceof FndRecord) {
            setName(name);
         }
         if (meta == null) {
            meta = new FndRecordMeta(name);
         }
         ch = stream.getDelimiter(); // Expecting SYN
      } else if (name != null) {
         if (meta == null) {
            meta = new FndRecordMeta(name);
         }
      }

      if (ch == '\u0016') {              // SYN
         FndRecordState recState =
                 FndRecordState.parseString(stream.getToken());

         setState(recState);
         ch = stream.getDelimiter();
      } else {
         setState(null);
      }

      // File separator
      if (ch == '\u001C') {              // FS
         parseAction(stream.getToken());
         ch = stream.getDelimiter();
      }

      // Identity
      if (ch == '\u000E') {              // Identity
         identity = stream.getToken();
         ch = stream.getDelimiter();
      }

      if (ch == '\u001B') {              // ESC
         parseBuffer(stream);
      }
   }

   // --- Meta data ------------------------------------------------------

   public final String getMetaPackage() {
      return meta != null ? meta.getPackage() : null;
   }

   public final String getModule() {
      return meta != null ? meta.getModule() : null;
   }

   public final String getEntity() {
      return meta != null ? meta.getEntity() : null;
   }

   protected boolean isEntityAttribute(FndAttribute attr) {
      return false;
   }

   // --- Validate and defaulting ----------------------------------------------

   public void validate()
           throws ValidationException {
      validate(true);
   }

   public void validate(boolean abort)
           throws ValidationException {
      FndRecordState state = getState();

      if (state != FndRecordState.QUERY_RECORD) {
         if ((state == FndRecordState.REMOVED_RECORD)) {
            if (!isRemoveAllowed()) {
               throw new ValidationException(null,
                       "VALIDATERECORD:&1 may not be removed", getName());
            }
         }

         int attrCount = getAttributeCount();

         for (int i = 0; i < attrCount; i++) {
            FndAttribute attr = getAttribute(i);
            if ((state == FndRecordState.REMOVED_RECORD) && !attr.isCompound()) {
               continue;
            }
            if (parentKey != null && parentKey.contains(attr)) {
               continue;
            }
            attr.validate(abort);
         }
      }
   }

   public final void validateMandatory()
           throws ValidationException {
      validateMandatory(true);
   }

   public final void validateMandatory(boolean abort)
           throws ValidationException {
      FndRecordState state = getState();

      if ((state == FndRecordState.MODIFIED_RECORD) ||
          state == FndRecordState.NEW_RECORD) {

         int attrCount = getAttributeCount();

         for (int i = 0; i < attrCount; i++) {
            FndAttribute attr = getAttribute(i);
            if (parentKey != null && parentKey.contains(attr)) {
               continue;
            }
            attr.validateMandatory(abort);
         }
      }
   }

   public final void abortIfInvalid()
           throws ValidationException, ParseException {

      // traverse attribute-tree to check if there is any attribute
      // holding an invalid value
      String msg = getFirstInvalidValueInfo();
      if (msg != null) {
         ValidationException err = new ValidationException((String) null, msg);
         err.setInvalidRecord(this);
         throw err;
      }
   }

   public final boolean isValid() {
      // traverses attribute-tree to check if there is any attribute
      // holding an invalid value
      return getFirstInvalidValueInfo() == null;
   }

   private String getFirstInvalidValueInfo() {
      int attrCount = getAttributeCount();

      for (int a = 0; a < attrCount; a++) {
         FndAttribute attr = getAttribute(a);
         String invalidValueInfo = attr.getInvalidValueInfo();
         if (invalidValueInfo != null) {
            return invalidValueInfo;
         }
         if (attr.exist() && !attr.isNull()) {
            if (attr.getType() == FndAttributeType.ARRAY) {
               FndAbstractArray arr = (FndAbstractArray) attr;
               for (int i = 0; i < arr.size(); i++) {
                  FndAbstractRecord elem = (FndAbstractRecord) arr.getInternalRecords().get(i);
                  invalidValueInfo = elem.getFirstInvalidValueInfo();
                  if (invalidValueInfo != null) {
                     return invalidValueInfo;
                  }
               }
            } else if (attr.getType() == FndAttributeType.AGGREGATE) {
               FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
               FndAbstractRecord elem = aggr.internalGetRecord();
               if (elem != null) {
                  invalidValueInfo = elem.getFirstInvalidValueInfo();
                  if (invalidValueInfo != null) {
                     return invalidValueInfo;
                  }
               }
            }
         }
      }
      return null;
   }

   // --- Record helpers --------------------------------------------------------

   protected final String getIdentity() {
      return identity;
   }

   protected final void setIdentity(String identity) {
      this.identity = identity;
   }

   public void setCondition(FndCondition cond) {
      FndCondition current = getCondition();
      if(current != null && records != null) {
         records.remove(current);
      }
      cond.setState(FndRecordState.QUERY_RECORD);
      addRecord(cond);
   }

   public final void addCondition(FndCondition cond,
                                  FndConditionOperator op) {
      FndCondition current = getCondition();
      if(current == null) {
         setCondition(cond);
      }
      else if(op == FndConditionOperator.AND) {
         setCondition(current.and(cond));
      }
      else if(op == FndConditionOperator.OR) {
         setCondition(current.or(cond));
      }
   }

   public final void addCondition(FndCondition cond) {
      addCondition(cond, FndConditionOperator.AND);
   }

   public FndCondition getCondition() {
      FndCondition cond = (FndCondition)getRecord("__COMPOUND");
      if(cond == null) {
         cond = (FndSimpleCondition)getRecord("__SIMPLE");
      }
      if(cond == null) {
         cond = (FndDetailCondition)getRecord("__DETAIL");
      }
      return cond;
   }

   

   private static void diff(FndAbstractRecord rec1, FndAbstractRecord rec2) {
      rec1.setState(FndRecordState.QUERY_RECORD, false);

      // First set all existing values to be "empty"
      int aSize = rec1.getAttributeCount();

      int i;
      for (i = 0; i < aSize; i++) {
         rec1.getAttribute(i).setDirty(false);
      }

      // Then copy values from rec2 which are set
      int numAttrs = Math.min(rec1.getAttributeCount(), rec2.getAttributeCount());

      for (i = 0; i < numAttrs; i++) {
         FndAttribute rec1Attr = rec1.getAttribute(i);
         FndAttribute rec2Attr = rec2.getAttribute(i);

         if (rec2Attr.isSet()) {

            // 'set' does not mean "set to null". That is why null check is also required
            if (!rec2Attr.isCompound()) {
               if (!rec2Attr.isNull()) {

                  if (!(rec2Attr.internalGetValue().equals(rec1Attr.internalGetValue()))) {
                     rec1Attr.internalSetValue(rec2Attr.internalGetValue());
                  }

               } else {

                  if (!rec1Attr.isNull()) {
                     rec1Attr.setNull();
                  }

               }
            } else if (rec2Attr.isVector()) {
               FndAbstractArray rec1Arr = (FndAbstractArray) rec1Attr;
               FndAbstractArray rec2Arr = (FndAbstractArray) rec2Attr;

               while (rec2Arr.size() > 0) {
                  FndAbstractRecord r = rec2Arr.internalFirstElement();
                  FndAbstractRecord found = rec1Arr.findRecord(r);

                  if (found != null) {
                     diff(found, r);
                  } else {
                     r.setState(FndRecordState.NEW_RECORD);
                     rec1Arr.internalAdd(r);
                  }

                  rec2Arr.internalRemove(0);
               }
            } else {
               FndAbstractAggregate rec1Agg = (FndAbstractAggregate) rec1Attr;
               FndAbstractAggregate rec2Agg = (FndAbstractAggregate) rec2Attr;
               diff(rec1Agg.internalGetRecord(), rec2Agg.internalGetRecord());
            }
         }
      }
   }

   public final FndAbstractRecord diff(FndAbstractRecord rec)
           throws SystemException {
      try {
         FndAbstractRecord result = (FndAbstractRecord) clone();
         if (rec.meta == result.meta) {
            result.setState(FndRecordState.REMOVED_RECORD);
            FndAbstractRecord modRec =
                    (FndAbstractRecord) rec.clone();
            diff(result, modRec);
         } else {
            result.setState(FndRecordState.QUERY_RECORD);
         }
         return result;
      } catch (CloneNotSupportedException e) {
         throw new SystemException(
                 "RECDIFFCLONE:Could not diff record &1 and &2. Clone failed.",
                 getName(), rec.getName());
      }
   }


   // --- Compound references handling ---------------------------------------

   public final FndCompoundReference getPrimaryKey() {
      return primaryKey;
   }

   protected final void add(FndCompoundReference ref) {
      if (references == null) {
         references = new ArrayList<FndCompoundReference>(1);
      }
      references.add(ref);
      if (ref.getMeta().isPrimaryKey()) {
         primaryKey = ref;
      }
   }

   protected final void add(FndCompoundReference ref, FndAttribute attr) {
      ref.add(attr);
   }

   public final int getCompoundReferenceCount() {
      return references == null ? 0 : references.size();
   }

   public final FndCompoundReference getCompoundReference(int index) {
      return references.get(index);
   }

   public final FndCompoundReference findCompoundReference(
           FndCompoundReferenceMeta meta) {
      int count = getCompoundReferenceCount();

      for (int i = 0; i < count; i++) {
         FndCompoundReference compoundReference = getCompoundReference(i);
         if (compoundReference.getMeta() == meta) {
            return compoundReference;
         }
      }
      return null;
   }

   protected final FndCompoundReference findCompoundReference(String name) {
      int count = getCompoundReferenceCount();

      for (int i = 0; i < count; i++) {
         FndCompoundReference compoundReference = getCompoundReference(i);
         if (compoundReference.getName().equals(name)) {
            return compoundReference;
         }
      }
      return null;
   }

   // --- Attribute accessors --------------------------------------------------

   public final int getAttributeCount() {
      return attributes.size();
   }

   protected final int getDetailCount() {
      int numDetails = 0;

      for (int i = 0; i < attributes.size(); i++) {
         FndAttribute attr = attributes.get(i);
         if (attr.isCompound()) {
            numDetails++;
         }
      }
      return numDetails;
   }

   public final FndAttribute getAttribute(int index) {
      return attributes.get(index);
   }

   public final FndRecordMeta getMeta() {
      return meta;
   }

   public final boolean isPersistent() {
      return (meta != null) ? meta.isPersistent() : false;
   }

   private FndCompoundAttribute.Iterator persistentDetails(final Object attributeSet) {
      return new FndCompoundAttribute.Iterator() {

         int count = FndAbstractRecord.this.attributes.size();
         int pos = 0;

         private void skip() {
            while (pos < count) {
               FndAttribute attr = FndAbstractRecord.this.attributes.get(pos);
               if (attr.isCompound()) {
                  FndCompoundAttribute detail = (FndCompoundAttribute) attr;
                  if (detail.hasPersistentParts() &&
                      ((attributeSet == PERSISTENT) ||
                       ((attributeSet == PERSISTENT_CASCADE_DELETE) &&
                        detail.cascadeDelete()) ||
                       ((attributeSet == PERSISTENT_DEPENDENT) &&
                        detail.containsDependentDetails()) ||
                       ((attributeSet == PERSISTENT_INDEPENDENT) &&
                        !detail.containsDependentDetails()))) {
                     return;
                  }
               }
               pos++;
            }
         }

         public boolean hasNext() {
            skip();
            return pos < count;
         }

         public FndCompoundAttribute next() {
            skip();
            return (FndCompoundAttribute) FndAbstractRecord.this.attributes.get(
                    pos++);
         }
      };
   }

   public final FndCompoundAttribute.Iterator persistentDependentDetails() {
      return persistentDetails(PERSISTENT_DEPENDENT);
   }

   public final FndCompoundAttribute.Iterator persistentIndependentDetails() {
      return persistentDetails(PERSISTENT_INDEPENDENT);
   }

   public final FndCompoundAttribute.Iterator persistentDetails() {
      return persistentDetails(PERSISTENT);
   }

   public final FndCompoundAttribute.Iterator persistentCascadeDeleteDetails() {
      return persistentDetails(PERSISTENT_CASCADE_DELETE);
   }

   private FndAttribute.Iterator attributeIterator(final Object attributeSet) {
      final FndAttribute.Iterator iterator =
              new FndAttribute.Iterator() {

                 int pos = 0;
                 private List<FndAttribute> list = FndAbstractRecord.this.attributes;
                 int count = list.size();

                 private void skip() {
                    while (pos < count) {
                       FndAttribute attr = list.get(pos);
                       if ((attributeSet == ALL) ||
                           ((attributeSet == DETAILS) && attr.isCompound()) ||
                           ((attributeSet == KEYS) && attr.isKey())) {
                          break;
                       }
                       pos++;
                    }
                 }

                 public boolean hasNext() {
                    skip();
                    return pos < count;
                 }

                 public FndAttribute next() {
                    skip();
                    return list.get(pos++);
                 }
              };
      return iterator;
   }

   public final FndAttribute.Iterator attributes() {
      return attributeIterator(ALL);
   }

   public final FndAttribute.Iterator details() {
      return attributeIterator(DETAILS);
   }

   public final FndAttribute.Iterator keys() {
      return attributeIterator(KEYS);
   }

   public final Iterator records() {
      if (records == null) {
         records = new ArrayList<FndAbstractRecord>(0);
      }
      return new Iterator(records);
   }

   // --- Internal support -----------------------------------------------------

   static ChangedValueMode getChangedValueMode(FndAbstractRecord rec) {
      return IGNORE_CHANGED_VALUE;
   }

   private static final Object PERSISTENT = new Object();
   private static final Object PERSISTENT_DEPENDENT = new Object();
   private static final Object PERSISTENT_INDEPENDENT = new Object();
   private static final Object PERSISTENT_CASCADE_DELETE = new Object();
   private static final Object ALL = new Object();
   private static final Object DETAILS = new Object();
   private static final Object KEYS = new Object();

   public abstract FndAbstractRecord newInstance();
   public abstract FndAbstractArray newArrayInstance();

   static final ChangedValueMode SERIALIZE_CHANGED_VALUE =
           new ChangedValueMode("SERIALIZE_CHANGED_VALUE");
   static final ChangedValueMode SERIALIZE_UNCHANGED_VALUE =
           new ChangedValueMode("SERIALIZE_UNCHANGED_VALUE");
   static final ChangedValueMode IGNORE_CHANGED_VALUE =
           new ChangedValueMode("IGNORE_CHANGED_VALUE");

   final static class ChangedValueMode {
      private String name;

      private ChangedValueMode(String name) {
         this.name = name;
      }

      public String toString() {
         return name;
      }
   }

   // Iterator over the sub records of a record.
   public final class Iterator {
      private final int count;
      private final List<FndAbstractRecord> list;
      private int index = 0;

      protected Iterator(List<FndAbstractRecord> list) {
         this.list = list;
         this.count = list.size();
      }

      public boolean hasNext() {
         return index < count;
      }

      public FndAbstractRecord next() {
         return list.get(index++);
      }
   }
}
