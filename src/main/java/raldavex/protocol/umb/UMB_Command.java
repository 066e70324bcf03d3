/*
 * Holds the UMB command codes, command-version bytes and sub-command codes as byte constants;
 * nothing here is computed.
 */
package raldavex.protocol.umb;

public class UMB_Command
{
	public static final byte UMB_CMD_GET_FWSW_VERSION = 0x20;
	public static final byte UMB_CMD_E2_READ 	= 0x21;
	public static final byte UMB_CMD_E2_WRITE 	= 0x22;
	/**
	 * 0xf0 is above Byte.MAX_VALUE, so the cast stores it as -16, and comparisons must be made
	 * against raw bytes rather than ints.
	 */
	public static final byte UMB_CMD_E2_WRITE_PIN = (byte)0xf0;

	public static final byte UMB_CMD_GETCHANNEL 		= 0x23;
	public static final byte UMB_CMD_GETCHANNEL_MULTI 	= 0x2f;
	public static final byte UMB_CMD_RESET 				= 0x25;
	public static final byte UMB_CMD_STATUS 			= 0x26;
	public static final byte UMB_CMD_MONITOR 			= 0x2a;
	public static final byte UMB_CMD_TEST 				= 0x29;
	public static final byte UMB_CMD_GETDEVINFO 		= 0x2d;
	public static final byte UMB_CMD_FWUPDATE 			= 0x37;

	public static final byte UMB_CMDVER_10 = 0x10;
	public static final byte UMB_CMDVER_11 = 0x11;

	public static final byte UMB_SUBCMD_NONE = 0x00;
	public static final byte UMB_SUBCMD_RESET_SW = 0x10;
	public static final byte UMB_SUBCMD_RESET_DEL = 0x11;
	public static final byte UMB_SUBCMD_RESET_DEL_DEVID = 0x12;
	public static final byte UMB_SUBCMD_RESET_PRODPSEC = 0x13;

	/**
	 * These reuse 0x10 and 0x11 from the reset sub-commands, so a sub-command byte only has a
	 * meaning together with its command.
	 */
	public static final byte UMB_SUBCMD_TESTADJ_START = 0x10;
	public static final byte UMB_SUBCMD_TESTADJ_STOP = 0x11;


	public static final byte UMB_SUBCMD_GETDEVINFO_DEVNAME 				= 0x10;
	public static final byte UMB_SUBCMD_GETDEVINFO_DESCRIPTION				= 0x11;
	public static final byte UMB_SUBCMD_GETDEVINFO_HWSW_VERSION 			= 0x12;
	public static final byte UMB_SUBCMD_GETDEVINFO_EXTINFO 				= 0x13;
	public static final byte UMB_SUBCMD_GETDEVINFO_GETCHANNELS				= 0x16;
	public static final byte UMB_SUBCMD_GETDEVINFO_GETCHANNEL_INFO			= 0x30;
	public static final byte UMB_SUBCMD_GETDEVINFO_GETGROUPS				= 0x17;
	public static final byte UMB_SUBCMD_GETDEVINFO_BLVERSION 				= 0x40;


	public static final byte UMB_SUBCMD_FWUPDATE_INIT = 0x1;
	public static final byte UMB_SUBCMD_FWUPDATE_TX   = 0x10;

	/**
	 * Protected so the class is not instantiated outside its package and subclasses; it holds only
	 * constants.
	 */
	protected UMB_Command()
	{
	}
}
