package com.draterio.jsf.record;

import com.draterio.jsf.base.ApplicationException;
import com.draterio.jsf.base.FndContext;
import com.draterio.jsf.base.IfsException;
import com.draterio.jsf.base.IfsRuntimeException;
import com.draterio.jsf.base.ParseException;
import com.draterio.jsf.base.SystemException;
import com.draterio.jsf.record.serialization.FndSimpleArrayParser;
import com.draterio.jsf.record.serialization.FndUtil;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a simple array attribute. An array is represented by a zero-based sequence of elements of
 * the same type. The type can be any Java primitive data type (long, double, boolean) or String, Date or binary data.
 */
public final class FndSimpleArray extends FndBinary {
    
    /**
     * This map must stay declared above the ElementType constants. Static fields initialize in
     * textual order, and each ElementType constructor registers itself here, so moving it below
     * them would hit a null map during class initialization.
     */
    private static Map<String, ElementType> elementTypes = new HashMap<String, ElementType>();

    /**
     * Element type identifier for long.
     * 
     */
    public static final ElementType LONG = new ElementType("LONG", "long");
    
    /**
     * Element type identifier for double.
     * 
     */
    public static final ElementType DOUBLE = new ElementType("DOUBLE", "double");
    
    /**
     * Element type identifier for java.lang.String.
     * 
     */
    public static final ElementType STRING = new ElementType("STRING", "String");
    
    /**
     * Element type identifier for java.util.Date.
     * 
     */
    public static final ElementType DATE = new ElementType("DATE", "Date");
    
    /**
     * Element type identifier for binary data represented as byte[]
     * 
     */
    public static final ElementType BINARY = new ElementType("BINARY", "byte[]");
    
    /**
     * Element type identifier for boolean.
     * 
     */
    public static final ElementType BOOLEAN = new ElementType("BOOLEAN", "boolean");
    
    private ElementType elementType;
    
    /**
     * Default constructor 
     * 
     */
    public FndSimpleArray() {
        // Gives an attribute with a null name and the STRING element type.
        this(null);
    }
    
    /**
     * Construct an FndSimpleArray attribute of {@link #STRING} element type.
     * 
     * @param attributeName name of the attribute
     */
    public FndSimpleArray(String attributeName) {
        this(attributeName, STRING);
    }

    /**
     * Construct an FndSimpleArray attribute of given element type. 
     * 
     * @param attributeName name of the attribute
     * @param elementType element type for the array.
     */
    public FndSimpleArray(String attributeName, ElementType elementType) {
        super(attributeName, FndAttributeType.SIMPLE_ARRAY);
        
        setElementType(elementType);
    }
    
    public FndSimpleArray(FndAttributeMeta attributeMeta, ElementType elementType) {
        super(attributeMeta, FndAttributeType.SIMPLE_ARRAY);
        
        setElementType(elementType);
    }

    private void setElementType(ElementType elementType) {
        // The assert runs only when assertions are enabled. Otherwise a null element type is
        // stored as given.
        assert elementType != null : "Null ElementType passed to FndSimpleArray constructor";
        
        this.elementType = elementType;
    }
    
    @Override
    protected FndAttribute newAttribute(FndAttributeMeta attributeMeta) {
        // The new attribute keeps this attribute's element type instead of falling back to STRING.
        return new FndSimpleArray(attributeMeta, elementType);
    }

    /**
     * Copies the internal value of another simple array attribute to this attribute.
     */
    public void setValue(FndSimpleArray attribute) throws ApplicationException {
        // Only the raw value is copied. The element types of the two attributes are not compared.
        setValue(attribute.getValue());
    }
    
    @Override
    public void assign(FndBinary from) throws ApplicationException, SystemException {
        super.assign(from);
    }

    /**
     * Returns the element type.
     * 
     * @return element type.
     */
    public ElementType getElementType() {
        return elementType;
    }
        
    /**
     * Convenience method to fetch the array value when the element type is {@link #DATE}. 
     * Parses the internal format array and returns the array elements in a new array of 
     * the corresponding subtype (java.util.Date) 
     * 
     * @return the array value as a Date[], or null if this attribute is null
     * @throws ParseException if the array parsing failed
     */
    public Date[] getDateArray() throws ParseException {
        DateArray arr = new DateArray();
        // The DateArray helper rejects any stored element type other than DATE.
        getParser().parse(getValue(), arr);
        return arr.getArray();
    }
    
