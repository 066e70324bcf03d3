/*
 * Lists the eight numeric data type codes a value can carry, each with a short tag, a readable
 * name and its width in bytes. At class load a static block fills the public Values list. GetName
 * and GetSize scan that list linearly, so a caller can label a type code and learn how many bytes
 * to read for it.
 */
package raldavex.protocol;

import java.util.ArrayList;

public class L2PUMB_DataType {
    /**
     * Unsigned 8-bit width Integer. Range: 0 - 255
     */
    public static final byte L2PUMB_DataType_U8 = (byte) 0x10;
    /**
     * Signed 8-bit width Integer. Range: -128 - 127
     */
    public static final byte L2PUMB_DataType_S8 = (byte) 0x11;
    /**
     * Unsigned 16-bit width Integer. Range: 0 - 65535
     */
    public static final byte L2PUMB_DataType_U16 = (byte) 0x12;
    /**
     * Signed 16-bit width Integer. Range: -32768 - 32767
     */
    public final static byte L2PUMB_DataType_S16 = (byte) 0x13;
    /**
     * Unsigned 32-bit width Integer. Range: 0 - 4294967295
     */
    public static final byte L2PUMB_DataType_U32 = (byte) 0x14;
    /**
     * Signed 32-bit width Integer. Range: -2147483648 - 2147483647
     */
    public static final byte L2PUMB_DataType_S32 = (byte) 0x15;
    /**
     * 32-bit Floating point value (IEEE 754)
     */
    public static final byte L2PUMB_DataType_F32 = (byte) 0x16;
    /**
     * 64-bit Floating point value (IEEE 754)
     */
    public static final byte L2PUMB_DataType_F64 = (byte) 0x17;

    /**
     * Datatype collection
     */
    public static class DataTypeCollection {
        /**
         * The code byte as it appears in the raw data, compared against the constants above.
         */
        public final byte DataType;
        public final String Id;
        public final String Name;
        /**
         * The width in bytes of the encoded value: 1, 2, 4 or 8 for the registered types.
         */
        public final int Size;

        public DataTypeCollection(byte datatype, String id, String name, int size) {
            DataType = datatype;
            Id = id;
            Name = name;
            Size = size;
        }
    }

    /**
     * All available Datatypes
     */
    public static final ArrayList<DataTypeCollection> Values = new ArrayList<>();

    static {
        Values.add(new DataTypeCollection(L2PUMB_DataType_U8, "U8", "Unsigned Byte", 1));
        Values.add(new DataTypeCollection(L2PUMB_DataType_S8, "S8", "Signed Byte", 1));
        Values.add(new DataTypeCollection(L2PUMB_DataType_U16, "U16", "Unsigned Short", 2));
        Values.add(new DataTypeCollection(L2PUMB_DataType_S16, "S16", "Signed Short", 2));
        Values.add(new DataTypeCollection(L2PUMB_DataType_U32, "U32", "Unsigned Integer", 4));
        Values.add(new DataTypeCollection(L2PUMB_DataType_S32, "S32", "Signed Integer", 4));
        Values.add(new DataTypeCollection(L2PUMB_DataType_F32, "F32", "Float 32", 4));
        Values.add(new DataTypeCollection(L2PUMB_DataType_F64, "F64", "Float 64", 8));
    }

    /**
     * Returns the short tag such as "S16", not the longer Name field; an unregistered code gives
     * "UNKNOWN".
     */
    public static String GetName(byte datatype) {
        String Value = "UNKNOWN";

        for(DataTypeCollection c : Values) {
            if(c.DataType == datatype) {
                Value = c.Id;
            }
        }

        return Value;
    }

    /**
     * Returns the byte width for a code, e.g. GetSize((byte)0x17) is 8 for F64; an unregistered
     * code yields 0, so a buffer sized from it would be empty.
     */
    public static int GetSize(byte datatype) {
        int Value = 0;

        for(DataTypeCollection c : Values) {
            if(c.DataType == datatype) {
                Value = c.Size;
            }
        }

        return Value;
    }
}
