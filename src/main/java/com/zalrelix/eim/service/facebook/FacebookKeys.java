/*
 * Names the configuration keys for the Facebook chat host, port, picture limits and text length;
 * FacebookSettings supplies a default for each, and FacebookProperties reads them by the same
 * strings.
 */
package com.zalrelix.eim.service.facebook;

import com.zalrelix.eim.service.xmpp.XmppConfig;

public interface FacebookKeys extends XmppConfig
{
    
    public static final String hostKey = "EIMFbHostMain";
    public static final String portKey = "EIMFbPortMain";
    public static final String pictSizeMaxKey = "EIMFbCapsPictSizeMax";
    public static final String pictSizeMinKey = "EIMFbCapsPictSizeMin";
    public static final String pictSizeDataMaxKey = "EIMFbCapsPictSizeDataMax";
    public static final String pictListFormatKey = "EIMFbCapsPictListFormat";
    public static final String textLengthMaxKey = "EIMFbCapsTextLengthMax";
}