    /**
     * Convenience method to set {@link #DATE} array value in simple format.
     * Sets the array value in simple format to the internal format. 
     * 
     * @param arr array to set to this attribute. Passing arr as null will cause
     * the array to be set to null
     * @throws IfsException if the operation failed 
     */
    public void setDateArray(Date[] arr) throws IfsException {
        // An empty array is not turned into null here. It goes to the formatter like any other
        // non-null array.
        if (arr == null)
            setNull();
        else
            setValue(getParser().format(new DateArray(arr)));
    }

    /**
     * Convenience method to fetch the array value when the element type is {@link #STRING}. 
     * Parses the internal format array and returns the array elements in a new array of 
     * the corresponding subtype (String) 
     * 
     * @return the array value as a String[], or null if this attribute is null
     * @throws ParseException if the array parsing failed
     */
    public String[] getStringArray() throws ParseException {
        StringArray arr = new StringArray();
        getParser().parse(getValue(), arr);
        return arr.getArray();
    }
    
    /**
     * Convenience method to set {@link #STRING} array value in simple format.
     * Sets the array value in simple format to the internal format. 
     * 
     * @param arr array to set to this attribute. Passing arr as null will cause
     * the array to be set to null
     * @throws IfsException if the operation failed 
     */
    public void setStringArray(String[] arr) throws IfsException {
        if (arr == null)
            setNull();
        else
            setValue(getParser().format(new StringArray(arr)));
    }
    
    /**
     * Convenience method to fetch the array value when the element type is {@link #LONG}. 
     * Parses the internal format array and returns the array elements in a new array of 
     * the corresponding subtype (long) 
     * 
     * @return the array value as a long[], or null if this attribute is null
     * @throws ParseException if the array parsing failed
     */
    public long[] getLongArray() throws ParseException {
        LongArray arr = new LongArray();
        getParser().parse(getValue(), arr);
        return arr.getArray();
    }
    
    /**
     * Convenience method to set {@link #LONG} array value in simple format.
     * Sets the array value in simple format to the internal format. 
     * 
     * @param arr array to set to this attribute. Passing arr as null will cause
     * the array to be set to null
     * @throws IfsException if the operation failed 
     */
    public void setLongArray(long[] arr) throws IfsException {
        if (arr == null)
            setNull();
        else
            setValue(getParser().format(new LongArray(arr)));
    }

    /**
     * Convenience method to fetch the array value when the element type is {@link #BOOLEAN}. 
     * Parses the internal format array and returns the array elements in a new array of 
     * the corresponding subtype (boolean) 
     * 
     * @return the array value as a boolean[], or null if this attribute is null
     * @throws ParseException if the array parsing failed
     */
    public boolean[] getBooleanArray() throws ParseException {
        BooleanArray arr = new BooleanArray();
        getParser().parse(getValue(), arr);
        return arr.getArray();
    }
    
    /**
     * Convenience method to set {@link #BOOLEAN} array value in simple format.
     * Sets the array value in simple format to the internal format. 
     * 
     * @param arr array to set to this attribute. Passing arr as null will cause
     * the array to be set to null
     * @throws IfsException if the operation failed 
     */
    public void setBooleanArray(boolean[] arr) throws IfsException {
        if (arr == null)
            setNull();
        else
            setValue(getParser().format(new BooleanArray(arr)));
    }

    /**
     * Convenience method to fetch the array value when the element type is {@link #DOUBLE}. 
     * Parses the internal format array and returns the array elements in a new array of 
     * the corresponding subtype (double) 
     * 
     * @return the array value as a double[], or null if this attribute is null
     * @throws ParseException if the array parsing failed
     */
    public double[] getDoubleArray() throws ParseException {
        DoubleArray arr = new DoubleArray();
        getParser().parse(getValue(), arr);
        return arr.getArray();
    }
    
