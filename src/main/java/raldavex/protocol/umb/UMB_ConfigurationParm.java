/*
 * Holds one device configuration entry: its address, element type, element count and read-only
 * flag, plus its raw value bytes. The value starts as null and is filled through setDataValue.
 * getValueString and setValueString then convert between those bytes and text, according to
 * DataType and ValCount. A modified flag records changes made after the first value arrived.
 */
package raldavex.protocol.umb;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import raldavex.protocol.datatypes.TypeConversion;
import raldavex.protocol.datatypes.UInt16;

public class UMB_ConfigurationParm
{
    public final UInt16 Address;
    public final String Name;
    public final int ValCount;
    public final UMB_ConfigDataType DataType;
    /**
     * Raw value bytes; null until the first setDataValue, or an 8-bit or multi-value
     * setValueString.
     */
    private ByteBuffer m_DataValue;
    private boolean m_ForceWrite;
    public final boolean ReadOnly;
    private boolean m_Modified;

    public UMB_ConfigurationParm(UInt16 V_uiAddress,UMB_ConfigDataType V_DataType, int V_ValCount, boolean V_ReadOnly, String V_Name)
    {
        this.Address = V_uiAddress;
        this.Name = V_Name;
        this.ValCount = V_ValCount;
        this.DataType = V_DataType;
        m_DataValue = null;
        m_ForceWrite = false;
        ReadOnly = V_ReadOnly;
        m_Modified = false;
    }


    public boolean isModified()
    {
        return m_Modified;
    }


    /**
     * Size is ValCount times the element width, so 3 CFG_U16 values need 6 bytes and a CFG_STR
     * with ValCount 16 needs 16 bytes.
     */
    public int getDataSize()
    {

        switch (this.DataType)
        {
            case CFG_S16:
            case CFG_U16:
                return (ValCount * 2);

            case CFG_U32:
            case CFG_S32:
            case CFG_F32:
                return (ValCount * 4);

            case CFG_S8:
            case CFG_U8:
            case CFG_STR:
            default:
                break;
        }

        return this.ValCount;

    }


    public String getValueString()
    {
        if(null == this.m_DataValue)
            return "UNKNOWN";

        // Arrays of numbers are shown as hex of the whole backing array; single values are decoded
        // from index 0 in the buffer's own byte order.
        if( (this.ValCount > 1) && (this.DataType != UMB_ConfigDataType.CFG_STR) )
        {
            return TypeConversion.byteArrayToHexString(this.m_DataValue.array());
        }
        else
        {
            try
            {
                switch (this.DataType)
                {
                    case CFG_S8:
                        return Byte.toString(this.m_DataValue.get(0));

                    case CFG_U8:
                        return Integer.toString(TypeConversion.byteToUnsignedInt(this.m_DataValue.get(0)));

                    case CFG_S16:
                    case CFG_U16:
                        // Signed and unsigned 16-bit values both print in the range 0..65535, so a
                        // stored 0xFFFF gives "65535".
                        return Integer.toString(this.m_DataValue.getShort(0) & 0xFFFF);

                    case CFG_S32:
                    case CFG_U32:
                        return Long.toString(this.m_DataValue.getInt(0));

                    case CFG_F32:
                        return Float.toString(this.m_DataValue.getFloat(0));

                    case CFG_STR:
                            // trim removes trailing characters at or below space, which drops the
                            // zero padding after the text.
                            return new String(this.m_DataValue.array(), "ISO-8859-1").trim();


                    default:
                        break;
                }
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        return Byte.toString(this.m_DataValue.get(0));
    }

    public void setValueString(String value)
    {
        // Multi-value numbers are parsed from hex into a new buffer, which replaces the old one.
        if( (this.ValCount > 1) && (this.DataType != UMB_ConfigDataType.CFG_STR) )
        {
            this.m_DataValue = ByteBuffer.wrap(TypeConversion.hexStringToByteArray(value));
        }
        else
        {
            try
            {
                switch (this.DataType)
                {
                    case CFG_S8:
                    case CFG_U8:
                    {
                        this.m_DataValue = ByteBuffer.allocate(1);
                        // CFG_U8 parses through int, so "200" is accepted and wraps to byte -56;
                        // CFG_S8 accepts only -128..127.
                        this.m_DataValue.put(0, (this.DataType == UMB_ConfigDataType.CFG_U8) ? (byte)Integer.parseInt(value) : Byte.parseByte(value));
                        break;

                    }

                    case CFG_S16:
                    case CFG_U16:
                    {
                        // The 16-bit, 32-bit and float cases write into the existing buffer, so a
                        // value must already be set; if none is, the exception is caught below and
                        // the value stays unchanged.
                        this.m_DataValue.clear();
                        this.m_DataValue.putShort(0, (short)(Integer.parseInt(value) & 0xFFFF));
                        break;
                    }

                    case CFG_S32:
                    case CFG_U32:
                    {
                        this.m_DataValue.clear();
                        // Parsing as a long accepts 0..4294967295, and the cast keeps the low 32
                        // bits.
                        this.m_DataValue.putInt(0, (int)Long.parseLong(value));
                        break;
                    }

                    case CFG_F32:
                    {
                        this.m_DataValue.clear();
                        this.m_DataValue.putFloat(0, Float.parseFloat(value));
                        break;
                    }

                    case CFG_STR:
                    {
                        byte[] buffer = value.getBytes(StandardCharsets.US_ASCII);
                        // leave room for a terminating zero when the text is too long
                        int maxLength = buffer.length > this.m_DataValue.capacity() ? (this.m_DataValue.capacity() - 1) : buffer.length;

                        // Zero-filling first clears leftover characters from a longer earlier
                        // text. With capacity 8, "abc" is followed by five zeros, and a 10-byte
                        // text is cut to 7 bytes.
                        Arrays.fill(this.m_DataValue.array(), (byte)0);
                        this.m_DataValue.clear();
                        this.m_DataValue.position(0);
                        this.m_DataValue.put(buffer, 0, maxLength);
                        break;

                    }

                    default:
                    {
                        this.m_DataValue = ByteBuffer.allocate(1);
                        this.m_DataValue.put(0, Byte.parseByte(value));
                    }

                }
            }
            catch(Exception e)
            {   // probably parsing failure
                e.printStackTrace();
            }
        }

        // Set on every call, including calls whose parse threw.
        this.m_Modified = true;
    }

    public ByteBuffer getDataValue()
    {
        return m_DataValue;
    }


	/**
	 * The first value, which replaces null, does not count as a change; only later replacements
	 * mark the parameter as modified.
	 */
	public void setDataValue(byte[] value)
	{
		if(null != this.m_DataValue)
			this.m_Modified = true;


		// wrap shares the caller's array, so later writes to that array change this value.
		this.m_DataValue = ByteBuffer.wrap(value);
	}


    public void setDataValue(ByteBuffer buf)
    {
        if(null != this.m_DataValue)
            this.m_Modified = true;

        this.m_DataValue = buf;
    }

    protected void setForceWrite(boolean forceWrite)
    {
        m_ForceWrite = forceWrite;
    }

}
