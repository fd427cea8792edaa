package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.dev.EIMLogger;

/**
 * Trace switches of the YIM service, read once from the logger's tags.
 */
final class YimDebug {

    static final boolean rawLog = EIMLogger.getLogger().getTag("YimLogConnRaw", false);
    static final boolean FILE_TRANSFER = EIMLogger.getLogger().getTag("YimLogFT", false);
    static final boolean TIMER = EIMLogger.getLogger().getTag("YimLogTimer", false);

    private YimDebug() {
    }
}
