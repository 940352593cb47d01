package com.draterio.jsf.record;

/**
 * Base class for logical unit entity views. Every such view contains
 * the OBJ_ID and OBJ_VERSION attributes.
 */
public class FndLUEntityView extends FndBaseEntityView {

   /**
    * These metas belong to each instance. Each constructor points them at the
    * record meta of the view being built.
    */
   private final FndAttributeMeta objVersionMeta = new FndAttributeMeta(true, "OBJ_VERSION", "OBJVERSION", 2000);
   private final FndAttributeMeta objIdMeta = new FndAttributeMeta(true, "OBJ_ID", "OBJID", 50);

   public final FndAlpha objVersion = new FndAlpha(objVersionMeta);
   public final FndAlpha objId = new FndAlpha(objIdMeta);

   public FndLUEntityView(FndRecordMeta meta) {
      super(meta);
      objIdMeta.setRecordMeta(meta);
      objVersionMeta.setRecordMeta(meta);
      // objId is added before objVersion, which fixes their attribute order.
      add(objId);
      add(objVersion);
   }
   public FndLUEntityView(String name, String table, String entity) {
      super(new FndRecordMeta(name, table, entity));
      // meta here is the inherited field, already set by the super constructor.
      objIdMeta.setRecordMeta(meta);
      objVersionMeta.setRecordMeta(meta);
      add(objId);
      add(objVersion);
   }
   
   public FndAbstractRecord newInstance() {
      // This returns a plain FndLUEntityView; a subclass must override it to keep its own type.
      return new FndLUEntityView(meta);
   }

   
   /**
    * The makeParentDirty method does nothing for LU entity since no view can have parent LU entity.
    */
   /* package */ final boolean makeParentDirty() {
      return false;
   }
   /**
    * Returns true if the specified attribute is accounted for already in this entityview type.
    */
   protected boolean isEntityAttribute(FndAttribute attr) {
      // Identity comparison: only this instance's own two fields match.
      return attr == objId ||
             attr == objVersion;
   }

   /**
    * Retrieves the LOB table name.
    */
   public final String getLobTable() {
      return meta.getLobTable();
   }
}
