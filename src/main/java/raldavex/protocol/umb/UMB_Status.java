/*
 * Lists the status codes a UMB device can return as byte constants and maps each to English text.
 * LookupStatus scans a fixed table that pairs each code with its text and falls back to a
 * placeholder for codes not in it. Every constant declared here has exactly one table entry.
 */
package raldavex.protocol.umb;

public final class UMB_Status {

	/**
	 * UMB_Response decodes a payload only when the status equals this code; any other status stops
	 * parsing early.
	 */
	public static final byte UMB_STATUS_OK = 0x00;

	/**
	 * Codes 0x10 to 0x14 concern the request itself: the command, a parameter, the header or
	 * command version, and the password.
	 */
	public static final byte UMB_STATUS_UNKOWN_CMD = 0x10;
	public static final byte UMB_STATUS_INVALID_PARM = 0x11;
	public static final byte UMB_STATUS_INVALID_HEADERV = 0x12;
	public static final byte UMB_STATUS_INVALID_CMDV = 0x13;

	public static final byte UMB_STATUS_INVALID_PASSWORD = 0x14;

	/**
	 * Codes 0x20 to 0x2d report read, write, address, channel and calibration errors and problems
	 * with the device's state.
	 */
	public static final byte UMB_STATUS_READ_ERROR = 0x20;
	public static final byte UMB_STATUS_WRITE_ERROR = 0x21;
	public static final byte UMB_STATUS_TOO_LONG = 0x22;
	public static final byte UMB_STATUS_INVALID_ADDR = 0x23;
	public static final byte UMB_STATUS_INVALID_CHANNEL = 0x24;

	public static final byte UMB_STATUS_INVALID_CMD = 0x25;

	public static final byte UMB_STATUS_UNKNOWN_CAL_CMD = 0x26;
	public static final byte UMB_STATUS_CAL_ERROR = 0x27;

	public static final byte UMB_STATUS_BUSY = 0x28;

	public static final byte UMB_STATUS_LOW_VOLTAGE = 0x29;
	public static final byte UMB_STATUS_HW_ERROR = 0x2a;
	public static final byte UMB_STATUS_MEAS_ERROR = 0x2b;
	public static final byte UMB_STATUS_INIT_ERROR = 0x2c;
	public static final byte UMB_STATUS_OS_ERROR = 0x2d;

	/**
	 * Codes 0x30 to 0x36 cover loading configuration and calibration data, calibration steps and a
	 * disabled channel.
	 */
	public static final byte UMB_STATUS_E2_DEFAULT_CONF = 0x30;
	public static final byte UMB_STATUS_E2_CAL_ERROR = 0x31;
	public static final byte UMB_STATUS_E2_CRC_CONF_ERROR = 0x32;
	public static final byte UMB_STATUS_E2_CRC_CAL_ERROR = 0x33;

	public static final byte UMB_STATUS_ADJ_STEP1 = 0x34;
	public static final byte UMB_STATUS_ADJ_OK = 0x35;
	public static final byte UMB_STATUS_CHANNEL_OFF = 0x36;


	/**
	 * Codes 0x50 to 0x55 describe the measured value rather than the command, such as a value
	 * outside the range that can be shown.
	 */
	public static final byte UMB_STATUS_VALUE_OVERFLOW = 0x50;
	public static final byte UMB_STATUS_VALUE_UNDERFLOW = 0x51;

	public static final byte UMB_STATUS_CHANNEL_OVERFLOW = 0x52;
	public static final byte UMB_STATUS_CHANNEL_UNDERRANGE = 0x53;

	public static final byte UMB_STATUS_DATA_ERROR = 0x54;

	public static final byte UMB_STATUS_MEAS_UNABLE = 0x55;

	/**
	 * Codes 0x60 to 0x62 report problems with flash storage.
	 */
	public static final byte UMB_STATUS_FLASH_CRC_ERROR = 0x60;
	public static final byte UMB_STATUS_FLASH_WRITE_ERROR = 0x61;
	public static final byte UMB_STATUS_FLASH_FLOAT_ERROR = 0x62;

	/**
	 * The cast is needed because 0xFF is 255 as an int, outside the byte range. The stored value
	 * is -1, which still matches a received 0xFF byte.
	 */
	public static final byte UMB_STATUS_UNKNOWN_ERROR = (byte) 0xFF;

	/**
	 * An immutable pair of a status code and its text; both fields are public and final.
	 */
	public static class UMB_StatusLUT {
		public final byte m_Status;
		public final String m_StatusText;

		public UMB_StatusLUT(byte status, String txt) {
			m_Status = status;
			m_StatusText = txt;
		}
	}

