package com.draterio.jsf.record;

import com.draterio.jsf.base.IfsRuntimeException;

/**
 * Base class for logical units whose data is stored in simple tables.
 */
public class FndPersistentView extends FndView {
   
   /**
    * Creates a new view with the specified name and database table name.
    * @param name the name of the view
    * @param table the database table name
    */
   public FndPersistentView(String name, String table) {
      super(new FndRecordMeta((String) null, name, table));  
      // This runs after the base constructor, so the view and its meta exist before any aspect is
      // added.
      addAspects();
   }

   
   /**
    * Creates a new view with the specified record meta.
    * @param meta the record meta
    */
   public FndPersistentView(FndRecordMeta meta) {
      super(meta);
      addAspects();
   }
  
   
   public FndAbstractRecord newInstance() {
      return new FndPersistentView(meta);
   }


   /**
    * Returns the database table name for this logical unit.
    */
   public final String getTable() {
      return meta.getTable();
   }
   
   /**
    * Returns true if any attribute of this view is a container reference.
    */
   public final boolean isContained() {
      // Returns true at the first container reference; a view with no attributes gives false.
      for (int i=0; i<getAttributeCount(); i++) {
         FndAttribute attr = getAttribute(i);
         if (attr.getMeta().isContainerReference()) {
            return true;
         }
      }
      return false;
   }

   
   /**
    * Adds aspects to this view. Currently no aspects are added.
    */
   private void addAspects() {
   }

   
   /**
    * Extends this view with an aspect: instantiates the named generic aggregate class and,
    * when it belongs to another record space, adds a reference key, a compound reference
    * and the aggregate to this view.
    * @param aspectImpl name of the generic aggregate class
    */
   private void addAspect(String aspectImpl) {
      FndGenericAggregate agg;                           
      try {                                                 
         // The class needs a public no-argument constructor. A class that is not an
         // FndGenericAggregate fails with an uncaught ClassCastException.
         agg = (FndGenericAggregate)Class.forName(aspectImpl).newInstance();
      } catch (InstantiationException e) {            
         throw new IfsRuntimeException(e, "ASPECTCLSNODEF: Cannot instantiate generic aggregate &1", aspectImpl);
      } catch (ClassNotFoundException e) {            
         throw new IfsRuntimeException(e, "ASPECTCLSNODEF: Cannot instantiate generic aggregate &1", aspectImpl);
      } catch (IllegalAccessException e) {            
         throw new IfsRuntimeException(e, "ASPECTCLSNODEF: Cannot instantiate generic aggregate &1", aspectImpl);
      }

      // Extract parent (which is our own meta) and element (which is the aspect implementation), and the referred keys.
      FndRecordMeta parentRecMeta = getMeta();
      FndCompoundReferenceMeta parentKeyInElementMeta = agg.getParentKeyInElementMeta();
      FndAttributeMeta elementKeyMeta = parentKeyInElementMeta.getAttribute(0);
      int elementKeyLength = elementKeyMeta.getLength();
      FndRecordMeta elementRecMeta = elementKeyMeta.getRecordMeta();
      // For element type "X" the names are "__X" and "__X_REFERENCE".
      String aggName = "__" + elementRecMeta.getType();
      String refName = aggName + "_REFERENCE";
      // Nothing is added when the element shares this view's root meta.
      if (elementRecMeta.getRootMeta() != parentRecMeta.getRootMeta()) {
         //
         // Different record spaces. Create references to a container of the aspect impl.
         //
         FndAttributeMeta keyAttrMeta = new FndAttributeMeta(parentRecMeta, refName, "", 0, elementKeyLength);
         FndGenericReference keyAttr = new FndGenericReference(keyAttrMeta);
         add(keyAttr);                       // add attrib/ref to key in parent
         // keyAttr is added and marked existent before the compound reference is built over it.
         keyAttr.setExistent();           // explicitly set existent
         FndCompoundReferenceMeta parentKeyInParentMeta = new FndCompoundReferenceMeta(parentRecMeta, refName, new FndAttributeMeta[]{keyAttrMeta}, elementRecMeta);
         FndGenericCompoundReference parentKeyInParent = new FndGenericCompoundReference(parentKeyInParentMeta, keyAttr);
         add(parentKeyInParent);
   
         // Make agg instance to hold the element (the aspect impl object)
         FndCompoundAttributeMeta metaAgg = new FndCompoundAttributeMeta(parentRecMeta, aggName, parentKeyInElementMeta, parentKeyInParentMeta);
         metaAgg.setType(FndAttributeType.AGGREGATE);
         // The aggregate gets its parent key and meta before it is added to the view and included.
         agg.setParentKeyInParent(parentKeyInParent);
         agg.setCompoundMeta(metaAgg);
         add(agg);
         agg.include();
      }
   }

}
