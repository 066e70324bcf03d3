package raldavex.protocol.datatypes;

/**
 * Unsigned 16-bit value; getBytes gives the two bytes low byte first, as the UMB frame carries them.
 */
public class UInt16
{
	private final int m_Value;

	public UInt16(int value)
	{
		// Only the low 16 bits are kept: 65536 becomes 0, -1 becomes 65535.
		m_Value = value & 0xFFFF;
	}

	public UInt16(short value)
	{
		this(TypeConversion.shortToUnsignedInt(value));
	}

	public int intValue()
	{
		return m_Value;
	}

	public byte[] getBytes()
	{
		// The byte casts keep the low 8 bits each: 0x1234 gives {0x34, 0x12}.
		return new byte[] { (byte)m_Value, (byte)(m_Value >> 8) };
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof UInt16) && ((UInt16)obj).m_Value == m_Value;
	}

	@Override
	public int hashCode()
	{
		return m_Value;
	}

	@Override
	public String toString()
	{
		return Integer.toString(m_Value);
	}
}
