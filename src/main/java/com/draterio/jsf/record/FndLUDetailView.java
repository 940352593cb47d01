/*
 * Entity view whose protected constructor only passes its record meta upward.
 */
package com.draterio.jsf.record;

public class FndLUDetailView extends FndLUEntityView {

   protected FndLUDetailView(FndRecordMeta meta) {
      super(meta);
   }
}
