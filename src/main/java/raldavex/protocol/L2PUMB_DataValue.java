/*
 * Decodes one typed numeric value from its raw little-endian bytes. The constructor pairs a data
 * type code with the caller's byte array. getString renders the value as decimal or hex text, and
 * the get*Value methods widen it to a Java primitive when the type fits and throw
 * ClassCastException when it does not. createFromString builds a new value by parsing text. Every
 * read is absolute from offset 0, so the buffer position never affects the getters.
 */
package raldavex.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.protocol.datatypes.TypeConversion;

public class L2PUMB_DataValue {
    /**
     * ByteBuffer.wrap uses the constructor's array directly, so later changes to that array show
     * through; the byte order set on it governs every multi-byte read.
     */
    private final ByteBuffer m_Data;
    public final Byte Datatype;

    public L2PUMB_DataValue(byte datatype, byte[] data) {
        this.Datatype = datatype;
        this.m_Data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String getString() {
        return getString(false);
    }

    /**
     * A format is picked first and each type branch then fills it; integers are wrapped in literal
     * braces, e.g. S16 bytes {0x18, 0xFC} read little-endian as -1000 and give "{-1000}", or
     * "{FC18}" when hex is set.
     */
    public String getString(boolean hex) {
        String format;

        if(hex) {
            format = "{%X}";
        } else {
            format = "{%d}";
        }

        switch (this.Datatype) {
        case L2PUMB_DataType.L2PUMB_DataType_F32:
            // Floating values have no hex form here and print "-"; in decimal they get six
            // fractional digits, e.g. "1.500000".
            if(hex) {
                format = "-";
            } else {
                format = String.format("%.06f", this.m_Data.getFloat(0));
            }
            break;
        case L2PUMB_DataType.L2PUMB_DataType_F64:
            if(hex) {
                format = "-";
            } else {
                format = String.format("%.06f", this.m_Data.getDouble(0));
            }
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S16:
            format = String.format(format, this.m_Data.getShort(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S32:
            format = String.format(format, this.m_Data.getInt(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S8:
            // S8 is formatted as read, so the byte 0xFF gives "{-1}" in decimal and "{FF}" in hex.
            format = String.format(format, this.m_Data.get(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U16:
            format = String.format(format, TypeConversion.shortToUnsignedInt(this.m_Data.getShort(0)));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U32:
            format = String.format(format, TypeConversion.intToUnsignedLong(this.m_Data.getInt(0)));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U8:
            format = String.format(format, TypeConversion.byteToUnsignedInt(this.m_Data.get(0)));
            break;
        default:
            // Codes outside the eight known types produce "--" instead of throwing.
            format = "--";
        }

        return format;
    }

    /**
     * Only S8 is accepted; every other type, U8 included, throws ClassCastException with the type
     * tag in its message.
     */
    public byte getByteValue() throws ClassCastException {
        byte retVal;

        if(this.Datatype == L2PUMB_DataType.L2PUMB_DataType_S8) {
            retVal = this.m_Data.get(0);
        } else {
            throw new ClassCastException("Converting '"
                    + L2PUMB_DataType.GetName(this.Datatype)
                    + "' to short not possible");
        }

        return retVal;
    }

    /**
     * Accepts only the types that fit a short: U8, S8 and S16. U16 and wider types throw
     * ClassCastException.
     */
    public short getShortValue() throws ClassCastException {
        short retVal;

        switch (this.Datatype) {
        case L2PUMB_DataType.L2PUMB_DataType_U8:
            retVal = (short)(TypeConversion.byteToUnsignedInt(this.m_Data.get(0)));

            break;
        case L2PUMB_DataType.L2PUMB_DataType_S8:
            // The implicit widening sign-extends S8, so 0xFF becomes -1.
            retVal = this.m_Data.get(0);

            break;
        case L2PUMB_DataType.L2PUMB_DataType_S16:
            retVal = this.m_Data.getShort(0);

            break;
        default:
            throw new ClassCastException("Converting '"
                    + L2PUMB_DataType.GetName(this.Datatype)
                    + "' to short not possible");
        }

        return retVal;
    }

    /**
     * Widens every integer type of up to 32 bits; floating types and unknown codes throw
     * ClassCastException.
     */
    public int getIntValue() {
        int retVal;

        switch (this.Datatype) {
        case L2PUMB_DataType.L2PUMB_DataType_U8:
            retVal = TypeConversion.byteToUnsignedInt(this.m_Data.get(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S8:
            retVal = this.m_Data.get(0);
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U16:
            retVal = TypeConversion.shortToUnsignedInt(this.m_Data.getShort(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S16:
            retVal = this.m_Data.getShort(0);
            break;
        // U32 shares the S32 read and returns the raw 32 bits as a signed int, so bytes {0xFF,
        // 0xFF, 0xFF, 0xFF} come back as -1.
        case L2PUMB_DataType.L2PUMB_DataType_U32:
        case L2PUMB_DataType.L2PUMB_DataType_S32:
            retVal = this.m_Data.getInt(0);
            break;
        default:
            throw new ClassCastException("Converting '"
                    + L2PUMB_DataType.GetName(this.Datatype)
                    + "' to short not possible");
        }

        return retVal;
    }

    /**
     * Accepts every integer type and F32 but not F64, which throws ClassCastException.
     */
    public float getFloatValue() {
        float retVal;

        switch (this.Datatype) {
        case L2PUMB_DataType.L2PUMB_DataType_U8:
            retVal = TypeConversion.byteToUnsignedInt(this.m_Data.get(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S8:
            retVal = this.m_Data.get(0);
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U16:
            retVal = TypeConversion.shortToUnsignedInt(this.m_Data.getShort(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S16:
            retVal = this.m_Data.getShort(0);
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U32:
            // A float keeps only 24 significant bits, so 32-bit integer sources above 16777216 may
            // be rounded to the nearest float.
            retVal = TypeConversion.intToUnsignedLong(this.m_Data.getInt(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S32:
            retVal = this.m_Data.getInt(0);
            break;
        case L2PUMB_DataType.L2PUMB_DataType_F32:
            retVal = this.m_Data.getFloat(0);
            break;
        default:
            throw new ClassCastException("Converting '"
                    + L2PUMB_DataType.GetName(this.Datatype)
                    + "' to short not possible");
        }

        return retVal;
    }

    /**
     * The only getter that accepts all eight types; every 32-bit integer fits a double exactly.
     */
    public double getDoubleValue() {
        double retVal;

        switch (this.Datatype) {
        case L2PUMB_DataType.L2PUMB_DataType_U8:
            retVal = TypeConversion.byteToUnsignedInt(this.m_Data.get(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S8:
            retVal = this.m_Data.get(0);
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U16:
            retVal = TypeConversion.shortToUnsignedInt(this.m_Data.getShort(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S16:
            retVal = this.m_Data.getShort(0);
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U32:
            retVal = TypeConversion.intToUnsignedLong(this.m_Data.getInt(0));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_S32:
            retVal = this.m_Data.getInt(0);
            break;
        case L2PUMB_DataType.L2PUMB_DataType_F32:
            retVal = this.m_Data.getFloat(0);
            break;
        case L2PUMB_DataType.L2PUMB_DataType_F64:
            retVal = this.m_Data.getDouble(0);
            break;
        default:
            throw new ClassCastException("Converting '"
                    + L2PUMB_DataType.GetName(this.Datatype)
                    + "' to short not possible");
        }

        return retVal;
    }

    /**
     * Builds a new value sized by type, e.g. 4 bytes for U32 or F32, and writes the parsed number
     * at offset 0; it reads no state of this instance, and an unknown code returns null.
     */
    public L2PUMB_DataValue createFromString(String Value, byte datatype) {
        L2PUMB_DataValue retVal = null;

        switch (datatype) {
        case L2PUMB_DataType.L2PUMB_DataType_U8: // U8 = 0x10,
        case L2PUMB_DataType.L2PUMB_DataType_S8: // S8 = 0x11,
            retVal = new L2PUMB_DataValue(datatype, new byte[1]);
            // Byte.valueOf parses signed text only, so for U8 the text must lie in -128..127 or a
            // NumberFormatException is thrown; the same applies to Short.valueOf for U16 and to
            // Integer.valueOf for U32.
            retVal.m_Data.put(Byte.valueOf(Value));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U16: // U16 = 0x12,
        case L2PUMB_DataType.L2PUMB_DataType_S16: // S16 = 0x13,
            retVal = new L2PUMB_DataValue(datatype, new byte[2]);
            retVal.m_Data.putShort(Short.valueOf(Value));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_U32: // U32 = 0x14,
        case L2PUMB_DataType.L2PUMB_DataType_S32: // S32 = 0x15,
            retVal = new L2PUMB_DataValue(datatype, new byte[4]);
            retVal.m_Data.putInt(Integer.valueOf(Value));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_F32:
            retVal = new L2PUMB_DataValue(datatype, new byte[4]);
            retVal.m_Data.putFloat(Float.valueOf(Value));
            break;
        case L2PUMB_DataType.L2PUMB_DataType_F64:
            retVal = new L2PUMB_DataValue(datatype, new byte[8]);
            retVal.m_Data.putDouble(Double.valueOf(Value));
            break;
        }

        return retVal;
    }
}
