/*
 * Contact context that accepts one contact item or a list of items.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import java.util.List;

public interface ListStateListener extends ContactContext {
    public void handleItem(Contact item);

    public void handleItems(List items);
}
