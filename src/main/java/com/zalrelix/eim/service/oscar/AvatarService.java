package com.zalrelix.eim.service.oscar;

import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.eim.service.oscar.client.ScreenName;

import java.io.IOException;
import java.net.URL;

/**
 * Fetches the animated buddy icons that the icon server names by URL, over HTTP.
 */
final class AvatarService
{
    interface Listener
    {
        /** The icon of the hash arrived; picture is null when it could not be fetched. */
        void avatarReceived(ScreenName screenName, byte[] md5, byte[] picture);

        /** The URL of the icon is not known yet and must be asked for. */
        void avatarUrlPending(ScreenName screenName, byte[] url);
    }

    private final HttpFetcher fetcher;
    private final Listener listener;

    AvatarService(HttpFetcher fetcher, Listener listener)
    {
        this.fetcher = fetcher;
        this.listener = listener;
    }

    /** Asks for the icon of the hash; its URL must be looked up first. */
    void requestAvatar(ScreenName screenName, byte[] hash)
    {
        listener.avatarUrlPending(screenName, hash);
    }

    /** Fetches the icon from the URL on a thread of its own; a null URL reports a failed fetch. */
    void fetchAvatar(final ScreenName screenName, final byte[] hash, final URL url)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                byte[] picture = null;
                if (null != url)
                {
                    try
                    {
                        picture = fetcher.fetchBytes(url.toString());
                    }
                    catch (IOException e)
                    {
                        OscarUtil.logError("OSCAR could not fetch the icon " + url, e);
                    }
                    catch (ProtocolCodecException e)
                    {
                        OscarUtil.logError("OSCAR could not fetch the icon " + url, e);
                    }
                }
                listener.avatarReceived(screenName, hash, picture);
            }
        }, "OSCAR icon " + screenName);
        thread.setDaemon(true);
        thread.start();
    }
}
