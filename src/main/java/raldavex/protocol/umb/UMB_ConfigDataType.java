/*
 * Element types a configuration parameter can hold: signed and unsigned integers, float or text.
 */
package raldavex.protocol.umb;

public enum UMB_ConfigDataType
{
	CFG_U8,
	CFG_S8,
	CFG_U16,
	CFG_S16,
	CFG_U32,
	CFG_S32,
	CFG_F32,
	CFG_STR
}
