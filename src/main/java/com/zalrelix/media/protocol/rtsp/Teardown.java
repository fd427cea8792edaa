package com.zalrelix.media.protocol.rtsp;

/**
 * TEARDOWN message.
 */
public final class Teardown extends BaseRtsp {
}
