package raldavex.protocol.datatypes;

import java.nio.ByteBuffer;

public class CheckSumCalculator
{
	private String m_last_error;

	/**
	 * Sums the first length bytes and writes the low 16 bits of the sum, high byte first, at
	 * buffer[length] and buffer[length+1], so the array needs two spare bytes past length.
	 */
	public void AppendCRC(byte buffer[], int length)
	{
		int nChkSum = 0;

		for (int i = 0; i < length; i++)
		{
			nChkSum = UpdCRCSum(buffer[i], nChkSum);

		}
		ByteBuffer pCrc = ByteBuffer.allocate(4);
		pCrc.putInt(nChkSum);

		// ByteBuffer is big-endian, so index 2 and 3 are the low 16 bits of the sum; a sum of
		// 0x0123 stores 0x01, 0x23.
		buffer[length + 0] = pCrc.array()[2];
		buffer[length + 1] = pCrc.array()[3];

	}


	public String LastError()
	{
		return m_last_error;
	}

	public void AppendCRC16(byte[] buffer, int length)
	{
		int nChkSum = 0;

		for (int i = 0; i < length; i++)
		{
			nChkSum = UpdCRC16(buffer[i], nChkSum);
		}

		ByteBuffer pCrc = ByteBuffer.allocate(4);
		pCrc.putInt(nChkSum);

		buffer[length + 0] = pCrc.array()[2];
		buffer[length + 1] = pCrc.array()[3];
	}


    /**
     * length counts the whole frame including the two trailing check bytes; anything shorter than
     * 3 bytes is rejected without setting the error text.
     */
    public boolean CheckCRC(byte[] buffer, int startOffset, int length, boolean throwOnError)
    {
        int uiCrc = 0;

        if(length < 3)
        {
            return false;
        }


        try
        {
            // From here length marks where the received check bytes start, and the sum covers
            // startOffset up to that point.
            length -= 2;

            // The two check bytes are read as an unsigned 16-bit value, high byte first, and
            // compared with the low 16 bits of the sum.
            ByteBuffer pByteBuffer = ByteBuffer.wrap(buffer, length, 2);


            for (int i = startOffset; i < length; i++)
            {
                uiCrc = UpdCRCSum(buffer[i], uiCrc);

            }


            if((uiCrc & 0xFFFF) != TypeConversion.shortToUnsignedInt(pByteBuffer.getShort()))
            {
                if (throwOnError)
                {
                    m_last_error = String.format("crc mismatch - received %d calculated %d !", TypeConversion.shortToUnsignedInt(pByteBuffer.getShort(length)), uiCrc & 0xFFFF);
                }

                return false;
            }

        }
        catch(Exception e)
        {
            m_last_error = "() exception: " + e.getMessage();


            return false;
        }


        return true;
    }

	public boolean CheckCRC(byte[] buffer, int startOffset, int length)
	{
		return CheckCRC(buffer, startOffset, length, false);
	}



    /**
     * The running value starts at startCrc and covers every byte but the last two, which hold the
     * received check value.
     */
    public boolean CheckCRC16(byte[] buffer, int length, int startCrc, boolean throwOnError)
    {
		int crc;
		ByteBuffer crc_buf;

		try
		{
			// Below two bytes there is no room for a check value, so the error text is set even
			// when throwOnError is false.
			if (length < 2)
			{
				m_last_error = String.format("(): buffer length invalid %d", length);
				return false;
			}
			crc = startCrc;

			for (int i = 0; i < length - 2; i++)
			{
				crc = UpdCRC16(buffer[i], crc);
			}

			crc_buf = ByteBuffer.wrap(buffer, length - 2, 2);

			if (TypeConversion.shortToUnsignedInt(crc_buf.getShort()) != crc)
			{
				if (throwOnError)
				{
					m_last_error = String.format("(): crc mismatch - received %d calculated %d", TypeConversion.shortToUnsignedInt(crc_buf.getShort(length - 2)), crc);
				}
				return false;
			}
		}
		catch (Exception e)
		{
			m_last_error = "() exception:" + e.getMessage();
			return false;
		}

		return true;
	}


	public boolean CheckCRC16(byte[] buffer, int length, int startCrc)
	{
		return CheckCRC16(buffer, length, startCrc, false);
	}


	private int UpdCRCSum(byte data, int sum)
	{
		return (sum + data);
	}


	// Calculates a new CRC16
	public int UpdCRC16(byte cp, int crc)
	{
		int i;
		byte ch = cp;

		for (i = 0; i < 8; i++)
		{
			crc = (crc >> 1) ^ (((crc & 1) ^ (ch & 1)) != 0 ? 0x8408 : 0);
			ch >>= 1;
		}
		return (crc);
	}


}
