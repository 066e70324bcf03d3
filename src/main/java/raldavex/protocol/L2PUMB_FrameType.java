/*
 * Marks a frame as a request, a response or unknown.
 */
package raldavex.protocol;

public enum L2PUMB_FrameType {
	Frametype_UNKNOWN,
	Frametype_Request,
	Frametype_Response,
}
