/*
 * Holds a screen name and the folder path that the transfer's setDestination saves incoming files
 * into; both fields are fixed when the request is built.
 */
package com.zalrelix.eim.service.oscar.client.connection.session.service.rv.transfer;

import com.zalrelix.eim.service.oscar.client.ScreenName;

/**
 * Where the files a buddy sends are saved.
 */
public final class SendFileRequest
{
    private final ScreenName screenName;
    private final String directory;

    public SendFileRequest(ScreenName screenName, String directory)
    {
        this.screenName = screenName;
        this.directory = directory;
    }

    public ScreenName getScreenName()
    {
        return screenName;
    }

    public String getDirectory()
    {
        return directory;
    }
}
