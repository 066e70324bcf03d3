/*
 * Tags a frame with its protocol: UMB, L2P or unknown.
 */
package raldavex.protocol;

public enum L2PUMB_Protocol {
	Protocol_UNKNOWN,
	Protocol_UMB,
	Protocol_L2P
}
