/*
 * Parses MARWIS replies. The CheckAndParse_Hook override receives length, command and subcommand,
 * sets a name in m_Name and checks a minimum or exact length. It then decodes bytes from fixed
 * RawFrame offsets starting at 12 into the nested UMB_ResponseData_MARWIS, which callers read
 * through getResponseData. It returns true only for a recognised command/subcommand whose length
 * check passes.
 */
package raldavex.protocol.umb.marwis;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Response;

/**
 * Raldavex MARWIS-specific UMB Response
 * 
 */
public final class UMB_Response_MARWIS extends UMB_Response
{
	/**
	 * Each field keeps its default (0 or null) until a reply with its subcommand is parsed, and
	 * the next such reply overwrites it.
	 */
	public static class UMB_ResponseData_MARWIS extends UMB_Response.UMB_ResponseData
	{
		// UMB_CMD_NIRADJUST sub-commands
		private int mAdjProfileNum = 0;   // UMB_SUBCMD_NIRADJ_NUM_PROFILES
		/// @brief Adjustment serial response: adjustment profile properties and name
		private UMB_MARWIS_AdjProfile mAdjProfile = null;            // UMB_SUBCMD_NIRADJ_PROFILE_GET
		private UMB_MARWIS_AdjProfileStatus mAdjProfileStatus = null;// UMB_SUBCMD_NIRADJ_PROFILE_STATUS
		
		@SuppressWarnings("synthetic-access")
		public UMB_ResponseData_MARWIS()
		{
			
		}
		public int getAdjProfileNum() { return mAdjProfileNum; }
		public UMB_MARWIS_AdjProfile getAdjProfile() { return mAdjProfile; }
		public UMB_MARWIS_AdjProfileStatus getAdjProfileStatus() { return mAdjProfileStatus; }
	}
	
	private final UMB_ResponseData_MARWIS mResponseData;
	
	public UMB_Response_MARWIS(UMB_Address destADD, UMB_Address sourceADD, ByteBuffer _frameptr)
	{
		super(destADD, sourceADD, _frameptr);
		mResponseData = new UMB_ResponseData_MARWIS();
	}
	@Override
	public UMB_ResponseData_MARWIS getResponseData() { return mResponseData; }

	@Override
	protected boolean CheckAndParse_Hook(int length, int cmd, int subcmd) throws UnsupportedEncodingException
	{
		boolean hookOK = false;
		switch(cmd)
		{
		case UMB_Command_MARWIS.UMB_CMD_PYRO_ADJUSTMENT:
			m_Name = "Pyro adjustment response"; 
			// Pyro replies carry no data to store; only a length of exactly 2 is accepted.
			if ( length != 1+1 ) break;
			hookOK = true;
			break;
		case UMB_Command_MARWIS.UMB_CMD_NIRADJUSTMENT: 
			switch(subcmd)
			{
			case UMB_Command_MARWIS.UMB_SUBCMD_NIRADJ_NUM_PROFILES:
				m_Name = "Get Number of available Adjustment Profiles response";
				if ( length < 1+1+1 ) break; // min
				// The byte is sign-extended into the int, so 0x05 gives 5 and 0x85 gives -123.
				mResponseData.mAdjProfileNum = RawFrame.get(12);
				hookOK = true;
				break;
			case UMB_Command_MARWIS.UMB_SUBCMD_NIRADJ_PROFILE_GET:
				m_Name = "Get Adjustment Profiles details";
				if ( length < 1+1+1 ) break; // min
				byte profID = RawFrame.get(12);
				boolean isValid = RawFrame.get(12 +1) != 0;
				boolean isOverWritable = RawFrame.get(12 +2) != 0;
				byte[] name = new byte[16];
				// The name takes 16 bytes of the backing array, starting at offset 15, right after
				// ID, valid and overwritable.
				System.arraycopy(RawFrame.array(), 12 +3, name, 0, 16);
				// Zeroing the last byte caps the name at 15 characters. trim then strips zero
				// padding and surrounding spaces, so "Asphalt" followed by nine zero bytes becomes
				// "Asphalt".
				name[16-1] = '\0';
				String profileName = new String(name, "ISO-8859-1");
				profileName = profileName.trim();
				mResponseData.mAdjProfile = new UMB_MARWIS_AdjProfile(profID, isValid, isOverWritable, profileName);
				hookOK = true;
				break;
			case UMB_Command_MARWIS.UMB_SUBCMD_NIRADJ_PROFILE_CAL: 
				// Unlike the other cases, m_Name is set only after the length check passes.
				if ( length >= 1+1 ) 
				{
					m_Name = "Calibration adjustment profile response";
					hookOK = true;
				}
				break;
			case UMB_Command_MARWIS.UMB_SUBCMD_NIRADJ_PROFILE_STATUS: 
				m_Name = "Adjustment status response";
				if ( length < 4 ) break; // min
				byte profileID = RawFrame.get(12);
				byte adjCalStatus = RawFrame.get(12 +1);
				// adjStatus is sign-extended, but the error masks test only bits 0 to 3, so a set
				// bit 7 does not change those tests.
				int adjStatus = RawFrame.get(12 +2);
				mResponseData.mAdjProfileStatus = new UMB_MARWIS_AdjProfileStatus(profileID, adjCalStatus, adjStatus);
				hookOK = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return hookOK;
	}
}
