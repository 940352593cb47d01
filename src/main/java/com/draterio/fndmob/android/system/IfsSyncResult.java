package com.draterio.fndmob.android.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Collects synced items per entity in two stages: registered into a buffer, then committed or
 * discarded together.
 */
public final class IfsSyncResult {

   public static enum SyncedItemState { NEW, MODIFIED, REMOVED }

   private HashMap<String, ArrayList<SyncedItem>> syncedItems;
   private HashMap<String, ArrayList<SyncedItem>> syncedItemsBuffer;

   public IfsSyncResult() {
      syncedItems = new HashMap<String, ArrayList<SyncedItem>>();
      syncedItemsBuffer = new HashMap<String, ArrayList<SyncedItem>>();
   }

   /**
    * Register a SyncedItem to this Result, but do not commit it yet.
    */
   public void registerSyncedItem(String entityName, SyncedItemState state, String[][] keyValues) {
      // The list for an entity is created on its first registered item.
      if (!syncedItemsBuffer.containsKey(entityName))
         syncedItemsBuffer.put(entityName, new ArrayList<SyncedItem>());
      
      syncedItemsBuffer.get(entityName).add(new SyncedItem(state, keyValues));
   }
      
   /**
    * Commits all registered SyncedItems to the SyncResult.
    */
   public void commitRegisteredItems() {
      // Existing entity lists are extended. A new entity takes over the buffer's list, which stays
      // intact because clear() only drops the map entries.
      for (Entry<String, ArrayList<SyncedItem>> entityItems: syncedItemsBuffer.entrySet()) {
         if (syncedItems.containsKey(entityItems.getKey())) {
            syncedItems.get(entityItems.getKey()).addAll(entityItems.getValue());
         } else {
            syncedItems.put(entityItems.getKey(), entityItems.getValue());
         }
      }
      syncedItemsBuffer.clear();
   }
   
   /**
    * Removes all recently registered synced items.
    */
   public void discardRegisteredItems() {
      syncedItemsBuffer.clear();
   }
   
   /**
    * @param entityName the Entity to check sync state for.
    * @return true if there is registered synced items for the given entity. 
    */
   public boolean hasSynced(String entityName) { 
      // Only committed items count. Buffered ones are ignored.
      return syncedItems.containsKey(entityName); 
   }
   
   /**
    * @param entityName entity for which to get synced items.
    * @return an iterable of SyncedItem for the given entity.
    */
   public Iterable<SyncedItem> getItems(String entityName) { 
      // Returns null for an entity never committed, so check hasSynced first.
      return syncedItems.get(entityName); 
   }
   
   /**
    * @return an Iterable with the names of all synced Entities
    */
   public Iterable<String> syncedEntities() {
      return syncedItems.keySet();
   }
   
   /**
    * Container class for the SyncedItem-data.
    */
   public static class SyncedItem {

      private SyncedItemState state;
      private String[][] keyValues;

      private SyncedItem(SyncedItemState state, String[][] keyValues) {
         this.state = state;
         // The array is kept as passed, so setValue writes into the caller's rows. Each row holds
         // [key, value].
         this.keyValues = keyValues;
      }

      public SyncedItemState getState() {
         return state;
      }

      public Iterable<Entry<String, String>> getKeyValues() { 
         return new Iterable<Entry<String, String>>() { 
            public Iterator<Entry<String, String>> iterator() { 
               return new Iterator<Entry<String, String>>() {
                     
                  private int index = 0;
                     
                  public boolean hasNext() { 
                     return keyValues.length > index; 
                  }
                  
                  public Entry<String, String> next() { 
                     return new Entry<String, String>() {

                        // Captures the current position and advances index, so an entry stays
                        // bound to its row number.
                        private final int entryIndex = index++;
                        
                        public String getKey() { 
                           return keyValues[entryIndex][0]; 
                        }
                        
                        public String getValue() { 
                           return keyValues[entryIndex][1];
                        }

                        public String setValue(String object) { 
                           String oldValue = keyValues[entryIndex][1];
                           keyValues[entryIndex][1] = object;
                           return oldValue;
                        }
                     };
                  }
                  
                  public void remove() {
                     // remove before any next() throws. With 3 rows and two next() calls, index is
                     // 2 and row 1 is dropped. index becomes 1, so next() returns the former row
                     // 2.
                     if (index == 0)
                        throw new IllegalStateException();
                     // Remove the element last returned by next()
                     int removed = index - 1;
                     String[][] newKeyValues = new String[keyValues.length - 1][2];
                     
                     for (int i = 0; i < keyValues.length; i++)
                        if (i != removed)
                           newKeyValues[i > removed ? i - 1 : i] = keyValues[i];
                     
                     // Replaces the item's array, so the removal affects every later iteration.
                     // Entries obtained earlier now index into the new array.
                     keyValues = newKeyValues;
                     index = removed;
                  }
               };
            }
         };
      }
   }
}
