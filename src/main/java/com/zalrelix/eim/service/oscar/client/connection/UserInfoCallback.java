package com.zalrelix.eim.service.oscar.client.connection;

/**
 * Told of a watched user's info.
 */
public interface UserInfoCallback
{
}
