/*
 * Immutable record of one profile's NIR adjustment state as decoded from a status reply: a
 * calibration state code and an error bitmask, with constants naming their values. The constructor
 * stores the values as given, without range checks.
 */
package raldavex.protocol.umb.marwis;

/**
 * Raldavex MARWIS NIR adjustment profile status
 * 
 */
public class UMB_MARWIS_AdjProfileStatus
{
	public final static int ADJUSTMENT_CAL_STATUS_STOPPED  = 0;
	public final static int ADJUSTMENT_CAL_STATUS_ERROR    = 1;
	public final static int ADJUSTMENT_CAL_STATUS_RUNNING  = 2;
	public final static int ADJUSTMENT_CAL_STATUS_FINISHED = 3;

	/**
	 * Error bits combine. For example, AdjStatus 0x09 means invalid temperature plus device not
	 * ready, and 0 means no error bit is set.
	 */
	public final static int ADJUSTMENT_STATUS_OK = 0;
	public final static int ADJUSTMENT_STATUS_ERRORBITMASK_INVALID_TEMP     = 0x01;    // bit0
	public final static int ADJUSTMENT_STATUS_ERRORBITMASK_RAW_VALUE        = 0x02;    // bit1
	public final static int ADJUSTMENT_STATUS_ERRORBITMASK_USE_SIGNAL       = 0x04;    // bit2
	public final static int ADJUSTMENT_STATUS_ERRORBITMASK_DEVICE_NOT_READY = 0x08;    // bit3

	public final int ProfileID;
	public final int AdjCalStatus;  ///< Status code of last calibration, see ADJUSTMENT_CAL_STATUS_
	public final int AdjStatus;     ///< bitmask AdjStatus: see ADJUSTMENT_STATUS_ERRORBITMASK_

	public UMB_MARWIS_AdjProfileStatus(int _ProfileID, int _AdjCalStatus, int _AdjStatus)
	{
		ProfileID = _ProfileID;
		AdjCalStatus = _AdjCalStatus;
		AdjStatus = _AdjStatus;
	}
}
