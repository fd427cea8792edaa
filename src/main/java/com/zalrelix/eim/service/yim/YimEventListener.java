/*
 * Callback interface receiving protocol event tasks and incoming identifiable messages.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.model.Identifiable;

public interface YimEventListener {

    public void onEvent(final YimEventTask event);

    public void onMessage(final Identifiable message);
}
