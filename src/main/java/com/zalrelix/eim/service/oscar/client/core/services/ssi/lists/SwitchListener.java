/*
 * Callbacks reporting an account's new enabled, active, visible or flag state as a boolean.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

public interface SwitchListener {
	public void onEnabledChanged(Account account, boolean enabled);

	public void onActiveChanged(Account account, boolean active);

	public void onVisibleChanged(Account account, boolean visible);

	public void onFlagChanged(Account account, boolean flag);
}