    /**
     * Convenience method to set {@link #DOUBLE} array value in simple format.
     * Sets the array value in simple format to the internal format. 
     * 
     * @param arr array to set to this attribute. Passing arr as null will cause
     * the array to be set to null
     * @throws IfsException if the operation failed 
     */
    public void setDoubleArray(double[] arr) throws IfsException {
        if (arr == null)
            setNull();
        else
            setValue(getParser().format(new DoubleArray(arr)));
    }
    
    /**
     * Convenience method to fetch the array value when the element type is {@link #BINARY}. 
     * Parses the internal format array and returns the array elements in a new array of 
     * the corresponding subtype (byte[][]) 
     * 
     * @return the array value as a byte[][], or null if this attribute is null
     * @throws ParseException if the array parsing failed
     */
    public byte[][] getBinaryArray() throws ParseException {
        BinaryArray arr = new BinaryArray();
        getParser().parse(getValue(), arr);
        return arr.getArray();
    }
    
    /**
     * Convenience method to set {@link #BINARY} array value in simple format.
     * Sets the array value in simple format to the internal format. 
     * 
     * @param arr array to set to this attribute. Passing arr as null will cause
     * the array to be set to null
     * @throws IfsException if the operation failed 
     */
    public void setBinaryArray(byte[][] arr) throws IfsException {
        if (arr == null)
            setNull();
        else
            setValue(getParser().format(new BinaryArray(arr)));
    }

    /**
     * A new parser is created for every call, so no parser state carries over between calls.
     */
    private FndSimpleArrayParser getParser() {
        return new FndSimpleArrayParser();
    }
    
    /**
     * Types are compared by name. A value stored as one type cannot be read through a getter for
     * another type; the helper's setElementType rejects it with ELEMTYPEMIS.
     */
    private static void checkElementType(String parsedType, ElementType expectedElementType) throws ParseException {
        if (!expectedElementType.toString().equals(parsedType))
            throw new ParseException("ELEMTYPEMIS:Element type mismatch. Parsed type [&1]. Element type [&2].", parsedType, expectedElementType.toString());
    }
    
    /**
     * This method always throws. Callers rely on that, so a slot whose value is rejected is never
     * assigned.
     */
    private void illegalValueError(Exception ex, String value, ElementType elementType) throws ParseException {
        String msg = "BADELEMVALUE:Illegal value [&1] for &2 element in attribute &3.&4";
        
        if (ex == null)
            throw new ParseException(msg, value, elementType.toString(), getParentRecord().getName(), getName());
        else
            throw new ParseException(ex, msg, value, elementType.toString(), getParentRecord().getName(), getName());
    }


    /**
     * The accepted names are exactly the ElementType names, and the order of the tests has no
     * effect. Any other name, including null, throws ParseException.
     */
    public FndSimpleArrayParser.DestArray createDestArray(String elemType) throws ParseException {
        FndSimpleArrayParser.DestArray arr;
        
        if ("LONG".equals(elemType))
            arr = new LongArray();
        else if ("DOUBLE".equals(elemType))
            arr = new DoubleArray();
        else if ("STRING".equals(elemType))
            arr = new StringArray();
        else if ("DATE".equals(elemType))
            arr = new DateArray();
        else if ("BINARY".equals(elemType))
            arr = new BinaryArray();
        else if ("BOOLEAN".equals(elemType))
            arr = new BooleanArray();
        else
            throw new ParseException("BADELEMTYPE:Invalid simple array element type [&1].", elemType);

        return arr;
    }
    
    public void setValue(FndSimpleArrayParser.DestArray arr) throws IfsException {

        // Null fails every instanceof test below, so after setNull() nothing else runs. Any other
        // DestArray implementation falls through all branches and leaves the value unchanged.
        if (arr == null)
            setNull();

        // Each branch reformats through the typed setter. The kind of array is not checked against
        // this attribute's element type.
        if (arr instanceof LongArray)
            setLongArray(((LongArray) arr).getArray());
        else if (arr instanceof DoubleArray)
            setDoubleArray(((DoubleArray) arr).getArray());
        else if (arr instanceof StringArray)
            setStringArray(((StringArray) arr).getArray());
        else if (arr instanceof DateArray)
            setDateArray(((DateArray) arr).getArray());
        else if (arr instanceof BinaryArray)
            setBinaryArray(((BinaryArray) arr).getArray());
        else if (arr instanceof BooleanArray)
            setBooleanArray(((BooleanArray) arr).getArray());
    }

