package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The address book of a YIM account in the XML the server's address book URLs exchange.
 */
final class AddressBookXml {

    static final boolean traceEnabled = EIMLogger.getLogger().getTag("YimLogAB", false);

    private AddressBookXml() {
    }

    /**
     * The details the address book keeps, each with the actions allowed on it.
     */
    static Map getCapMap() {
        final Map result = new HashMap();
        result.put("StrNameFirst", Integer.valueOf(IEIMCaps.ACTION_PROP_ALL));
        result.put("StrNameLast", Integer.valueOf(IEIMCaps.ACTION_PROP_ALL));
        return result;
    }
}
