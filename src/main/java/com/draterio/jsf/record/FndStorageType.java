/*
 * Fixed set of two storage kinds, each constant registering itself in a shared static list that
 * getStorageTypes returns in declaration order.
 */
package com.draterio.jsf.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class FndStorageType implements Serializable {
   /**
    * Must stay declared before the constants: static initializers run top to bottom, and a
    * constructor run while this field is still null would throw NullPointerException.
    */
   private static List<FndStorageType> types = new ArrayList<FndStorageType>();
   public static final FndStorageType STANDARD_STORAGE = new FndStorageType("STANDARD_STORAGE");
   public static final FndStorageType XML_STORAGE = new FndStorageType("XML_STORAGE");

   private String type;

   private FndStorageType(String type) {
      this.type = type;
      types.add(this);
   }

   @Override
   public String toString() {
      return type;
   }

   public static List<FndStorageType> getStorageTypes() {
      return types;
   }
}