    /**
     * Each helper serves both directions. It is built with an array for formatting, or empty and
     * then filled by setSize and parseValue when parsing.
     */
    private class BinaryArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray {
        private byte[][] arr;
        
        public BinaryArray() {
            super();
        }
        
        public BinaryArray(byte[][] arr) {
            super();
            this.arr = arr;
        }

        @Override
        public int getSize() {
            // A null array reports size 0.
            return arr == null ? 0 : arr.length;
        }

        @Override
        public String getElementType() {
            return BINARY.toString();
        }

        @Override
        public String formatValue(int position) {
            try {
                byte[] value = arr[position];
                // A null element is formatted as null, and parseValue maps null back to null, so
                // null entries survive a round trip.
                return value == null ? null : FndUtil.toBase64Text(value);
            } catch (IOException e) {
                // IOException is wrapped in a runtime exception because formatValue declares no
                // checked exceptions.
                throw new IfsRuntimeException(e, "FORMATBINELEM:Encoding of array element failed.");
            }
        }

        @Override
        public void setSize(int size) {
            // Sizing replaces any earlier array. Positions passed to parseValue must then lie in 0
            // to size - 1.
            arr = new byte [size][];
        }

        @Override
        public void setElementType(String type) throws ParseException {
            checkElementType(type, BINARY);
        }

        @Override
        public void parseValue(int position, String value) throws ParseException {
            try {
                arr[position] = value == null ? null : FndUtil.fromBase64Text(value);
            } catch (IOException e) {
                illegalValueError(e, value, BINARY);
            }
        }

        public byte[][] getArray() {
            return arr;
        }
    }

    private class DoubleArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray {
        private double[] arr;
        
        public DoubleArray() {
            super();
        }
        
        public DoubleArray(double[] arr) {
            super();
            this.arr = arr;
        }

        @Override
        public int getSize() {
            return arr == null ? 0 : arr.length;
        }

        @Override
        public String getElementType() {
            return DOUBLE.toString();
        }

        @Override
        public String formatValue(int position) {
            // String.valueOf and Double.parseDouble agree on every value. For example, 1.0E10, NaN
            // and Infinity all read back unchanged.
            return String.valueOf(arr[position]);
        }

        @Override
        public void setSize(int size) {
            arr = new double [size];
        }

        @Override
        public void setElementType(String type) throws ParseException {
            checkElementType(type, DOUBLE);
        }

        @Override
        public void parseValue(int position, String value) throws ParseException {
            try {
                arr[position] = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                illegalValueError(e, value, DOUBLE);
            }
        }

        public double[] getArray() {
            return arr;
        }
    }

    private class BooleanArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray {
        private boolean[] arr;
        
        public BooleanArray() {
            super();
        }
        
        public BooleanArray(boolean[] arr) {
            super();
            this.arr = arr;
        }

        @Override
        public int getSize() {
            return arr == null ? 0 : arr.length;
        }

        @Override
        public String getElementType() {
            return BOOLEAN.toString();
        }

        @Override
        public String formatValue(int position) {
            // Values are written upper case, but parsing ignores case, so "true" and "True" are
            // also accepted.
            return arr[position] ? "TRUE" : "FALSE";
        }

        @Override
        public void setSize(int size) {
            arr = new boolean [size];
        }

        @Override
        public void setElementType(String type) throws ParseException {
            checkElementType(type, BOOLEAN);
        }

        @Override
        public void parseValue(int position, String value) throws ParseException {
            // Null or any text other than TRUE/FALSE is reported as an illegal value.
            if ("TRUE".equalsIgnoreCase(value))
                arr[position] = true;
            else if ("FALSE".equalsIgnoreCase(value))
                arr[position] = false;
            else
                illegalValueError(null, value, BOOLEAN);
        }

        public boolean[] getArray() {
            return arr;
        }
    }

