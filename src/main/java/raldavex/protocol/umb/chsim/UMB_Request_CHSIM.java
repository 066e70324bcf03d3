/*
 * Builds cloud-simulator request frames. Each static factory packs its arguments into a payload
 * byte array and passes it to the inherited generate together with a CHSIM command code, command
 * version 10, no subcommand and a log text. It also passes this class, so the result can be cast
 * back to UMB_Request_CHSIM. The constructor only forwards to UMB_Request.
 */
package raldavex.protocol.umb.chsim;

import java.nio.ByteBuffer;

import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;

/**
 * Raldavex CHS-Cloudsimulator-specific UMB Request
 * 
 */
public class UMB_Request_CHSIM extends UMB_Request
{
	public UMB_Request_CHSIM(UMB_Address _dst, UMB_Address _src, ByteBuffer _frame, String _logtext)
	{
		super(_dst, _src, _frame, _logtext);
	}
	
	/* **************************************  Set value Commands: ********************************** */
	public static UMB_Request_CHSIM Gen_SetCloudHeight(UMB_Address destADD, UMB_Address sourceADD, UInt16 height_km) 
	{
		// The payload is whatever UInt16.getBytes returns for the value; its width and byte order
		// come from UInt16, not from this class.
		return (UMB_Request_CHSIM)generate(destADD, sourceADD, UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_HEIGHT, UMB_Command_CHSIM.UMB_CMDVER_10, height_km.getBytes(), 
				"Set cloud height", UMB_Command_CHSIM.UMB_SUBCMD_NONE, UMB_Request_CHSIM.class);
	}
	public static UMB_Request_CHSIM Gen_SetCloudThickness(UMB_Address destADD, UMB_Address sourceADD, UInt16 thickness_m) 
	{
		return (UMB_Request_CHSIM)generate(destADD, sourceADD, UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_THICKNESS, UMB_Command_CHSIM.UMB_CMDVER_10, thickness_m.getBytes(), 
				"Set cloud thickness", UMB_Command_CHSIM.UMB_SUBCMD_NONE, UMB_Request_CHSIM.class);
	}
	public static UMB_Request_CHSIM Gen_SetCloudBacklight(UMB_Address destADD, UMB_Address sourceADD, int brightness, boolean enablePulsing) 
	{
		// The payload is two bytes: brightness, then the pulsing flag (1 for on, 0 for off). The
		// cast keeps only the low 8 bits of brightness, so 255 is sent as 0xFF and 256 wraps to
		// 0x00.
		byte pulsing =  (byte) (enablePulsing?1:0);
		byte bright = (byte)brightness;
		byte data[] = {bright, pulsing};
		return (UMB_Request_CHSIM)generate(destADD, sourceADD, UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_BACKLIGHT, UMB_Command_CHSIM.UMB_CMDVER_10, data, 
				"Set cloud backlight", UMB_Command_CHSIM.UMB_SUBCMD_NONE, UMB_Request_CHSIM.class);
	}
	public static UMB_Request_CHSIM Gen_SaveCloudSettings(UMB_Address destADD, UMB_Address sourceADD)
	{
		// Save takes no arguments, so the inherited DummyByte fills the payload slot.
		return (UMB_Request_CHSIM)generate(destADD, sourceADD, UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_SAVE_VALUES, UMB_Command_CHSIM.UMB_CMDVER_10, DummyByte, 
				"Save current cloud settings", UMB_Command_CHSIM.UMB_SUBCMD_NONE, UMB_Request_CHSIM.class);
	}
}
