/*
 * Command codes for the cloud simulator: set height, thickness and backlight, save the current
 * values, and two test subcommands, all added to the inherited UMB_Command constants.
 */
package raldavex.protocol.umb.chsim;

import raldavex.protocol.umb.UMB_Command;

/**
 * Raldavex CHS-Cloudsimulator specific UMB Commands
 * 
 */
public final class UMB_Command_CHSIM extends UMB_Command
{
	public static final byte UMB_CMD_SET_CLOUD_HEIGHT    = 0x40;
	public static final byte UMB_CMD_SET_CLOUD_THICKNESS = 0x41;
	public static final byte UMB_CMD_SET_CLOUD_BACKLIGHT = 0x42; 
	public static final byte UMB_CMD_SET_CLOUD_SAVE_VALUES = 0x50;   

	public static final byte UMB_SUBCMD_TEST_FREERUN_START = 0x33;
	public static final byte UMB_SUBCMD_TEST_FREERUN_STOP  = 0x34;

}
