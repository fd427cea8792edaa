/*
 * Holds a channel name, rejected if null at construction, and renders it as a self-closing channel
 * XML element in a fixed namespace.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

public class Channel {
	private final static String NAMESPACE = "http://www.google.com/session/share";
	private final String name;

	public Channel(String name) {
		if (name == null) {
			throw new NullPointerException("Channel name cannot be null");
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "<channel xmlns=\"" + NAMESPACE + "\" name=\"" + name + "\"/>";
	}
}
