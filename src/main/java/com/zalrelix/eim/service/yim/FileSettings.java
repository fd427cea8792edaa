/*
 * Supplies the service settings from a properties file laid over a fixed set of defaults, handing
 * both to PropertyConfig when constructed. The defaults cover protocol versions, the main host and
 * port, timers, picture limits, HTTP headers and the HTTP endpoint URLs, which point at localhost
 * until the file replaces them. Two helpers add a range check and empty-to-null handling on top of
 * the inherited getters.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.PropertyConfig;

import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the YIM service: the defaults below, overridden by the keys of the given
 * properties file. The server hosts and URLs default to this machine; the settings file names
 * the real ones.
 */
public final class FileSettings extends PropertyConfig implements YimSettings {

    public FileSettings(final File file) {
        // The default map is built first, because it is evaluated as an argument to the superclass
        // constructor.
        super(file, defaultProperties());
        // The check avoids building the text of all properties when info logging is off.
        if (EIMLogger.getLogger().canLogInfo(EIMLogger.Loc.YIM)) {
            EIMLogger.getLogger().traceInfo(EIMLogger.Loc.YIM, "Load properties: " + this);
        }
    }

    private static Map defaultProperties() {
        // Values are stored as typed objects (Integer, Long, Boolean, Dimension, URL, array), so
        // each key must be read with the getter that matches its stored type.
        final Map<Object, Object> props = new HashMap<Object, Object>();
        props.put(PROTO_VERSION, Integer.valueOf(16));
        props.put(APP_VERSION, Long.valueOf(0L));
        props.put(APP_VERSION_STR, "1.0");

        props.put(MAIN_HOST, "localhost");
        props.put(MAIN_PORT, Integer.valueOf(5050));
        props.put(PROTO_HTTP_VERSION, Integer.valueOf(9));
        props.put(HTTP_FOLLOW_REDIRECT, Boolean.TRUE);
        props.put(TIMEOUT_TIMER, Long.valueOf(10000L));
        props.put(TIMEOUT_KEEP_ALIVE, Long.valueOf(60000L));
        props.put(TIMEOUT_PING, Long.valueOf(3600000L));
        props.put(DELAY_TRANSACTION, Long.valueOf(0L));

        // These are MessageFormat patterns whose {0}, {1} and so on are filled by the caller in
        // argument order. For FT13_SEND_URL, Session passes the relay host, the encoded token, the
        // sender and the receiver.
        props.put(AVATAR_URL, "http://localhost/avatar/{0}?v={1}");
        props.put(PICTURE_URL, "http://localhost/picture");
        props.put(FT13_RECEIVE_URL, "http://{0}/relay?token={1}&sender={2}&recver={3}");
        props.put(FT13_SEND_URL, "http://{0}/relay?token={1}&sender={2}&recver={3}");
        props.put(FT_RELAY_HOST, "localhost");
        props.put(FT_SEND_PROTO_VERSION, Integer.valueOf(1));
        props.put(HTTP_USER_AGENT, "Mozilla/4.0 (compatible; MSIE 5.5)");
        props.put(HTTP_REFERER, "");

        // The minimum, preferred and maximum picture sizes, each as a Dimension in pixels.
        props.put(PICT_SIZE_MIN, new Dimension(16, 16));
        props.put(PICT_SIZE_PREF, new Dimension(96, 96));
        props.put(PICT_SIZE_MAX, new Dimension(96, 96));
        props.put(PICT_LIST_FORMAT, new EIMTypePicture[] { EIMTypePicture.PNG, EIMTypePicture.JPEG });
        props.put(PICT_SIZE_DATA_MAX, Integer.valueOf(-1));
        props.put(TEXT_LENGTH_MAX, Integer.valueOf(800));
        props.put(PICT_REENCODE_PREF, Boolean.TRUE);
        props.put(PROXY_TRY_TUNNELING, Boolean.FALSE);
        // A bad URL literal surfaces as ExceptionInInitializerError, so a wrong default fails at
        // once when the settings are built.
        try {
            props.put(AUTH_GET_KEY_URL, new URL("http://localhost/login/token"));
            props.put(LOGIN2_URL, new URL("http://localhost/login/crumb"));
            props.put(HTTP_BIN_URL, new URL("http://localhost/http-bin"));
            props.put(CAPACITY_HTTP_URL, new URL("http://localhost/capacity"));
            props.put(CAPACITY_TCP_URL, new URL("http://localhost/capacity"));
            props.put(AB_GET_URL, new URL("http://localhost/ab/get"));
            props.put(AB_SET_URL, new URL("http://localhost/ab/set"));
            props.put(FT_URL, new URL("http://localhost/ft"));
        } catch (final MalformedURLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
        return props;
    }

    /**
     * The setting, when it lies in from..to; else the caller's default.
     */
    public long readLong(final long defaultData, final String id, final long from, final long to) {
        // Bounds are inclusive, and a value out of range falls back to the caller's default.
        // Example: with from 1000 and to 60000, a stored 500 returns defaultData and a stored 1000
        // returns 1000.
        final long value = getLong(id);
        return (value >= from && value <= to) ? value : defaultData;
    }

    /**
     * The setting, or null when it is empty.
     */
    public String getOptionalString(final String id) {
        // Relies on getString returning a non-null value for the id. An empty setting reads as
        // null, as the default referer does.
        final String value = getString(id);
        return (value.length() > 0) ? value : null;
    }
}
