/*
 * Per-field change callbacks for a contact. Each passes the affected Contact with the old and new
 * value: group move, group rename, name, phone, email, numeric code and number, note and a boolean
 * flag.
 */
package com.zalrelix.eim.service.oscar.client.core.services.ssi.lists;

import com.zalrelix.eim.service.oscar.client.ScreenName;

public interface ContactListener {
    void onContactMoved(Contact cd, ScreenName oldGroup, ScreenName newGroup);
    void onGroupRenamed(Contact cd, String oldName, String newName);
    
    void onNameChanged(Contact cd, String oldName, String newName);
    void onPhoneChanged(Contact cd, String oldPhone, String newPhone);
    void onEmailChanged(Contact cd, String oldEmail, String newEmail);

    void onCodeChanged(Contact cd, int oldCode, int newCode);
    void onNumberChanged(Contact cd, int oldNumber, int newNumber);
    void onNoteChanged(Contact cd, String oldNote, String newNote);

    void onFlagChanged(Contact cd, boolean oldFlag, boolean newFlag);
}