    private class LongArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray {
        private long[] arr;
        
        public LongArray() {
            super();
        }
        
        public LongArray(long[] arr) {
            super();
            this.arr = arr;
        }

        @Override
        public int getSize() {
            return arr == null ? 0 : arr.length;
        }

        @Override
        public String getElementType() {
            return LONG.toString();
        }

        @Override
        public String formatValue(int position) {
            return String.valueOf(arr[position]);
        }

        @Override
        public void setSize(int size) {
            arr = new long [size];
        }

        @Override
        public void setElementType(String type) throws ParseException {
            checkElementType(type, LONG);
        }

        @Override
        public void parseValue(int position, String value) throws ParseException {
            try {
                // Long.parseLong throws NumberFormatException for null and for out-of-range text
                // such as 9223372036854775808. Both are reported as illegal values.
                arr[position] = Long.parseLong(value);
            } catch (NumberFormatException e) {
                illegalValueError(e, value, LONG);
            }
        }

        public long[] getArray() {
            return arr;
        }
    }

    private class StringArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray {
        private String[] arr;
        
        public StringArray() {
            super();
        }
        
        public StringArray(String[] arr) {
            super();
            this.arr = arr;
        }

        @Override
        public int getSize() {
            return arr == null ? 0 : arr.length;
        }

        @Override
        public String getElementType() {
            return STRING.toString();
        }

        @Override
        public String formatValue(int position) {
            return arr[position];
        }

        @Override
        public void setSize(int size) {
            arr = new String [size];
        }

        @Override
        public void setElementType(String type) throws ParseException {
            checkElementType(type, STRING);
        }

        @Override
        public void parseValue(int position, String value) {
            // Strings are stored without validation, and null is kept as null.
            arr[position] = value;
        }

        public String[] getArray() {
            return arr;
        }
    }
    
    private class DateArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray {
        /**
         * The format is taken once when the helper is created. One format or parse pass therefore
         * uses a single pattern throughout.
         */
        private SimpleDateFormat dateFormat = FndContext.getCurrentTimestampFormat();
        private Date[] arr;
        
        public DateArray() {
            super();
        }
        
        public DateArray(Date[] arr) {
            super();
            this.arr = arr;
        }

        @Override
        public int getSize() {
            return arr == null ? 0 : arr.length;
        }

        @Override
        public String getElementType() {
            return DATE.toString();
        }

        @Override
        public String formatValue(int position) {
            Date value = arr[position];
            return value == null ? null : dateFormat.format(value);
        }

        @Override
        public void setSize(int size) {
            arr = new Date [size];
        }

        @Override
        public void setElementType(String type) throws ParseException {
            checkElementType(type, DATE);
        }

        @Override
        public void parseValue(int position, String value) throws ParseException {
            try {
                // Text must match the current timestamp format exactly as SimpleDateFormat reads
                // it. A mismatch is reported as an illegal DATE value.
                arr[position] = value == null ? null : dateFormat.parse(value);
            } catch (java.text.ParseException e) {
                illegalValueError(e, value, DATE);
            }
        }

        public Date[] getArray() {
            return arr;
        }
    }

    /**
     * A deserialized instance is a new object, not one of the constants, and is not registered.
     * Compare element types by toString(), as checkElementType does, rather than by identity.
     */
    public static final class ElementType implements Serializable {
        private String name;
        private String javaType;
        
        private ElementType(String name, String javaType) {
            this.name = name;
            this.javaType = javaType;
            // Registration happens only here, so only the six constants above are known to
            // parse(). Reusing a name would replace the earlier entry.
            elementTypes.put(name, this);
        }
        
        /**
         * Lookup is by the registered name and is case-sensitive. "LONG" resolves, but "long" or
         * any getJavaType() text throws ParseException.
         */
        public static ElementType parse(String value) throws ParseException {
            ElementType et = elementTypes.get(value);
            if ( et == null )
               throw new ParseException("FNDSIMPLEARRTYPE:Invalid FndSimpleArray element type [&1]", value);
            return et;
        }
        
        @Override
        public String toString() {
            return name;
        }
        
        public String getJavaType() {
            return javaType;
        }
    }
}
