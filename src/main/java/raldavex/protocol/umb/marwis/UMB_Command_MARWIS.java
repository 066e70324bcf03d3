/*
 * Command and subcommand codes for MARWIS: one NIR adjustment command with four profile
 * subcommands, and one pyrometer adjustment command with six offset subcommands. Subcommand values
 * repeat between the two groups; 0x34 is both the profile-count query and pyro plus. A subcommand
 * therefore only has meaning together with its command.
 */
package raldavex.protocol.umb.marwis;

import raldavex.protocol.umb.UMB_Command;

/**
 * Raldavex MARWIS specific UMB Commands
 * 
 */
public final class UMB_Command_MARWIS extends UMB_Command
{
	/**
	 * 0x40 and 0x41 are also the CHSIM height and thickness codes, so a code must be read through
	 * the device-specific class in use.
	 */
	public static final byte UMB_CMD_NIRADJUSTMENT = 0x40;    // NIR adjustment
	public static final byte UMB_CMD_PYRO_ADJUSTMENT = 0x41;  // pyrometer adjustment

	// UMB_CMD_NIRADJUSTMENT
	public static final byte UMB_SUBCMD_NIRADJ_NUM_PROFILES    = 0x34;
	public static final byte UMB_SUBCMD_NIRADJ_PROFILE_GET     = 0x35;  ///< get a single profile by ID
	public static final byte UMB_SUBCMD_NIRADJ_PROFILE_CAL     = 0x37;  ///< calibrate a selected profile
	public static final byte UMB_SUBCMD_NIRADJ_PROFILE_STATUS  = 0x38;

	// UMB_CMD_PYRO_ADJUSTMENT
	public final static byte UMB_SUBCMD_PYRO_ADJUSTMENT_PLUS        = 0x34; 
	public final static byte UMB_SUBCMD_PYRO_ADJUSTMENT_PLUSPLUS    = 0x35; 
	public final static byte UMB_SUBCMD_PYRO_ADJUSTMENT_MINUS       = 0x36; 
	public final static byte UMB_SUBCMD_PYRO_ADJUSTMENT_MINUSMINUS  = 0x37; 
	public final static byte UMB_SUBCMD_PYRO_ADJUSTMENT_SAVE        = 0x38; 
	public final static byte UMB_SUBCMD_PYRO_ADJUSTMENT_RESET       = 0x39;

}
