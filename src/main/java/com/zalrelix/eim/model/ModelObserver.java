/*
 * Declares the callback through which a NotifyEvent about a contact list change is delivered.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.event.NotifyEvent;

public interface ModelObserver {

    void onContactListChanged(NotifyEvent event);
}
