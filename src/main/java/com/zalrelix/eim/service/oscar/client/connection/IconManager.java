package com.zalrelix.eim.service.oscar.client.connection;

import com.zalrelix.eim.service.oscar.client.ScreenName;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The buddy icons of a session and the listeners of their hashes and data.
 */
public final class IconManager implements IconSource
{
    private final List<IconListener> listeners = new CopyOnWriteArrayList<IconListener>();

    public void addIconListener(IconListener listener)
    {
        listeners.add(listener);
    }

    public void removeIconListener(IconListener listener)
    {
        listeners.remove(listener);
    }


    /** Fetches the buddy's icon from the icon server (family 0x10). */
    public void requestIcon(ScreenName buddy)
    {
        throw new UnsupportedOperationException("buddy icons come with the icon service (family 0x10)");
    }

    /** Asks for the URL of the buddy's animated icon. */
    public void requestAnimatedDevilUrl(ScreenName buddy)
    {
        throw new UnsupportedOperationException("buddy icons come with the icon service (family 0x10)");
    }
}
