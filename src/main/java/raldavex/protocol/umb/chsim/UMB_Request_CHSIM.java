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
	public UMB_Request_CHSIM(UMB_Address _src, UMB_Address _dst, ByteBuffer _frame, String _logtext)
	{
		super(_src, _dst, _frame, _logtext);
	}
	
	/* **************************************  Set value Commands: ********************************** */
	public static UMB_Request_CHSIM Gen_SetCloudHeight(UMB_Address sourceADD, UMB_Address destADD, UInt16 height_km) 
	{
		// The UInt16 is sent as the bytes its getBytes returns, and the byte order comes from that
		// class. Subcommand 0 means this command carries no subcommand.
		return (UMB_Request_CHSIM)generate(sourceADD, destADD, UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_HEIGHT, (byte)16, height_km.getBytes(), 
				"Set cloud height", (byte)0, UMB_Request_CHSIM.class);
	}
	public static UMB_Request_CHSIM Gen_SetCloudThickness(UMB_Address sourceADD, UMB_Address destADD, UInt16 thickness_m) 
	{
		return (UMB_Request_CHSIM)generate(sourceADD, destADD, UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_THICKNESS, (byte)16, thickness_m.getBytes(), 
				"Set cloud thickness", (byte)0, UMB_Request_CHSIM.class);
	}
	/**
	 * brightness is cut to its low byte with no range check, so 256 is sent as 0 and 300 as 44.
	 */
	public static UMB_Request_CHSIM Gen_SetCloudBacklight(UMB_Address sourceADD, UMB_Address destADD, int brightness, boolean enablePulsing) 
	{
		byte pulsing =  (byte) (enablePulsing?1:0);
		byte bright = (byte)brightness;
		// The payload order is brightness first, then the pulse flag, which is sent as 1 or 0.
		byte data[] = {bright, pulsing};
		return (UMB_Request_CHSIM)generate(sourceADD, destADD, UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_BACKLIGHT, (byte)16, data, 
				"Set cloud backlight", (byte)0, UMB_Request_CHSIM.class);
	}
	public static UMB_Request_CHSIM Gen_SaveCloudSettings(UMB_Address sourceADD, UMB_Address destADD)
	{
		// No value is sent with this command, so the filler DummyByte stands in as the payload.
		return (UMB_Request_CHSIM)generate(sourceADD, destADD, UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_SAVE_VALUES, (byte)16, DummyByte, 
				"Save current cloud settings", (byte)0, UMB_Request_CHSIM.class);
	}
}
