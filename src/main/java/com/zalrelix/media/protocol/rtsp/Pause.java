/*
 * Adds nothing to BaseRtsp, so a PAUSE reply uses the base reply.
 */
package com.zalrelix.media.protocol.rtsp;

public class Pause extends BaseRtsp {
	
}
