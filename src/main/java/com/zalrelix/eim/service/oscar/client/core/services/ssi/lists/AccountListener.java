/*
 * Setter contract for an account's profile data: display name, status text and code, phone, email,
 * name fields, age, avatar and visibility, layered on Contact.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

public interface AccountListener extends Contact {
    public void setDisplayName(String dispName);
    public void setStatusMessage(String statusMsg);
    public void setPhone(String phone);
    public void setEmail(String email);
    public void setProfile(String firstName, String lastName, String nickName, String website);
    public void setStatus(int status);
    public void setAge(int age);
    public void setAvatar(String avatar);
    public void setVisible(boolean visible);
}
