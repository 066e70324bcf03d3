/*
 * Wraps a 16-bit PIN; the constants hold the PINs for E2 writes and for test commands, and
 * ByteArray returns its bytes through UInt16.getBytes.
 */
package raldavex.protocol.umb;

import raldavex.protocol.datatypes.UInt16;

public class UMB_PinCode
{
	public static final UInt16 UMB_PINCODE_E2_WRITE = new UInt16(0x2209);
	public static final UInt16 UMB_PINCODE_TESTCMD = new UInt16(0x7322);

	public final UInt16 PinCode;

    public UMB_PinCode(UInt16 value)
    {
        PinCode = value;
    }

    public byte[] ByteArray()
    {
        return PinCode.getBytes();
    }








}
