/*
 * Overrides the CheckAndParse_Hook declared by UMB_Response for the cloud simulator. It decides
 * from the command code alone whether the reply belongs to one of the four CHSIM set/save
 * commands.
 */
package raldavex.protocol.umb.chsim;

import java.nio.ByteBuffer;

import raldavex.protocol.umb.UMB_Address;
import raldavex.protocol.umb.UMB_Response;

/**
 * Raldavex CHS-Cloudsimulator-specific UMB Response
 * 
 */
public final class UMB_Response_CHSIM extends UMB_Response
{
	public UMB_Response_CHSIM(UMB_Address destADD, UMB_Address sourceADD, ByteBuffer _frameptr)
	{
		super(destADD, sourceADD, _frameptr);
	}

	@Override
	protected boolean CheckAndParse_Hook(int length, int cmd, int subcmd)
	{
		boolean hookOK = false;
		// Length and subcommand are not checked and no payload is stored. Any other command code
		// yields false.
		switch(cmd)
		{
		case UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_HEIGHT:
		case UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_THICKNESS:
		case UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_BACKLIGHT:
		case UMB_Command_CHSIM.UMB_CMD_SET_CLOUD_SAVE_VALUES:
			hookOK = true;
			break;

		default:
			hookOK = false;
			break;
		}
		return hookOK;
	}
}
