/*
 * Represents a device address as a one-byte class ID and a one-byte device ID, and converts
 * between that pair and a packed 16-bit value with the class in the high byte. The constants are
 * class IDs, with zero as broadcast. Static helpers pull both bytes out of an int address.
 */
package raldavex.protocol.umb;

import raldavex.protocol.datatypes.UInt16;

public class UMB_Address
{
	public final int classID;
	public final int devID;


	public static final int UMB_CLASS_BROADCAST = 0;
	public static final int UMB_CLASS_SENSOR_RAIN = 0x20;
	public static final int UMB_CLASS_SENSOR_WIND = 0x80;
	public static final int UMB_CLASS_SENSOR_VISABILITY = 0x30;
	public static final int UMB_CLASS_SENSOR_ROAD_PRO = 0x90;
	public static final int UMB_CLASS_SENSOR_ROAD = 0x10;
	public static final int UMB_CLASS_SENSOR_SNOWDEPTH = 0xb0;
	public static final int UMB_CLASS_SENSOR_ROAD_ACTIVE = 0x40;
	public static final int UMB_CLASS_SENSOR_ROAD_NONINVASIVE = 0x50;
	public static final int UMB_CLASS_SENSOR_ROAD_NONINVASIVE_MOBILE = 0xa0;
	public static final int UMB_CLASS_STATION_WEATHER_COMPACT = 0x70;
	public static final int UMB_CLASS_DEVICE_CH_SIMULATOR = 0xc0;
	public static final int UMB_CLASS_TRANSMITTER_UNIVERSION = 0x60;

	public UMB_Address(int classID, int devID)
	{
		this.classID 	= classID;
		this.devID 		= devID;
	}


	/**
	 * Unpacks a 16-bit address: 0x2001 gives class 0x20 and device 0x01.
	 */
	public UMB_Address(UInt16 buffer)
	{
		this.classID = (buffer.intValue() >> 8) & 0xFF;
		this.devID 	 = buffer.intValue() & 0xFF;
	}


	/**
	 * The two-byte form puts the device ID first, as in a little-endian 16-bit value, so class
	 * 0x20 and device 0x01 give {0x01, 0x20}.
	 */
	public byte[] getRawAddress()
	{
		byte[] buffer = new byte[2];

		buffer[1] = (byte)(classID); // HiByte
		buffer[0] = (byte)(devID); // LoByte


		return buffer;
	}

	public UInt16 getRawAddressUInt16()
	{
		return new UInt16(((classID << 8) | devID) & 0xFFFF);
	}

	/**
	 * True only when the low 24 bits are zero, so 0x01000000 passes and 0x00000100 does not.
	 */
	public static boolean checkAddress(int addr)
    {
        if((addr & 0x00FFFFFF) == 0)
            return true;
        else
            return false;
    }

    public static int extractClassID(int UMBAddr)
    {
        return ((UMBAddr >> 8) & 0xFF);
    }

    public static int extractDeviceID(int UMBAddr)
    {
        return (UMBAddr & 0xFF);
    }
}
