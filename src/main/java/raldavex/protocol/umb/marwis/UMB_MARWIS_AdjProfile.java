package raldavex.protocol.umb.marwis;

/**
 * Raldavex MARWIS NIR adjustment profile
 * 
 */
@SuppressWarnings("unused")
public final class UMB_MARWIS_AdjProfile 
{
	public String getShowName()
	{
		// This builds the display text, for example ID 3 with name "Asphalt" shows as "[3]
		// Asphalt".
		return "[" + ProfileID + "] " + ProfileName;
	}

	// ------------------------------------------------------------------------
	public final int ProfileID;
	/**
	 * These flags are true whenever the response byte is nonzero.
	 */
	public final boolean isValid;             ///< 0=disabled (=deleted), 1=valid profile
	public final boolean isOverwritable;      ///< 0=not allowed to overwrite, 1=allowed to be used as a calibration target (=overwritten by calibration)
	/**
	 * The response parser cuts the name at 15 characters and trims the whitespace around it.
	 */
	public final String ProfileName;          ///< NIR profile name, 16 Bytes ISO8859-1 trailing ('\0')
	
	public UMB_MARWIS_AdjProfile(int _ID, boolean _isV, boolean _isOW, String _name)
	{
		ProfileID = _ID;
		isValid = _isV;
		isOverwritable = _isOW;
		ProfileName = _name;
	}
}
