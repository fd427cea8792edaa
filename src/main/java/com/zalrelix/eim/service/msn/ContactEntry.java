/*
 * Read-only view of a roster contact: identity, nickname, groups and list membership. The FLAG
 * constants are bit values, and FLAG_NONE is zero.
 */
package com.zalrelix.eim.service.msn;

public interface ContactEntry extends ContactRecord {
	int FLAG_NONE = 0x00;
	int FLAG_VISIBLE = 0x01;
	int FLAG_BLOCKED = 0x20;
	
	public ContactRoster getRoster();
	public String getUid();
	public int getAccountType();
	public String getNickname();
	public String getGroupName();
	public boolean isInList(ContactListType listType);
	public ContactGroup[] getGroups();
	public boolean isInGroup(ContactGroup group);	
	public SessionEndpoint getMsnObject();
}
