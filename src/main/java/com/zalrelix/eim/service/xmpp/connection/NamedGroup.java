/*
 * Holds a titled group of items together with a visibility flag and an expanded flag. The list is
 * kept as passed, not copied, and toString returns the title.
 */
package com.zalrelix.eim.service.xmpp.connection;

import java.util.List;

public class NamedGroup {

	private boolean visible;
	private boolean expanded;
	private String title;
	private List items;
	
	protected NamedGroup(boolean visible, boolean expand, String title, List items) {
		this.visible = visible;
		this.expanded = expand;
		this.title = title;
		this.items = items;
	}
	
	public boolean isVisible() {
        return visible;
    }
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public List getItems() {
		return items;
	}
	
	@Override
	public String toString() {
		return title;
	}
}
