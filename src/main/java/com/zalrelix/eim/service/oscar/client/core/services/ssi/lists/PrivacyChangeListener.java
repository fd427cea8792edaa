/*
 * Privacy callbacks. Each receives the manager; mode changes pass the old and new PrivacyMode, and
 * allowed or blocked changes pass the old set, the new set and the one screen name that differs.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.client.ScreenName;

import java.util.Set;

public interface PrivacyChangeListener {
	void onModeChanged(PrivacyManager pm, PrivacyMode oldMode,
			PrivacyMode newMode);

	void onAllowedChanged(PrivacyManager pm, Set old, Set newSet,
			ScreenName changed);

	void onBlockedChanged(PrivacyManager pm, Set old, Set newSet,
			ScreenName changed);

	void onAllowedUpdated(PrivacyManager pm, Set old, Set newSet,
			ScreenName changed);

	void onBlockedUpdated(PrivacyManager pm, Set old, Set newSet,
			ScreenName changed);
}
