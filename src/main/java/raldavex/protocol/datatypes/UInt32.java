package raldavex.protocol.datatypes;

/**
 * Unsigned 32-bit value; getBytes gives the four bytes low byte first, as the UMB frame carries them.
 */
public class UInt32
{
	private final long m_Value;

	public UInt32(long value)
	{
		m_Value = value & 0xFFFFFFFFL;
	}

	public int intValue()
	{
		// Values from 2^31 up come back negative: 4294967295 gives -1.
		return (int)m_Value;
	}

	public byte[] getBytes()
	{
		// 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
		return new byte[] { (byte)m_Value, (byte)(m_Value >> 8), (byte)(m_Value >> 16), (byte)(m_Value >> 24) };
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof UInt32) && ((UInt32)obj).m_Value == m_Value;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(m_Value);
	}

	@Override
	public String toString()
	{
		return Long.toString(m_Value);
	}
}
