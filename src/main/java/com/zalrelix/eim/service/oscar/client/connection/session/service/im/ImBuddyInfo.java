package com.zalrelix.eim.service.oscar.client.connection.session.service.im;

/**
 * What the messaging service learned about a buddy; nothing reports one yet.
 */
public final class ImBuddyInfo
{
}
