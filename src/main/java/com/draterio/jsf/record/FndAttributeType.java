/*
 * Defines a closed set of attribute types, one shared instance per type, each pairing a display
 * name with one or more serialisation markers. Every private constructor call appends its instance
 * to a static registry in declaration order. The two static lookups scan that registry front to
 * back and return the first type whose marker or name matches, or null if none does. toString
 * yields the primary marker.
 */
package com.draterio.jsf.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * These match the types in the compact IOB serialisation format.
 */
public final class FndAttributeType implements Serializable {
	
   private String name;
   private String typeMarker;
   private String[] typeMarkers = {};
   private boolean key;
   
   /**
    * Must stay declared above the constants: static initialisers run in text order, so the list
    * has to exist before the first constructor adds to it.
    */
   private static List types = new ArrayList();
   
   public static final FndAttributeType ALPHA = new FndAttributeType("Alpha", new String[] { "A", "LPA" });
   public static final FndAttributeType BINARY = new FndAttributeType("Binary", "R.B64");
   public static final FndAttributeType BOOLEAN = new FndAttributeType("Boolean", "B");
   public static final FndAttributeType DATE = new FndAttributeType("Date", "D");   
   public static final FndAttributeType DECIMAL = new FndAttributeType("Decimal", "DEC");
   public static final FndAttributeType ENUMERATION = new FndAttributeType("Enum", "ENUM");
   public static final FndAttributeType INTEGER = new FndAttributeType("Integer", "I");
   public static final FndAttributeType NUMBER = new FndAttributeType("Number", "N");  
   public static final FndAttributeType TEXT = new FndAttributeType("Text", new String[] { "T", "LPT" });
   public static final FndAttributeType TIME = new FndAttributeType("Time", "DT");
   public static final FndAttributeType TIMESTAMP = new FndAttributeType("Timestamp", "DTS");
   public static final FndAttributeType VARIANT = new FndAttributeType("Variant", "V");
   public static final FndAttributeType AGGREGATE = new FndAttributeType("Aggregate", "AGGREGATE");
   public static final FndAttributeType ARRAY = new FndAttributeType("Array", "ARRAY");
   public static final FndAttributeType SIMPLE_ARRAY = new FndAttributeType("SimpleArray", "R.SA");
   
   /**
    *  Not a real attribute type.
    */
   public static final FndAttributeType UNKNOWN = new FndAttributeType("Unknown", "UNKNOWN");
   
   private FndAttributeType(String name, String[] typeMarkers) {
      this.name = name;
      // The first marker is the primary one, returned by getTypeMarker and toString, so callers
      // must pass at least one marker.
      this.typeMarker = typeMarkers[0];
      this.key = false;
      
      this.typeMarkers = typeMarkers;
      types.add(this);
   }
   
   private FndAttributeType(String name, String typeMarker)
   {
      this(name, new String[] { typeMarker });
   }
   
   public String getName() {
      return name;
   }
      
   public String getTypeMarker() {
      return typeMarker;
   }
   
   public String[] getTypeMarkers() {
	  return typeMarkers;
   } 
   
   public String toString() {
      return typeMarker;
   }
   
   public boolean isKey() {
      return key;
   }
   
   public static FndAttributeType toAttributeType(String typeMarker) {
      for (int i=0;i<types.size();i++) {
         FndAttributeType type = (FndAttributeType)types.get(i);
         // The primary marker matches ignoring case, the others only exactly: "a" finds ALPHA, but
         // "lpa" matches no type and the method returns null.
         if (type.getTypeMarker().equalsIgnoreCase(typeMarker)
        	|| Arrays.asList(type.getTypeMarkers()).contains(typeMarker)) 
         {
            return type;
         }
      }
      // Reached for a null marker or one no registered type carries.
      return null;
   }
   
   public static FndAttributeType toAttributeTypeForName(String name) {
      for (int i=0;i<types.size();i++) {
         FndAttributeType type = (FndAttributeType)types.get(i);
         // Names compare ignoring case, so "simplearray" yields SIMPLE_ARRAY.
         if (type.getName().equalsIgnoreCase(name)) {
            return type;
         }
      }
      return null;
   }
}
