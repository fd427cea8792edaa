/*
 * Packet listener that also receives protocol errors, and I/O errors that come with a numeric
 * code.
 */
package com.zalrelix.eim.service.yim;

import java.io.IOException;

public interface PictureEventListener extends YimPacketListener {
    void onEvent(ProtocolException2 error);

    void onError(int code, IOException error);
}
