/*
 * Gives display names to the four measurement-type codes; GetName maps 0x10..0x13 to ACT, MIN, MAX
 * and AVG.
 */
package raldavex.protocol.umb;

class UMB_MeasureType
{
	public static final byte UMB_MEASTYPE_ACT = 0x10;
	public static final byte UMB_MEASTYPE_MIN = 0x11;
	public static final byte UMB_MEASTYPE_MAX = 0x12;
	public static final byte UMB_MEASTYPE_AVG = 0x13;

	public static String GetName(byte measType)
	{
		switch(measType)
		{
			case UMB_MEASTYPE_ACT:
				return "ACT";

			case UMB_MEASTYPE_MIN:
				return "MIN";

			case UMB_MEASTYPE_MAX:
				return "MAX";

			case UMB_MEASTYPE_AVG:
				return "AVG";

			default:
				break;
		}

		// Any other code yields "--".
		return "--";
	}



}