	/**
	 * The order does not change any result, because no code appears twice and LookupStatus returns
	 * the first match.
	 */
	private static final UMB_StatusLUT m_StatusLUT[] = { 
		new UMB_StatusLUT(UMB_STATUS_OK, "OK"),
		new UMB_StatusLUT(UMB_STATUS_UNKOWN_CMD, "Unknown command"),
		new UMB_StatusLUT(UMB_STATUS_INVALID_PARM, "Invalid paramter"),
		new UMB_StatusLUT(UMB_STATUS_INVALID_HEADERV, "Invalid header version"),
		new UMB_StatusLUT(UMB_STATUS_INVALID_CMDV, "Invalid version of the command"),
		new UMB_StatusLUT(UMB_STATUS_INVALID_PASSWORD, "Invalid password for command"),
		new UMB_StatusLUT(UMB_STATUS_READ_ERROR, "Read error"),
		new UMB_StatusLUT(UMB_STATUS_WRITE_ERROR, "Write error"),
		new UMB_StatusLUT(UMB_STATUS_TOO_LONG, "Length too great."),
		new UMB_StatusLUT(UMB_STATUS_INVALID_ADDR, "Invalid address / storage location"),
		new UMB_StatusLUT(UMB_STATUS_INVALID_CHANNEL, "invalid channel"),
		new UMB_StatusLUT(UMB_STATUS_INVALID_CMD, "Command not possible in this mode"),
		new UMB_StatusLUT(UMB_STATUS_UNKNOWN_CAL_CMD, "Unknown calibration command"),
		new UMB_StatusLUT(UMB_STATUS_CAL_ERROR, "Calibration error"),
		new UMB_StatusLUT(UMB_STATUS_BUSY, "Device not ready; e.g. initialisation / calibration running"),
		new UMB_StatusLUT(UMB_STATUS_LOW_VOLTAGE, "Undervoltage"),
		new UMB_StatusLUT(UMB_STATUS_HW_ERROR, "Hardware error"),
		new UMB_StatusLUT(UMB_STATUS_MEAS_ERROR, "Measurement error"),
		new UMB_StatusLUT(UMB_STATUS_INIT_ERROR, "Error in device initialization"),
		new UMB_StatusLUT(UMB_STATUS_OS_ERROR, "Error in operating system"),
		new UMB_StatusLUT(UMB_STATUS_E2_DEFAULT_CONF, "Configuration error, default configuration was loaded"),
		new UMB_StatusLUT(UMB_STATUS_E2_CAL_ERROR, "Calibration error / the calibration is invalid, measurement not possible"),
		new UMB_StatusLUT(UMB_STATUS_E2_CRC_CONF_ERROR, "CRC error on loading configuration; default configuration was loaded"),
		new UMB_StatusLUT(UMB_STATUS_E2_CRC_CAL_ERROR,"CRC error on loading calibration data; measurement not possible"),
		new UMB_StatusLUT(UMB_STATUS_ADJ_STEP1, "Calibration step 1"),
		new UMB_StatusLUT(UMB_STATUS_ADJ_OK, "Calibration OK"),
		new UMB_StatusLUT(UMB_STATUS_CHANNEL_OFF, "Channel deactivated"),
		new UMB_StatusLUT(UMB_STATUS_VALUE_OVERFLOW, "Value overflow: Measurement value (+offset) outside of presentation range"),
		new UMB_StatusLUT(UMB_STATUS_VALUE_UNDERFLOW,"Value underflow: Measurement value (+offset) outside of presentation range"),
		new UMB_StatusLUT(UMB_STATUS_CHANNEL_OVERFLOW, "Channel overrange: Measurement value (physical) outside of presentation range"),
		new UMB_StatusLUT(UMB_STATUS_CHANNEL_UNDERRANGE, "Channel underrange: Measurement value (physical) outside of presentation range"),
		new UMB_StatusLUT(UMB_STATUS_DATA_ERROR, "Data error in measurement data or no valid data available"),
		new UMB_StatusLUT(UMB_STATUS_MEAS_UNABLE, "Device / sensor is unable to execute valid measurement due to ambient conditions"),
		new UMB_StatusLUT(UMB_STATUS_FLASH_CRC_ERROR, "CRC error in flash data"),
		new UMB_StatusLUT(UMB_STATUS_FLASH_WRITE_ERROR, "Error writing to flash"),
		new UMB_StatusLUT(UMB_STATUS_FLASH_FLOAT_ERROR, "Invalid float value in flash"),
		new UMB_StatusLUT(UMB_STATUS_UNKNOWN_ERROR, "Unknown error") };

	/**
	 * A linear scan that compares signed bytes, so a status byte read from a frame can be passed
	 * in directly.
	 */
	public static String LookupStatus(byte status) {
		for (int i = 0; i < m_StatusLUT.length; i++) {
			if (m_StatusLUT[i].m_Status == status) {
				return m_StatusLUT[i].m_StatusText;
			}
		}
		// This placeholder is returned for codes missing from the table, for example 0x37.
		return "---";
	}
}
