package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.ssi.SsiModifyItemsCmd;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class ListPublisher extends AbstractSession implements ListSource,
        ListStateListener {
    private final Connection session;

    protected ListPublisher(Connection session, SessionConfig config) {
        super(config);
        this.session = session;
    }

    /**
     * Stores the new status and then notifies the status listeners
     * about the old and the new value outside the lock.
     */
    public void changeStatus(String status) {
        String old = null;
        // Reading the old text and storing the new one under one lock keeps the old/new pair
        // consistent when two threads change the status at once.
        synchronized (this) {
            old = getStatusText();
            setStatusText(status);
        }
        // Listeners run after the lock is released, on a snapshot of the listener list.
        for (StatusListener listener : (CopyOnWriteArrayList<StatusListener>) getStatusListeners()) {
            listener.onStatus(this, old, status);
        }
    }

    /**
     * Passes the single item on to handleItems.
     */
    public void handleItem(Contact item) {
        // Wraps the item in a fixed-size one-element list, so both entry points send exactly one
        // command.
        handleItems(Arrays.asList(new Contact[]{item}));
    }
    
    /**
     * All items go out in one modify command; local state is not changed here.
     */
    public void handleItems(List items) {
        List newItems = ListUtil.toItems(items);
        SsiModifyItemsCmd cmd = new SsiModifyItemsCmd(newItems);
        session.sendCommand(cmd);
    }
}
