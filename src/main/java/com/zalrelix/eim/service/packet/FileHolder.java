package com.zalrelix.eim.service.packet;

import java.io.File;

/**
 * An outgoing packet whose extra data is a file.
 */
public interface FileHolder {

    File getFile();
}
