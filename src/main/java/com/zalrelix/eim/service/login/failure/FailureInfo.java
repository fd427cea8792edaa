package com.zalrelix.eim.service.login.failure;

/**
 * Information related to a login failure. The details vary with the
 * specific cause, so each cause has its own subclass.
 */
public abstract class FailureInfo {
	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	FailureInfo() {
	}
}
