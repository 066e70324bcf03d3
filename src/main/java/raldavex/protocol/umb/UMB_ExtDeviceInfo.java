/*
 * Decodes an extended device-info block. The 16-bit fields are little-endian at offsets 0, 2, 4
 * and 11, and single bytes sit at offsets 6 to 10. The array needs at least 13 bytes, or getShort
 * throws IndexOutOfBoundsException.
 */
package raldavex.protocol.umb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import raldavex.protocol.datatypes.UInt16;

public class UMB_ExtDeviceInfo
{
	public final UInt16 LfdNr;
	public final UInt16 MMJJ;
	public final UInt16 ProjektNr;
	public final byte Stueli;
	public final byte Splan;
	public final byte Hardware;
	public final byte Software;
	public final byte E2Version;
	public final UInt16 DevVersion;

	public UMB_ExtDeviceInfo(byte[] buffer) throws IndexOutOfBoundsException
	{
		ByteBuffer pBuffer;

		pBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);

		// Bytes 0x34, 0x12 give 0x1234.
		this.LfdNr = new UInt16(pBuffer.getShort(0));
		this.MMJJ = new UInt16(pBuffer.getShort(2));
		this.ProjektNr = new UInt16(pBuffer.getShort(4));
		this.Stueli = buffer[6];
		this.Splan = buffer[7];
		this.Hardware = buffer[8];
		this.Software = buffer[9];
		this.E2Version = buffer[10];
		this.DevVersion = new UInt16(pBuffer.getShort(11));
	}

}
