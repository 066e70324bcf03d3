package raldavex.protocol.datatypes;

public class TypeConversion
{
	public static int byteToUnsignedInt(byte b)
	{
		// Masking drops the sign extension: (byte)0xFF gives 255, not -1.
		return b & 0xFF;
	}

	public static int shortToUnsignedInt(short s)
	{
		return s & 0xFFFF;
	}

	public static long intToUnsignedLong(int i)
	{
		// The long mask keeps the top bit as value: -1 gives 4294967295.
		return i & 0xFFFFFFFFL;
	}

	/**
	 * Two upper-case hex digits a byte; {0x0A, 0xFF} gives "0AFF".
	 */
	public static String byteArrayToHexString(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/**
	 * Reverse of byteArrayToHexString; an odd trailing digit is ignored.
	 */
	public static byte[] hexStringToByteArray(String hex)
	{
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
