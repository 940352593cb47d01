/*
 * Entity view subclass that only forwards its two constructors.
 */
package com.draterio.jsf.record;

/**
 * Base class for all wrapper/island views.
 */
public class FndLUWrapperView extends FndLUEntityView {

   /**
    * Builds a fresh record meta from the three names.
    */
   public FndLUWrapperView(String name, String table, String entity) {
      super(new FndRecordMeta(name, table, entity));
   }
   public FndLUWrapperView(FndRecordMeta meta) {
      super(meta);
   }

}
