/*
 * Builds MARWIS request frames for NIR adjustment profiles and the pyrometer offset. Every factory
 * passes destination, source, a command code, command version 10, a payload, a log text, a
 * subcommand and this class to the inherited generate. It then casts the result to
 * UMB_Request_MARWIS. Queries and pyro steps send the inherited DummyByte as payload; only profile
 * read and calibrate carry real data.
 */
package raldavex.protocol.umb.marwis;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Request;

/**
 * Raldavex MARWIS-specific UMB Request
 * 
 */
public final class UMB_Request_MARWIS extends UMB_Request
{	
	public UMB_Request_MARWIS(UMB_Address _dst, UMB_Address _src, ByteBuffer _frame, String _logtext)
	{
		super(_dst, _src, _frame, _logtext);
	}
		
	/* ************************************** Adjustment profile Commands: ********************************** */
	/*
	 * NIR adjustment commands
	 */
	public static UMB_Request_MARWIS Gen_AdjProfileGetNum(UMB_Address destADD, UMB_Address sourceADD) 
	{
		// There is no parameter; the subcommand alone selects the count query. The reply is
		// decoded into getAdjProfileNum on the response side.
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_NIRADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, DummyByte, 
				"Get Number of Adustment profiles", UMB_Command_MARWIS.UMB_SUBCMD_NIRADJ_NUM_PROFILES, UMB_Request_MARWIS.class);
	}
	/**
	 * get properties and name of one Adjustment profile
	 * @param profileID
	 */
	public static UMB_Request_MARWIS Gen_AdjProfileGet(UMB_Address destADD, UMB_Address sourceADD, byte profileID) 
	{
		// The payload is just the single profile ID byte.
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_NIRADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, new byte[]{ profileID }, 
				"Read Adjustment profile", UMB_Command_MARWIS.UMB_SUBCMD_NIRADJ_PROFILE_GET, UMB_Request_MARWIS.class);
	}
	public static UMB_Request_MARWIS Gen_AdjProfileCalib(UMB_Address destADD, UMB_Address sourceADD, byte profileID, String newName, int emissivity) 
	{ 
		// Offsets 0 to 2 hold the ID, the emissivity, and a byte left zero by array
		// initialisation. The name fills offsets 3 to 18, and unwritten name bytes stay zero, so a
		// short name arrives zero-padded.
		byte dataBuf[] = new byte[1+1+16+1];  // ID, emissivity, one zero byte, then up to 16 bytes of name
		dataBuf[0] = profileID;
		// Only the low 8 bits of emissivity are kept; for example, 300 becomes 44.
		dataBuf[1] = (byte)emissivity;
		// ISO-8859-1 gives one byte per character, and characters outside it are replaced by '?'.
		// newName must not be null.
		byte nameBuf[] = newName.getBytes(Charset.forName("ISO-8859-1"));
		// Names longer than 16 bytes are cut: a 20-character name sends only its first 16
		// characters, with no zero byte among them.
		int minWriteLen = Math.min(nameBuf.length, 16);
		System.arraycopy(nameBuf, 0, dataBuf, 1+1+1, minWriteLen); 

		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_NIRADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, dataBuf, 
					"Calibrate adjustment profile", UMB_Command_MARWIS.UMB_SUBCMD_NIRADJ_PROFILE_CAL, UMB_Request_MARWIS.class);
	}
	public static UMB_Request_MARWIS Gen_AdjProfileCalibStatus(UMB_Address destADD, UMB_Address sourceADD) 
	{ 
		// Carries no profile ID; the status reply names the profile itself.
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_NIRADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, DummyByte, 
				"Query adjustment status", UMB_Command_MARWIS.UMB_SUBCMD_NIRADJ_PROFILE_STATUS, UMB_Request_MARWIS.class);
	}
	/*
	 * Pyro adjustment commands
	 */
	public static UMB_Request_MARWIS Gen_PyroOffsetPlus(UMB_Address destADD, UMB_Address sourceADD)
	{ 
		// The pyro factories differ only in subcommand (0x34 to 0x39) and log text. The response
		// side accepts each reply only when its length is exactly 2.
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_PYRO_ADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, DummyByte, 
				"Increment Pyro offset value", UMB_Command_MARWIS.UMB_SUBCMD_PYRO_ADJUSTMENT_PLUS, UMB_Request_MARWIS.class);
	}
	public static UMB_Request_MARWIS Gen_PyroOffsetPlusPlus(UMB_Address destADD, UMB_Address sourceADD)
	{
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_PYRO_ADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, DummyByte, 
				"Double increment Pyro offset value", UMB_Command_MARWIS.UMB_SUBCMD_PYRO_ADJUSTMENT_PLUSPLUS, UMB_Request_MARWIS.class);
	}
	public static UMB_Request_MARWIS Gen_PyroOffsetMinus(UMB_Address destADD, UMB_Address sourceADD)
	{
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_PYRO_ADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, DummyByte, 
				"Decrement Pyro offset value", UMB_Command_MARWIS.UMB_SUBCMD_PYRO_ADJUSTMENT_MINUS, UMB_Request_MARWIS.class);
	}
	public static UMB_Request_MARWIS Gen_PyroOffsetMinusMinus(UMB_Address destADD, UMB_Address sourceADD)
	{ 
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_PYRO_ADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, DummyByte, 
				"Double decrement Pyro offset value", UMB_Command_MARWIS.UMB_SUBCMD_PYRO_ADJUSTMENT_MINUSMINUS, UMB_Request_MARWIS.class);
	}
	public static UMB_Request_MARWIS Gen_PyroOffsetSave(UMB_Address destADD, UMB_Address sourceADD)
	{ 
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_PYRO_ADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, DummyByte, 
				"Save Pyro offset value", UMB_Command_MARWIS.UMB_SUBCMD_PYRO_ADJUSTMENT_SAVE, UMB_Request_MARWIS.class);
	}
	public static UMB_Request_MARWIS Gen_PyroOffsetReset(UMB_Address destADD, UMB_Address sourceADD)
	{ 
		return (UMB_Request_MARWIS)generate(destADD, sourceADD, UMB_Command_MARWIS.UMB_CMD_PYRO_ADJUSTMENT, UMB_Command_MARWIS.UMB_CMDVER_10, DummyByte, 
				"Reset Pyro offset value", UMB_Command_MARWIS.UMB_SUBCMD_PYRO_ADJUSTMENT_RESET, UMB_Request_MARWIS.class);
	}
}
